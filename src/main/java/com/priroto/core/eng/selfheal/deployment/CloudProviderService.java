/*
 * Turns the active Spring profiles into a readable name for where the server runs and returns it
 * in a small success envelope. A dev profile wins over everything and maps to "Laptop", and stage
 * maps to "Home Lab" next. Only when neither is active are the cloud profile keys checked, in the
 * order the profiles are listed, with "Laptop" as the fallback.
 */
package com.priroto.core.eng.selfheal.deployment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class CloudProviderService {

    private final Environment environment;
    private static final String CLASS_NAME = CloudProviderService.class.getSimpleName();
    private final Logger log = LogManager.getLogger(CloudProviderService.class);

    public CloudProviderService(Environment environment) {
        this.environment = environment;
    }

    /**
     * Always answers 200 with a map that holds status "success" and the provider name under data.
     */
    public ResponseEntity<Object> getCloudProvider() {
        log.debug("{}.getCloudProvider() Fetching deployment host detail.", CLASS_NAME);

        StringBuilder cloudProviderInfo = new StringBuilder();
        cloudProviderInfo.append(getCloudProviderName());

        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("data", cloudProviderInfo);
        return new ResponseEntity(response, HttpStatus.OK);
    }

    public String getCloudProviderName() {
        log.debug("{}.getCloudProviderName() Fetching deployment host detail.", CLASS_NAME);
        /**
         * This function effectively selects the first environment profile that is
         * active in the application from the list defined in the code,
         * providing a single, descriptive cloud provider name in the process.
         * For instance, if the spring.profiles.active=prod,aws, the output would
         * be "Amazon Web Services (AWS)".
         */
        String laptopString = "Laptop";
        String homeLabString = "Home Lab";

        // Checked first, so dev,aws yields "Laptop" even though aws alone maps to a cloud name;
        // likewise stage,gcp yields "Home Lab".
        if (hasDevProfileActive()) {
            return laptopString;
        }

        if (hasStageProfileActive()) {
            return homeLabString;
        }

        // Profiles are lowercased before matching, so AWS also matches. Unknown names map to null
        // and are filtered out, and with no match, such as only prod, the result is "Laptop".
        return Arrays.stream(environment.getActiveProfiles())
                .map(String::toLowerCase)
                .map(profile -> switch (profile) {
                    case "aws" -> "Amazon Web Services (AWS)";
                    case "gcp" -> "Google Cloud Platform (GCP)";
                    case "az" -> "Microsoft Azure";
                    default -> null;
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(laptopString);
    }

    /**
     * Case-insensitive, so DEV also counts as the dev profile.
     */
    private boolean hasDevProfileActive() {
        return Arrays.stream(environment.getActiveProfiles())
                .anyMatch(profile -> "dev".equalsIgnoreCase(profile));
    }

    private boolean hasStageProfileActive() {
        return Arrays.stream(environment.getActiveProfiles())
                .anyMatch(profile -> "stage".equalsIgnoreCase(profile));
    }
}
