/*
 * Holds one Maven dependency's coordinates, its present and latest versions, free-text notes, a
 * link and an attention flag. It serves both for audit list entries and for the single library
 * record. Instances are built from raw coordinates or from a Maven model Dependency, and versions
 * and notes are set or extended afterward. Natural ordering puts flagged entries first.
 */
package com.priroto.core.version.springboot.dto;

import java.io.Serializable;

import org.apache.maven.model.Dependency;

public class DependencyDto implements Serializable, Comparable<DependencyDto> {
    private String groupId;
    private String artifactId;
    private String version;
    private String latestVersion;
    /**
     * Starts empty, so appendNotes on a fresh object gives " :: text". Constructors that take
     * notes replace it, possibly with null.
     */
    private String notes = "";
    private String url;
    private boolean needsAttention;

    @Override
    public String toString() {
        return "DependencyDto{" +
                "groupId='" + groupId + '\'' +
                ", artifactId=" + artifactId +
                ", version='" + version + '\'' +
                ", latestVersion='" + latestVersion + '\'' +
                ", notes='" + notes + '\'' +
                ", url='" + url + '\'' +
                ", needsAttention='" + needsAttention + '\'' +
                '}';
    }
    
    public DependencyDto(String groupId, String artifactId, String version,
                         String latestVersion, boolean needsAttention, String notes) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.latestVersion = latestVersion;
        this.notes = notes;
        this.needsAttention = needsAttention;
    }

    /**
     * Versions and url stay null and the flag false; notes keep the empty default.
     */
    public DependencyDto(String groupId, String artifactId) {
        this.groupId = groupId;
        this.artifactId = artifactId;
    }

    public DependencyDto(Dependency dependency, String latestVersion,
                         String notes, boolean needsAttention) {
        this.groupId = dependency.getGroupId();
        this.artifactId = dependency.getArtifactId();
        this.version = dependency.getVersion();
        this.latestVersion = latestVersion;
        this.notes = notes;
        this.needsAttention = needsAttention;
    }

    /**
     * Copies only coordinates and version; latestVersion and url stay null.
     */
    public DependencyDto(Dependency dependency) {
        this.groupId = dependency.getGroupId();
        this.artifactId = dependency.getArtifactId();
        this.version = dependency.getVersion();
    }

    @Override
    public int compareTo(DependencyDto dependencyDto) {
        // Arguments are reversed so true sorts before false: a flagged dto compared with an
        // unflagged one gives -1. Entries with equal flags compare as 0 whatever their
        // coordinates.
        return Boolean.compare(dependencyDto.isNeedsAttention(), this.needsAttention);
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
        // Notes "a" followed by appendNotes("b") gives "a :: b". A null notes field becomes "null
        // :: b" through string concatenation.
        this.notes += " :: " + notes;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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
