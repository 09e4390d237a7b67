/*
 * Maps the Spring active profiles to a hosting provider label. The label is exposed both as a
 * plain string, used in the version summary, and inside a status/data response map. The
 * Environment arrives through the constructor, and each call reads the active profiles afresh.
 */
package com.priroto.core.version.deployment;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

// Not a bean: com.priroto.core.eng.selfheal.deployment.CloudProviderService is the cloudProviderService bean.
public class CloudProviderService {

	private final Environment environment;
	private static final String CLASS_NAME = "CloudProviderService";

	final Logger log = LogManager.getLogger(CloudProviderService.class);

	@Autowired
	public CloudProviderService(Environment environment) {
		this.environment = environment;
	}

    public ResponseEntity<Object> getCloudProvider() {
    	log.debug("CloudProviderService.getCloudProvider() Fetching deployment host detail." );

        StringBuffer cloudProviderInfo = new StringBuffer();
        cloudProviderInfo.append(getCloudProviderName());
        
        Map<String, Object> response = new HashMap<>();
		response.put("status", "success");
		response.put("data",cloudProviderInfo);
		return new ResponseEntity<>(response, HttpStatus.OK);
    }
    

    public String getCloudProviderName() {
    	log.debug("CloudProviderService.getCloudProviderName() Fetching deployment host detail." );
        // Returned when no profile matches, including when no profiles are active at all.
        String cloudName = "Unknown Cloud Provider/Local Laptop";

        String[] activeProfiles = environment.getActiveProfiles();
        // Profiles are checked in activation order and the first of aws, gcp or az (case ignored)
        // wins. With profiles [dev, GCP, aws] the result is the gcp label.
        for (String profile : activeProfiles) {
            if ("aws".equalsIgnoreCase(profile)) {
            	cloudName = "Amazon Web Services (AWS)";
                break;
            } else if ("gcp".equalsIgnoreCase(profile)) {
            	cloudName = "Google Cloud Platform (GCP)";
                break;
            } else if ("az".equalsIgnoreCase(profile)) {
            	cloudName = "Microsoft Azure";
                break;
            }
        }
        
        return cloudName;
    }
}
