/*
 * DependencyDto holds one third-party artifact, identified by group and artifact id, along with
 * its latest version, notes, url and an attention flag. It also keeps a map from each parent that
 * references the artifact to the version that parent declares. Constructors and addParent3P fill
 * that map, and getVersion, isValidVersion and getParent3Ps read it back. compareTo orders
 * instances so that those needing attention come before the rest.
 */
package com.priroto.core.eng.selfheal.insights.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.model.Dependency;

public class DependencyDto implements Serializable, Comparable<DependencyDto> {

    final Logger log;

    {
        // The instance initializer runs before any constructor body, so log is already set when
        // isValidVersion or getVersion are called.
        log = LogManager.getLogger(DependencyDto.class);
    }

    private String groupId;
    private String artifactId;
    private String latestVersion;
    private String notes = "";
    private String url;
    private boolean needsAttention;

	/*Tracks multi level parent->child relationship for a particular artifact.
	Parent is the one who referring it/calling it.
	Child is the one which is being referred/caller via parent. So if p1->p2->c then c's parent is p2.
	*/
    private HashMap<String, Parent3P> parent3Ps = new HashMap<>();

    public List<Parent3P> getParent3Ps() {
        // The list is a fresh copy of the map values, in HashMap order, which is not the order the
        // parents were added.
        return new ArrayList<>(parent3Ps.values());
    }

    public void addParent3P(String parent3p, String child3PVersion) {
        // Entries are keyed by parent name, so adding the same parent twice keeps only the last
        // version given.
        this.parent3Ps.put(parent3p, new Parent3P(parent3p, child3PVersion));
    }

    public void addParent3P(Parent3P parent3P) {
        this.parent3Ps.put(parent3P.getParent3P(), parent3P);
    }

    @Override
    public String toString() {
        return "DependencyDto{" +
                "groupId='" + groupId + '\'' +
                ", artifactId=" + artifactId +
                ", latestVersion='" + latestVersion + '\'' +
                ", notes='" + notes + '\'' +
                ", url='" + url + '\'' +
                ", needsAttention='" + needsAttention + '\'' +
                ", parent3P='" + parent3Ps.toString() + '\'' +
                '}';
    }

    /**
     * Seeds the map with a single parent holding the given version, so getVersion(parent3P)
     * returns version right away.
     */
    public DependencyDto(String parent3P, String groupId, String artifactId, String version, String latestVersion, boolean needsAttention, String notes) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.addParent3P(parent3P, version);
        this.latestVersion = latestVersion;
        this.notes = notes;
        this.needsAttention = needsAttention;
    }

    /**
     * Adds no parent, so isValidVersion returns false and every getVersion lookup returns null
     * until addParent3P is called.
     */
    public DependencyDto(String groupId, String artifactId) {
        this.groupId = groupId;
        this.artifactId = artifactId;
    }

    /**
     * The version stored for parent3P is the one declared on the Maven dependency itself, not
     * latestVersion.
     */
    public DependencyDto(String parent3P, Dependency dependency, String latestVersion, String notes, boolean needsAttention) {
        this.groupId = dependency.getGroupId();
        this.artifactId = dependency.getArtifactId();
        addParent3P(parent3P, dependency.getVersion());
        this.latestVersion = latestVersion;
        this.notes = notes;
        this.needsAttention = needsAttention;
    }

    /**
     * Leaves latestVersion null, needsAttention false and notes at its default empty string.
     */
    public DependencyDto(String parent3P, Dependency dependency) {
        this.groupId = dependency.getGroupId();
        this.artifactId = dependency.getArtifactId();
        addParent3P(parent3P, dependency.getVersion());
    }

    @Override
    public int compareTo(DependencyDto dependencyDto) {
        // Arguments are swapped so that true sorts first: with this true and the other false,
        // compare(false, true) is -1 and this comes first.
        return Boolean.compare(dependencyDto.isNeedsAttention(), this.needsAttention);
    }

    //Group and artifact ids must be non-blank and free of unresolved ${...} properties.
    @JsonIgnore
    public boolean isValid3P() {

        // A group id such as "${project.groupId}" fails here because it contains the "${" marker,
        // as does a blank id.
        return (this.groupId != null && this.groupId.trim().length() > 0 && !this.groupId.contains("${")) &&
                (this.artifactId != null && this.artifactId.trim().length() > 0 && !this.artifactId.contains("${"));
    }

    @JsonIgnore
    public boolean isValidVersion() {

        // Zero parents counts as invalid rather than trivially valid, because there is then no
        // version to check.
        if (parent3Ps.size() < 1) {
            log.error("DependencyDto.isValidVersion() Needs attention, number of parents is supposed to be 1 ore more!! :: Parents count = " + parent3Ps.size());

            return false;
        }

        //Every parent must declare a non-blank version.
        for (Parent3P parent3P : parent3Ps.values()) {
            if (parent3P.isValidVersion() == false) {
                return false;
            }
        }

        return true;
    }

    @JsonIgnore
    public String getVersion(String parent3P) {
        // The lookup key must match the parent name exactly as it was added.
        Parent3P parentObj = parent3Ps.get(parent3P);
        if (parentObj != null) {
            return parentObj.getChild3PVersion();
        } else {
            log.error("DependencyDto.getVersion() Needs attention, parent can't be empty!! i.e. " + parent3P);
            return null;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void appendNotes(String notes) {
        // Starting from the default empty notes, appending "a" gives " :: a", and appending "b"
        // after that gives " :: a :: b".
        this.notes = this.notes + " :: " + notes;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public boolean isNeedsAttention() {
        return needsAttention;
    }

    public void setNeedsAttention(boolean needsAttention) {
        this.needsAttention = needsAttention;
    }
}
