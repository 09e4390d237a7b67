/*
 * Builds two diagnostics. getVersion returns a 200 map whose data is an HTML fragment. That
 * fragment joins the configured app name, environment, version and commit time with the
 * priroto-library version and any upgrade hint, the Java and Spring Boot versions, the cloud
 * provider name and the host OS. auditSpringBootDependencies reads pom.xml, adds the
 * priroto-library insight and returns the result as a JSON download. Both paths read the library's
 * present and latest versions from one DTO that init fills during construction.
 */
package com.priroto.core.eng.selfheal;

import com.priroto.core.eng.selfheal.deployment.CloudProviderService;
import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;
import com.priroto.core.eng.selfheal.insights.spring.pom.dto.POMInsightDTO;
import com.priroto.core.eng.selfheal.util.SelfHealUtil;
import com.priroto.core.eng.selfheal.version.java.JavaVersionDetails;
import com.priroto.core.eng.selfheal.version.spring.VersionDependencyDetails;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Builds version and dependency diagnostics. The priroto-library version and its latest release
 * are resolved once, when the bean is created, and reused by every request.
 */
@Service
public class SelfHealService {
    private final Logger log = LogManager.getLogger(SelfHealService.class);
    private static final String CLASS_NAME = SelfHealService.class.getSimpleName();
    private final CloudProviderService cloudProviderService;
    /**
     * Shared by every request; its version is set once by init and may be null, which later code
     * passes on as is.
     */
    private final ArtifactDependencyInsightDto infuserLibDependencyDto;

    @Value("${spring.application.name}")
    private String appName;

    @Value("${env.name}")
    private String envName;

    @Value("${commit.timestamp}")
    private String versionCommitTime;

    @Value("${version.number}")
    private String version;

    public SelfHealService(CloudProviderService cloudProviderService) {
        this.cloudProviderService = cloudProviderService;
        // The version starts empty and is replaced in init.
        this.infuserLibDependencyDto = new ArtifactDependencyInsightDto("in.priroto.library", "priroto-library", "", "infuser");
        init();
    }

    private void init() {
        String presentVersion = VersionDependencyDetails.getInstance().getDependencyVersion(infuserLibDependencyDto.getGroupId(), infuserLibDependencyDto.getArtifactId());
        // Trims surrounding whitespace; a null version stays null and reaches setVersion
        // unchanged.
        presentVersion = presentVersion != null ? presentVersion.trim() : presentVersion;
        infuserLibDependencyDto.setVersion(presentVersion);
        infuserLibDependencyDto.fillLatestVersionV2();
    }

