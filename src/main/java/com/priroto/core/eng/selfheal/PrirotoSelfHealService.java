package com.priroto.core.eng.selfheal;

import com.priroto.core.eng.selfheal.deployment.CloudProviderService;
import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;
import com.priroto.core.eng.selfheal.insights.pom.dto.EngPOMInsightDTO;
import com.priroto.core.eng.selfheal.insights.pom.spring.VersionDependencyAnalyzer;
import com.priroto.core.eng.selfhealversion.java.PrirotoJavaVersionDetails;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * The library's present and latest versions are resolved once, at construction. Later calls reuse
 * them until the service is recreated.
 */
@Service
public class PrirotoSelfHealService {

	final Logger log = LogManager.getLogger(PrirotoSelfHealService.class);

	private static final String CLASS_NAME = "PrirotoSelfHealService";

	@Autowired(required = true)
	private CloudProviderService cloudProviderService;

	/**
	 * Dependency processing and response holder.
	 */
	private ArtifactDependencyInsightDto infuserLibDependencyDto;

	/**
	 * Application name.
	 */
	@Value("${priroto.app.name}")
	private String appName;

	@Value("${commit.timestamp}")
	private String versionBuildTime;

	@Value("${version.number}")
	private String version;

	public PrirotoSelfHealService() {
		init();
	}

	private void init() {
		this.infuserLibDependencyDto = new ArtifactDependencyInsightDto("in.priroto.library", "priroto-library", "",
				"infuser");

		// Present Version
		String presentVersion = VersionDependencyAnalyzer.getInstance()
				.getDependencyVersion(this.infuserLibDependencyDto.getGroupId(),
						this.infuserLibDependencyDto.getArtifactId());

		// The analyzer may return null. Trimming stops stray whitespace from breaking the
		// equalsIgnoreCase check in getPrirotoLibraryUpgradeOption.
		presentVersion = presentVersion != null ? presentVersion.trim() : presentVersion;

		this.infuserLibDependencyDto.setVersion(presentVersion);
		// The latest version is looked up once per instance and never refreshed afterwards.
		this.infuserLibDependencyDto.fillLatestVersionV2();
	}

