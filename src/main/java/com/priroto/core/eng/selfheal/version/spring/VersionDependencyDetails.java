package com.priroto.core.eng.selfheal.version.spring;

import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.springframework.boot.SpringBootVersion;

/**
 * Reports the Spring Boot version and versions declared in the project's pom.xml.
 */
public class VersionDependencyDetails {

    private static VersionDependencyDetails instance;

    private VersionDependencyDetails() {
    }

    public static VersionDependencyDetails getInstance() {
        if (instance == null) {
            instance = new VersionDependencyDetails();
        }
        return instance;
    }

    /**
     * Returns the current version of Spring Boot used in this project.
     *
     * @return the current version of Spring Boot as a String, with the upgrade option if a newer version exists.
     */
    public String getSpringBootVersion() {
        // Describes the spring-boot-starter-parent artifact so fillLatestVersionV2 can look up its
        // newest published version.
        ArtifactDependencyInsightDto dependencyDto = new ArtifactDependencyInsightDto("org.springframework.boot",
                "spring-boot-starter-parent", "", "infuser");

        String springBootVer = SpringBootVersion.getVersion();

        dependencyDto.fillLatestVersionV2();
        String latestSpringBootVer = dependencyDto.getLatestVersion();
        latestSpringBootVer = (latestSpringBootVer != null) ? latestSpringBootVer.trim() : latestSpringBootVer;

        StringBuilder response = new StringBuilder();

        // Same rule as for Java: a trimmed, case-insensitive match prints the version alone, and
        // anything else, including a null latest value, adds the upgrade option.
        if (springBootVer != null && springBootVer.trim().equalsIgnoreCase(latestSpringBootVer)) {
            response.append(springBootVer);
        } else {
            response.append(springBootVer + ", Upgrade option: " + latestSpringBootVer);
        }

        return response.toString();
    }

    /**
     * Reads pom.xml from the working directory on every call. Returns null when no dependency
     * matches, and a fixed message when the file is absent.
     */
    public String getDependencyVersion(String groupId, String artifactId) {

        try (FileReader pomReader = new FileReader("pom.xml")) {
            // Create MavenXpp3Reader
            MavenXpp3Reader reader = new MavenXpp3Reader();

            // Read the pom.xml file
            Model model = reader.read(pomReader);

            // Find the dependency
            for (Dependency dependency : model.getDependencies()) {
                // The match is exact and case-sensitive on both ids. Only direct dependencies are
                // searched, not dependencyManagement or plugins.
                if (dependency.getGroupId().equals(groupId) &&
                    dependency.getArtifactId().equals(artifactId)) {

                    // A version inherited from a parent or dependencyManagement is not declared
                    // here, so this can be null.
                    return dependency.getVersion();
                }
            }
        } catch (FileNotFoundException e) {
            // Handle the case where pom.xml is not found
            return "Looks like not supported in this environment??";
        } catch (IOException | XmlPullParserException e) {
            // Handle other exceptions
            throw new RuntimeException(e);
        }

        // Return null if dependency not found
        return null;
    }

    
}
