/*
 * Builds a dependency-insight tree for Maven artifacts under a placeholder head node. Callers
 * enter through getInsightForGiven3PLib for one group, artifact and version, or through
 * processInsightForGivenPOMFile for a POM. Both feed dependencies to auditArtifact, which audits
 * each one against its parent model, attaches it under its parent, and descends into the
 * artifact's own dependencies when recursive is set. Two instance maps persist across calls: one
 * skips repeated artifact and parent pairs, the other lets later copies of an artifact reuse the
 * first one audited.
 */
package com.priroto.core.eng.selfheal.insights.pom.dto;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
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
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class EngPOMInsightDTO implements Serializable {

  @JsonIgnore
  final Logger log = LogManager.getLogger(EngPOMInsightDTO.class);

  private static final String CLASS_NAME = EngPOMInsightDTO.class.getSimpleName();

  private static final long serialVersionUID = 1L;

  public final static String NO_GROUP_ID = "infuser-group";
  public final static String NO_ARTIFACT_ID = "infuser-artifact";
  public final static String NO_VERSION = "";
  public final static String NO_PARENT = "infuser";

  private boolean recursive;

  /**
   * Shared by all instances; the boolean constructor takes the next value, starting at 1, while
   * the no-arg constructor leaves id at 0.
   */
  private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

  private int id;

  private ArtifactDependencyInsightDto head =
      new ArtifactDependencyInsightDto(NO_GROUP_ID, NO_ARTIFACT_ID, NO_VERSION, NO_PARENT);

  @JsonIgnore
  private Map<Spring3PInsightKey, ArtifactDependencyInsightDto> insightProcessedMap =
      new HashMap<>();

  @JsonIgnore
  private Map<Spring3PInsightKeyDuplicate, ArtifactDependencyInsightDto> insightProcessedMapDuplicate =
      new HashMap<>();

  public EngPOMInsightDTO(boolean recursive) {

    this.id = ID_GENERATOR.incrementAndGet();
    this.recursive = recursive;

  }

  private void print() {

    log.warn("==================Print START==================");

    log.warn("recursive = " + this.recursive);
    this.head.print("****");

    log.warn("==================Print END==================");

  }

  public void getInsightForGiven3PLib(final String groupId,
      final String artifactId, final String version) throws IOException, XmlPullParserException {

    long startTime = System.currentTimeMillis();

    log.warn(String.format("EngPOMInsightDTO.getInsightForGiven3PLib() STARTED :: Start Time = %d, groupId = %s, artifactId = %s, version = %s",
        startTime, groupId, artifactId, version));

    ArtifactDependencyInsightDto artifact =
        new ArtifactDependencyInsightDto(groupId, artifactId, version, NO_PARENT);

    // A null or blank version is replaced by the latest one before auditing, so both the note and
    // the audit use the resolved value.
    if (version == null || version.trim().length() == 0) {
      artifact.fillLatestVersionV2();
      artifact.setVersion(artifact.getLatestVersion());
    }

    artifact.appendNotes("Insights provided for the version: " + artifact.getVersion());

    auditArtifact(this.head, artifact, this.head.getModel());

    Model childModel = artifact.getModel();
    if (childModel == null) {
      artifact.appendNotes("Model is NULL, needs attention!!");
    } else {

      // The direct dependencies are audited again under the artifact itself, independent of the
      // recursive flag, so one level below it is processed even when recursive is false.
      for (Dependency dependency : childModel.getDependencies()) {

        ArtifactDependencyInsightDto level1Artifact =
            new ArtifactDependencyInsightDto(dependency, artifact.getModel().getArtifactId());
        auditArtifact(artifact, level1Artifact, artifact.getModel());
      }

    }

    long endTime = System.currentTimeMillis();
    long duration = (endTime - startTime);

    log.warn(String.format("EngPOMInsightDTO.getInsightForGiven3PLib() END :: End time = %d, Duration = %d, groupId = %s, artifactId = %s, version = %s",
        endTime, duration, groupId, artifactId, version));
  }

  public void processInsightForGivenPOMFile(FileReader pomFileReader) throws XmlPullParserException, IOException {

    long startTime = System.currentTimeMillis();

    log.warn(String.format("EngPOMInsightDTO.processInsightForGivenPOMFile() STARTED :: Start Time = %d, %s",
        startTime, pomFileReader));

    try {

      MavenXpp3Reader reader = new MavenXpp3Reader();
      Model pomModel = reader.read(pomFileReader);

      // Each direct dependency of the parsed POM becomes a child of head, and the POM's own model
      // is the parent used for its audit.
      for (Dependency dependency : pomModel.getDependencies()) {

        ArtifactDependencyInsightDto level1Artifact =
            new ArtifactDependencyInsightDto(dependency, pomModel.getArtifactId());
        auditArtifact(this.head, level1Artifact, pomModel);
      }

    } catch (IOException e) {

      // Only reading and parsing raise these exceptions here; auditArtifact catches its own
      // failures, so after a successful parse no dependency error reaches the caller.
      log.error(String.format("EngPOMInsightDTO.processInsightForGivenPOMFile() IOException :: %s",
          e.getMessage()));
      throw e;

    } catch (XmlPullParserException ex) {

      log.error(String.format("EngPOMInsightDTO.processInsightForGivenPOMFile() XmlPullParserException :: %s",
          ex.getMessage()));
      throw ex;

    } finally {

      long endTime = System.currentTimeMillis();
      long duration = (endTime - startTime);

      log.warn(String.format("EngPOMInsightDTO.processInsightForGivenPOMFile() END :: End time = %d, Duration = %d, %s",
          endTime, duration, pomFileReader));

    }
  }

  /**
   * Validate and add the insight if it is not duplicate one
   *
   * @param artifact
   */
  private boolean duplicateEntry(final ArtifactDependencyInsightDto artifact, final Model parentModel) {

    // The first time an artifact and parent-model pair is seen, it is recorded and false is
    // returned; a repeat gets a skip note and true, and the map stays unchanged.
    Spring3PInsightKeyDuplicate dupKey = new Spring3PInsightKeyDuplicate(artifact, parentModel);
    if (this.insightProcessedMapDuplicate.containsKey(dupKey)) {

      artifact.appendNotes("Already processed for same parent, so skipping!!");
      return true;
    } else {

      this.insightProcessedMapDuplicate.put(dupKey, artifact);
      return false;
    }
  }

  /**
   * Recursively call the same method by extracting next level dependencies
   *
   * @param parentArtifact the artifact to which the audited artifact is added as a child
   * @param artifact the artifact getting audited
   * @param parentModel the parent model from which the dependencies are getting audited
   */
  private void auditArtifact(final ArtifactDependencyInsightDto parentArtifact, ArtifactDependencyInsightDto artifact, Model parentModel) {

    try {

      // The audit runs before the duplicate check, so a skipped duplicate has still been audited
      // and carries its notes, even though it is never attached to the tree.
      artifact.audit(parentModel);

      if (duplicateEntry(artifact, parentModel)) {
        return;
      }

      // add the artifact to the parent given
      parentArtifact.addChild(artifact);

      Spring3PInsightKey key = new Spring3PInsightKey(artifact);
      // If an equal artifact was audited earlier under any parent, this one takes that instance's
      // fields through copy instead of becoming the stored reference.
      ArtifactDependencyInsightDto insightDone = this.insightProcessedMap.get(key);
      if (insightDone == null) {
        this.insightProcessedMap.put(key, artifact);
      } else {

        // copy the unique fields
        artifact.copy(insightDone);
      }

      // Recursion stops at artifacts that are not valid third-party ones, at a missing model, and
      // at pairs already caught by duplicateEntry; no depth limit is applied.
      if (this.recursive && artifact.isValid3P()) {

        Model childModel = artifact.getModel();
        if (childModel == null) {
          artifact.appendNotes("Skipping recursion, Model is NULL!!");
        } else {

          for (Dependency dependency : childModel.getDependencies()) {

            ArtifactDependencyInsightDto nLevelArtifact =
                new ArtifactDependencyInsightDto(dependency, childModel.getArtifactId());
            auditArtifact(artifact, nLevelArtifact, childModel);
          }
        }
      }
    } catch (Exception e) {

      // The exception is recorded on the artifact and flagged for attention rather than thrown, so
      // one bad dependency does not stop its siblings or the caller's loop.
      log.error("EngPOMInsightDTO.addArtifact() Exception :: " + e.getMessage());
      artifact.appendNotes(e.getMessage());
      artifact.setNeedsAttention(true);
    }
  }
}