    public ResponseEntity<Object> getVersion() {
        Map<String, Object> response = new HashMap<>();
        // The body is always {status: success, data: <HTML string>} with status 200.
        response.put("status", "success");
        response.put("data", getVersionInformation());
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    private String getVersionInformation() {
        StringBuilder versionInfoSummary = new StringBuilder();
        versionInfoSummary.append(getVersionDetails());
        // Each section after the first begins with <br>, so the parts render as separate lines.
        versionInfoSummary.append(String.format("<br><b>priroto-lib:</b> %s", getPrirotoLibraryUpgradeOption()));
        versionInfoSummary.append(
                String.format("<br><b>Java:</b> %s | <b>Spring Boot:</b> %s",
                        JavaVersionDetails.getInstance().getJavaVersion(),
                        VersionDependencyDetails.getInstance().getSpringBootVersion()));
        versionInfoSummary
                .append(String.format("<br><b>Hosted on:</b> %s, %s", cloudProviderService.getCloudProviderName(), getOSDetails()));

        return versionInfoSummary.toString();
    }

    public String getVersionDetails() {
        // Example: name svc, env dev, version 1.4 and time T give <b>svc</b> [dev]: 1.4 (T).
        return String.format("<b>%s</b> [%s]: %s (%s)", appName, envName, version, versionCommitTime);
    }

    private String getOSDetails() {
        String os = System.getProperty("os.name"); // Get the operating system name
        String osVersion = System.getProperty("os.version"); // Get the operating system version
        String osArch = System.getProperty("os.arch"); // Get the operating system architecture

        // Combine the OS details into a formatted string
        StringBuilder osInfoSummary = new StringBuilder();
        osInfoSummary.append("<b>OS details:</b> ")
                .append(os)
                .append(", <b>Version:</b> ")
                .append(osVersion)
                .append(", <b>Architecture:</b> ")
                .append(osArch);

        return osInfoSummary.toString();
    }

    /**
     * Example: present [2.3.3,) and latest 2.4.0 give "2.3.3, Upgrade option: 2.4.0"; present
     * 2.4.0 and latest 2.4.0 give "2.4.0"; present ${lib.version} gives the latest, or "Unknown"
     * when no latest is known.
     */
    private String getPrirotoLibraryUpgradeOption() {
        String presentVersion = infuserLibDependencyDto.getVersion();
        String latestVer = infuserLibDependencyDto.getLatestVersion();
        // A missing latest version becomes empty, so the isEmpty check and equalsIgnoreCase below
        // never meet null.
        latestVer = latestVer != null ? latestVer.trim() : "";

        String currentVersion = extractVersionFromRange(presentVersion);
        StringBuilder response = new StringBuilder();

        // An unresolved property such as ${x} is treated like a missing version, so only the
        // latest version is shown.
        boolean isPlaceholder = currentVersion == null
                || currentVersion.trim().isEmpty()
                || currentVersion.contains("${");
        boolean isUpToDate = currentVersion != null
                && currentVersion.equalsIgnoreCase(latestVer);

        if (isPlaceholder || isUpToDate) {
            response.append(latestVer.isEmpty() ? "Unknown" : latestVer);
        } else {
            // When latest is empty and present is 1.0, this branch prints "1.0, Upgrade option: "
            // with nothing after it.
            response.append(currentVersion)
                    .append(", Upgrade option: ")
                    .append(latestVer);
        }

        return response.toString();
    }

    /**
     * Extracts the actual version number from a version range expression.
     * For example: "[2.3.3,)" returns "2.3.3"
     *
     * @param version
     *            the version string that might be in range format
     * @return the extracted version number, or the original string if not in
     *         range format
     */
    private String extractVersionFromRange(String version) {
        if (version == null) {
            return null;
        }

        String trimmedVersion = version.trim();

        // Check if it's a version range format
        if (trimmedVersion.startsWith("[") || trimmedVersion.startsWith("(")) {
            // Remove brackets
            String versionPart = trimmedVersion.substring(1);

            // Extract version before comma if present
            int commaIndex = versionPart.indexOf(',');
            // A comma at index 0, as in [,2.0), and a bracketed form without a comma, as in
            // [2.3.3], both fall through and return the trimmed input with its brackets.
            if (commaIndex > 0) {
                return versionPart.substring(0, commaIndex).trim();
            }
        }

        return trimmedVersion;
    }

    public ResponseEntity<Resource> auditSpringBootDependencies(boolean recursive) {
        try {
            POMInsightDTO pomInsight = new POMInsightDTO(recursive);
            // pom.xml is resolved against the process working directory; a missing file raises an
            // IOException and ends in a 500.
            pomInsight.processInsightForGivenPOMFile(new FileReader("pom.xml"));
            // Adds the priroto-library insight using the version resolved at startup, which may
            // be null.
            pomInsight.getInsightForGiven3PLib(infuserLibDependencyDto.getGroupId(), infuserLibDependencyDto.getArtifactId(), infuserLibDependencyDto.getVersion());
            // The second argument is the base name handed to SelfHealUtil for the download.
            return SelfHealUtil.getJSonDownloadResponse(pomInsight, "infuser_micro_service_dep_insights");
        } catch (IOException e) {
            // Only the exception message is logged here; the cause travels on in the
            // ResponseStatusException.
            log.error(String.format(CLASS_NAME + ".auditSpringBootDependencies() IOException :: %s", e.getMessage()));
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to generate JSON file", e);
        } catch (Exception e) {
            log.error(String.format(CLASS_NAME + ".auditSpringBootDependencies() Exception :: %s", e.getMessage()));
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "An unexpected error occurred", e);
        }
    }
}
