/*
 * Builds a tree of audited third-party Maven artifacts under a fixed placeholder root, either from
 * one group, artifact and version or from the dependencies of a parsed POM file. Each artifact is
 * audited against the model of the POM that declares it and attached under its parent node. When
 * the recursive flag is set and the artifact is a valid third-party one, its own dependencies are
 * audited the same way. Two transient maps kept for the life of the instance let repeated
 * artifacts reuse earlier results and skip repeats under the same parent model.
 */
package com.priroto.core.eng.selfheal.insights.spring.pom.dto;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;
import com.priroto.core.eng.selfheal.insights.pom.spring.Spring3PInsightKey;
import com.priroto.core.eng.selfheal.insights.pom.spring.Spring3PInsightKeyDuplicate;

import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

@Data
@NoArgsConstructor
@JsonIdentityInfo(
        generator = ObjectIdGenerators.PropertyGenerator.class,
        property = "id")
public class POMInsightDTO implements Serializable {

    public static final String NO_GROUP_ID = "infuser-group";
    public static final String NO_ARTIFACT_ID = "infuser-artifact";
    public static final String NO_VERSION = "";
    public static final String NO_PARENT = "infuser";

    /**
     * Shared by all instances and starting at 0, so the first instance built through the boolean
     * constructor gets id 1. The Lombok no-arg constructor does not draw a number and leaves id at
     * 0.
     */
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

    @JsonIgnore
    private transient final Logger log = LogManager.getLogger(POMInsightDTO.class);
    private static final String CLASS_NAME = "POMInsightDTO";
    private static final long serialVersionUID = 1L;

    private boolean recursive;

    /**
     * This is the Jackson identity property, so a DTO reached twice in one serialized graph is
     * written in full once and referred to by this id after that.
     */
    private int id;

    // Root node under which all audited artifacts are attached
    private ArtifactDependencyInsightDto head = new ArtifactDependencyInsightDto(
            NO_GROUP_ID, NO_ARTIFACT_ID, NO_VERSION, NO_PARENT);

    @JsonIgnore
    private transient Map<Spring3PInsightKey, ArtifactDependencyInsightDto> insightProcessedMap = new HashMap<>();

    @JsonIgnore
    private transient Map<Spring3PInsightKeyDuplicate, ArtifactDependencyInsightDto> insightProcessedMapDuplicate = new HashMap<>();

    public POMInsightDTO(boolean recursive){
        super();
        id = ID_GENERATOR.incrementAndGet();
        this.recursive = recursive;
    }

    public void getInsightForGiven3PLib(
            final String groupId, final String artifactId, final String version)
            throws IOException , XmlPullParserException{
        long startTime = System.currentTimeMillis();
        log.info(CLASS_NAME + ".getInsightForGiven3PLib() STARTED :: Start Time = {}, groupId = {}, artifactId = {}, version = {}",
                startTime, groupId, artifactId, version);
       //audit head -> starts
       ArtifactDependencyInsightDto artifact = new ArtifactDependencyInsightDto(
               groupId, artifactId, version, NO_PARENT);
       // A null or blank version is replaced by the latest version looked up for the artifact, so
       // the notes and the audit below use that version.
       if (version == null || version.trim().length() == 0){
           //version is not available, so take the latest
           artifact.fillLatestVersionV2();
           artifact.setVersion(artifact.getLatestVersion());
       }
        artifact.appendNotes("Insights provided for the version: " + artifact.getVersion());
       auditArtifact(head, artifact, head.getModel());
       Model childModel = artifact.getModel();
       if (childModel == null){
           artifact.appendNotes("Model is NULL, needs attention!!");
       } else {
           // Direct dependencies are audited here whether or not the recursive flag is set, with
           // the requested artifact's model as their parent model.
           for (Dependency dependency: childModel.getDependencies()){
               ArtifactDependencyInsightDto level1Artifact = new ArtifactDependencyInsightDto(
                       dependency, artifact.getModel().getArtifactId());
               auditArtifact(artifact, level1Artifact, artifact.getModel());
           }
       }
       //audit head -> ends
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        log.info(CLASS_NAME + ".getInsightForGiven3PLib() END :: End time = {}, Duration = {}, groupId = {}, artifactId = {}, version = {}",
                endTime, duration, groupId, artifactId, version);
    }