	public ResponseEntity<Object> getVersion() {
		log.debug("PrirotoSelfHealService.getVersion() Fetching version details :: Build Time Stamp : {}",
				this.versionBuildTime + " :: version = " + this.version);

		// The body is a map whose status is always "success" and whose data holds the summary
		// string.
		Map<String, Object> response = new HashMap<>();
		response.put("status", "success");
		response.put("data", getVersionInformation());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	/**
	 * The platform separator makes summary lines end in \n on Linux and \r\n on Windows.
	 */
	private static final String LINE_SEPARATOR = System.lineSeparator();
	private static final String PREFIX = " -- ";

	/**
	 * The output has lines in this order: "app:  1.0 (t)", "Infuser's Lib: ...", "Java: ...",
	 * "Spring Boot: ...", "Hosted on:", " -- <provider>", " -- OS details: ...".
	 */
	private String getVersionInformation() {
		StringBuilder versionInfoSummary = new StringBuilder();

		// Add Version Details.
		versionInfoSummary.append(getVersionDetails());

		// Add Infuser's Lib upgrade option.
		versionInfoSummary.append(String.format("%sInfuser's Lib: %s", LINE_SEPARATOR, getPrirotoLibraryUpgradeOption()));

		// Add Java Information
		versionInfoSummary.append(String.format("%sJava: %s", LINE_SEPARATOR, PrirotoJavaVersionDetails.getInstance().getJavaVersion()));

		// Add Spring Boot Information
		versionInfoSummary.append(String.format("%sSpring Boot: %s", LINE_SEPARATOR,
				VersionDependencyAnalyzer.getInstance().getSpringBootVersion()));

		// Add Hosted On (Cloud Service Provider) Details.
		versionInfoSummary.append(String.format("%sHosted on:", LINE_SEPARATOR));
		versionInfoSummary
				.append(String.format("%s%s%s", LINE_SEPARATOR, PREFIX, this.cloudProviderService.getCloudProviderName()));

		// Add OS Details
		versionInfoSummary.append(String.format("%s%s%s", LINE_SEPARATOR, PREFIX, getOSDetails()));

		return versionInfoSummary.toString();
	}

	/**
	 * Constructs and returns the version information of the microservice.
	 *
	 * The version information is based on the application name, version number,
	 * and build timestamp. It uses the `appName`, `version`, and `versionBuildTime`
	 * fields to format the version details string.
	 *
	 * @return The version information of the microservice.
	 */
	public String getVersionDetails() {
		// Example: appName "svc", version "1.0.3" and build time "t" give "svc:  1.0.3 (t)", with
		// two spaces after the colon.
		return String.format("%s:  %s (%s)", this.appName, this.version, this.versionBuildTime);
	}

	/**
	 * Gets the operating system details.
	 *
	 * This method retrieves the details of the operating system on which the microservice is running.
	 * It retrieves the OS name, OS version, and OS architecture from the system properties.
	 *
	 * @return The operating system details as a single-line string.
	 */
	private String getOSDetails() {

		String os = System.getProperty("os.name");

		String osVersion = System.getProperty("os.version");

		String osArch = System.getProperty("os.arch");

		// A missing property is appended as the text "null". Example output: "OS details: Linux,
		// 5.15, amd64".
		StringBuffer osInfoSummary = new StringBuffer();

		osInfoSummary.append("OS details: ");

		osInfoSummary.append(os);

		osInfoSummary.append(", " + osVersion);

		osInfoSummary.append(", " + osArch);

		return osInfoSummary.toString();
	}

	/**
	 * Displays the Infuser's library upgrade option.
	 *
	 * This method retrieves the current version of the Infuser's library and the latest version.
	 * If they are different, it constructs a string with the present version and the latest version as the upgrade option.
	 * If they are the same, it displays only the present version.
	 *
	 * @return The Infuser's library upgrade option as a single-line string.
	 */
	private String getPrirotoLibraryUpgradeOption() {
		String presentVersion = this.infuserLibDependencyDto.getVersion();

		String latestVer = this.infuserLibDependencyDto.getLatestVersion();

		StringBuffer response = new StringBuffer();

		// The present version is shown alone only when it is non-null and equals the latest,
		// ignoring case. A null present version yields "null, Upgrade option: <latest>".
		if (presentVersion != null && presentVersion.equalsIgnoreCase(latestVer)) {
			response.append(presentVersion);
		} else {
			response.append(presentVersion + ", Upgrade option: " + latestVer);
		}

		return response.toString();
	}

	/**
	 * Audits Spring Boot dependencies.
	 *
	 * This method audits the Spring Boot dependencies by processing the insight for a given POM file
	 * and retrieving the dependency versions. It generates a JSON download response with the dependency insights.
	 *
	 * @param recursive Whether to recursively process the dependencies.
	 * @return A ResponseEntity containing a Resource with the JSON download of the dependency insights.
	 * @throws ResponseStatusException If there is an error generating the JSON or if an unexpected error occurs.
	 */
	public ResponseEntity<Resource> auditSpringBootDependencies(boolean recursive) {

		// Every failure reaches the client as HTTP 500. IOException gets its own reason text, and
		// anything else gets the generic one.
		try {
			EngPOMInsightDTO pomInsight = new EngPOMInsightDTO(recursive);

			// A missing pom.xml throws FileNotFoundException, an IOException, so it is reported as
			// the JSON generation failure.
			pomInsight.processInsightForGivenPOMFile(new FileReader("pom.xml"));

			// This adds the library's own coordinates and present version to the insight.
			pomInsight.getInsightForGiven3PLib(this.infuserLibDependencyDto.getGroupId(),
					this.infuserLibDependencyDto.getArtifactId(), this.infuserLibDependencyDto.getVersion());

			return EngineeringInsightUtil.getJSonDownloadResponse(pomInsight, "infuser_micro_service_dep_insights");

		} catch (IOException e) {
			// Handle any exceptions that occur during JSON generation
			log.error(String.format("PrirotoSelfHealService.auditSpringBootDependencies() IOException :: %s",
					e.getMessage()));
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to generate JSON file", e);
		} catch (Exception e) {
			// Handle any other exceptions that occur
			log.error(String.format("PrirotoSelfHealService.auditSpringBootDependencies() Exception :: %s",
					e.getMessage()));
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "An unexpected error occurred", e);
		}
	}
}
