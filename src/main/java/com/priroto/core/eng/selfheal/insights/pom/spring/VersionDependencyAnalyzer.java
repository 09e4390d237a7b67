/*
 * Reports the versions of the running Spring Boot and of a project dependency.
 * `getSpringBootVersion` compares the Spring Boot version on the classpath with the latest version
 * that an `ArtifactDependencyInsightDto` looks up. `getDependencyVersion` parses `pom.xml` from
 * the working directory with the Maven model reader. One instance is created on the first call to
 * `getInstance` and then reused.
 */
package com.priroto.core.eng.selfheal.insights.pom.spring;

import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.springframework.boot.SpringBootVersion;

public class VersionDependencyAnalyzer {

   private VersionDependencyAnalyzer() {

    }

    public static VersionDependencyAnalyzer getInstance() {
        if (instance == null) {
            instance = new VersionDependencyAnalyzer();
        }

        return instance;
    }

    private static VersionDependencyAnalyzer instance;

    private static final String CLASS_NAME = "VersionDependencyAnalyzer";

    final Logger log = LogManager.getLogger(VersionDependencyAnalyzer.class);

    /**
     * Returns only the running version when it equals the latest, ignoring case and surrounding
     * spaces. Otherwise it appends the latest version, e.g. "3.1.0, Upgrade option: 3.2.0". A null
     * latest never matches, so the result then ends in "Upgrade option: null".
     */
    public String getSpringBootVersion() {

        ArtifactDependencyInsightDto dependencyDto = new ArtifactDependencyInsightDto("org.springframework.boot", "spring-boot-starter-parent", "", "infuser");
        String springBootVer = SpringBootVersion.getVersion();

        // Must run before `getLatestVersion` is read on the next line.
        dependencyDto.fillLatestVersionV2();

        String latestSpringBootVer = dependencyDto.getLatestVersion();
        latestSpringBootVer = latestSpringBootVer != null ? latestSpringBootVer.trim() : latestSpringBootVer;

        StringBuffer response = new StringBuffer();
        if(springBootVer != null && springBootVer.trim().equalsIgnoreCase(latestSpringBootVer)){
            response.append(springBootVer);
        }
        else {
            response.append(springBootVer + ", Upgrade option: " + latestSpringBootVer);
        }

        return  response.toString();

    }

    /**
     * Returns the declared version of the first direct dependency whose groupId and artifactId
     * match exactly. It returns null when nothing matches. A missing file returns a message string
     * instead of null, and read or parse errors propagate unchecked.
     */
    public String getDependencyVersion(String groupId, String artifactId) {
        try (FileReader pomReader = new FileReader("pom.xml")) {
            MavenXpp3Reader reader = new MavenXpp3Reader();
            Model model = reader.read(pomReader);

            for (Dependency dependency : model.getDependencies()) {
                if (dependency.getGroupId().equals(groupId) && dependency.getArtifactId().equals(artifactId)) {
                    return dependency.getVersion();
                }
            }

        } catch (FileNotFoundException e) {
            // No pom.xml in the working directory, e.g. when running from a packaged build
            return "Looks like not supported in this environment??";
        } catch (IOException | XmlPullParserException e) {
            // Wrapped so callers need not handle checked I/O or XML parse exceptions.
            throw new RuntimeException(e);
        }

        return null;
    }

}