    public void processInsightForGivenPOMFile(FileReader pomFileReader)
            throws XmlPullParserException,  IOException{
        long startTime = System.currentTimeMillis();
        log.info(CLASS_NAME + ".processInsightForGivenPOMFile() STARTED :: Start Time = {}, {}",
                startTime, pomFileReader);
        try{
            MavenXpp3Reader reader = new MavenXpp3Reader();
            Model pomModel =  reader.read(pomFileReader);
            // Each direct dependency is attached straight under the root, with the parsed POM as
            // the parent model it is audited against.
            for(Dependency dependency : pomModel.getDependencies()){
                ArtifactDependencyInsightDto level1Artifact = new ArtifactDependencyInsightDto(
                        dependency, pomModel.getArtifactId());
                auditArtifact(head, level1Artifact, pomModel);
            }
        } catch(IOException e){
            log.error(CLASS_NAME + ".processInsightForGivenPOMFile() IOException: ", e);
            // Read and parse failures are logged and rethrown. Failures while auditing a single
            // dependency are absorbed inside auditArtifact instead.
            throw e;
        }catch (XmlPullParserException ex){
            log.error(CLASS_NAME + ".processInsightForGivenPOMFile() XmlPullParserException ::", ex);
            throw ex;
        } finally{
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            log.info(CLASS_NAME + ".processInsightForGivenPOMFile() END :: End time = {}, Duration = {}, {}",
            endTime, duration, pomFileReader);
        }
    }

    private boolean duplicateEntry(ArtifactDependencyInsightDto artifact, Model parentModel){
        Spring3PInsightKeyDuplicate dupKey =
                new Spring3PInsightKeyDuplicate(artifact, parentModel);
        // The first time a key is seen it is recorded and the method returns false; any later
        // equal key returns true and leaves a note on the repeat.
        if (insightProcessedMapDuplicate.containsKey(dupKey)){
            artifact.appendNotes("Already processed for same parent, so skipping!!");
            return true;
        } else{
            insightProcessedMapDuplicate.put(dupKey, artifact);
            return false;
        }
    }

    private void auditArtifact(ArtifactDependencyInsightDto parentArtifact,
                               ArtifactDependencyInsightDto artifact,
                               Model parentModel){
        try{
            // The audit runs before the duplicate check, so a skipped repeat still carries its
            // audit results and the skip note, though it is never attached to the tree.
            artifact.audit(parentModel);

            if(duplicateEntry(artifact, parentModel)){
                return;
            }
            parentArtifact.addChild(artifact);
            Spring3PInsightKey key = new Spring3PInsightKey(artifact);
            ArtifactDependencyInsightDto insightDone = insightProcessedMap.get(key);
            // The first artifact seen for a key becomes the reference. Later artifacts with an
            // equal key that pass the duplicate check are still attached, but are given the
            // earlier result through copy.
            if(insightDone == null){
                insightProcessedMap.put(key, artifact);
            } else{
                artifact.copy(insightDone);
            }
            // Recursion is depth-first: each child is fully audited, with its own children, before
            // the next sibling starts.
            if (recursive && artifact.isValid3P()){
                Model childModel = artifact.getModel();
                if (childModel == null){
                    artifact.appendNotes("Skipping recursion, Model is NULL!!");
                } else {
                    for (Dependency dependency : childModel.getDependencies()) {
                        ArtifactDependencyInsightDto nLevelArtifact = new ArtifactDependencyInsightDto(
                                dependency, childModel.getArtifactId());
                        auditArtifact(artifact, nLevelArtifact, childModel);
                    }
                }
            }
        } catch(Exception e){
            log.error(CLASS_NAME + ".addArtifact() Exception :: ", e);
            artifact.appendNotes(e.getMessage());
            artifact.setNeedsAttention(true);
        }
    }
}
