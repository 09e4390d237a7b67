/*
 * Builds the version summary served by the controller and forwards dependency audits. At
 * construction it reads the library's present version from the Spring Boot version details
 * singleton and asks that singleton to fill in the latest version. The resulting DTO is reused by
 * every later summary and audit. The summary joins several items, each on its own platform line:
 * the configured app name and version, the library and Java upgrade options, the Spring Boot
 * version, the cloud provider name and the OS properties.
 */
package com.priroto.core.version;

import com.priroto.core.version.deployment.CloudProviderService;
import com.priroto.core.version.java.PrirotoJavaVersionDetails;
import com.priroto.core.version.springboot.PrirotoSpringBootVersionDetails;
import com.priroto.core.version.springboot.dto.DependencyDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class APIService {

	private static final String CLASS_NAME = "APIService";

	@Autowired(required=true)
	private CloudProviderService cloudProviderService;

	/**
	 * Filled once by init() during construction; nothing in this class reloads it afterward, so
	 * its versions reflect startup.
	 */
	private DependencyDto infuserLibDependencyDto;
	final Logger log = LogManager.getLogger(APIService.class);

	@Value("${priroto.app.name}")
	private String appName;
	
	@Value("${api.version.info}")
	private String versionInfo;
	
	
	public APIService() {
		// Runs inside the constructor, before Spring injects the @Value and @Autowired fields, so
		// init() must not touch appName, versionInfo or cloudProviderService.
		init();
	}
	
	private void init() {
		infuserLibDependencyDto = new DependencyDto ("in.priroto.library", "priroto-library");
		String presentVersion = PrirotoSpringBootVersionDetails.getInstance().getDependencyVersion(infuserLibDependencyDto.getGroupId(), infuserLibDependencyDto.getArtifactId());
		// Trimmed so stray whitespace doesn't defeat the equalsIgnoreCase check in
		// getPrirotoLibraryUpgradeOption; a null version passes through unchanged.
		presentVersion = presentVersion !=null ? presentVersion.trim() : presentVersion;
		infuserLibDependencyDto.setVersion(presentVersion);
		PrirotoSpringBootVersionDetails.getInstance().fillLatestVersionV2(infuserLibDependencyDto);
	}
	
	
	public ResponseEntity<Object> getVersion() {
		log.debug("APIService.getVersion() Fetching version details :: {}" ,versionInfo );
		
		// Body is {status: success, data: summary} with 200; this method has no failure branch.
		Map<String, Object> response = new HashMap<>();
		response.put("status", "success");
		response.put("data", getVersionInformation() );
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	
	private static final String LINE_SEPARATOR = System.lineSeparator();
	 private static final String PREFIX = " -- ";
    private String getVersionInformation() {
    	StringBuilder versionInfoSummary = new StringBuilder();
    	// With appName app and versionInfo 1.2 the first line reads "app:  1.2" (two spaces), and
    	// every later item starts with the line separator.
    	versionInfoSummary.append(String.format("%s:  %s", appName, versionInfo));
    	versionInfoSummary.append(String.format("%sInfuser's Lib: %s", LINE_SEPARATOR, getPrirotoLibraryUpgradeOption()));
    	versionInfoSummary.append(String.format("%sJava: %s", LINE_SEPARATOR, PrirotoJavaVersionDetails.getInstance().getJavaVersion()));
    	versionInfoSummary.append(String.format("%sSpring Boot: %s", LINE_SEPARATOR, PrirotoSpringBootVersionDetails.getInstance().getSpringBootVersion()));
    	versionInfoSummary.append(String.format("%sHosted on:", LINE_SEPARATOR));
    	// The " -- " prefix makes the provider and OS lines read as sub-items under "Hosted on:".
    	versionInfoSummary.append(String.format("%s%s%s", LINE_SEPARATOR, PREFIX, cloudProviderService.getCloudProviderName()));
    	versionInfoSummary.append(String.format("%s%s%s", LINE_SEPARATOR, PREFIX, getOSDetails()));
        return versionInfoSummary.toString();
    }
    
    
    private String getOSDetails() {
    	String os =  System.getProperty("os.name");
    	String osVersion =  System.getProperty("os.version");
    	String osArch =  System.getProperty("os.arch");
    	
        StringBuffer osInfoSummary = new StringBuffer();
        // Produces e.g. "OS details: Linux, 5.15, amd64", in os.name, os.version, os.arch order.
        osInfoSummary.append("OS details: ");
        osInfoSummary.append(os);
        osInfoSummary.append(", " + osVersion);
        osInfoSummary.append(", " + osArch);
        
    	return osInfoSummary.toString();
    }
    
    
	private String getPrirotoLibraryUpgradeOption() {
		String presentVersion = infuserLibDependencyDto.getVersion();
		String latestVer =  infuserLibDependencyDto.getLatestVersion();
		
		StringBuffer response = new StringBuffer();
		
		// A null present version always takes the else branch, giving e.g. "null, Upgrade option:
		// 2.1". A case-insensitive match prints only the present version, e.g. "2.1".
		if(presentVersion!=null && presentVersion.equalsIgnoreCase(latestVer) ) {
			response.append(presentVersion);
		} else {
			response.append(presentVersion + ", Upgrade option: " + latestVer);
		}
		
		return response.toString();
	}
	
	public List<DependencyDto> auditSpringBootDependencies() {
		// Hands the singleton the DTO built in init(), carrying the versions found at
		// construction.
		return PrirotoSpringBootVersionDetails.getInstance().auditSpringBootDependencies(infuserLibDependencyDto);
	}

}
