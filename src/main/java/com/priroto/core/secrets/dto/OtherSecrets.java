/*
 * Holds the token-signing secret, its expiry setting and several API keys and service-account
 * credentials, all filled by Spring through the setters from properties under priroto.jwt. Every
 * field stays as raw text. isValid, the key checks and the CI check test the fields on demand
 * through one shared non-empty rule. The expiry is parsed only when it is checked or read as a
 * number. Once isValid has returned true, getJwtTokenExpiryHoursNumber is certain to parse without
 * throwing.
 */
package com.priroto.core.secrets.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from the properties under priroto.jwt, so each field is filled through its setter.
 */
@ToString
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@Component
@ConfigurationProperties(prefix = "priroto.jwt")
public class OtherSecrets implements ISecrets {
    /**
     * Inclusive bounds for the accepted expiry hours: 2 and 12 pass, 1 and 13 fail.
     */
    public static final int MIN_EXPIRY_HOURS = 2;
    public static final int MAX_EXPIRY_HOURS = 12;
    private String jwttokensecret;
    /**
     * Kept as text because it arrives from properties; it is turned into a whole number only by
     * the expiry check and by getJwtTokenExpiryHoursNumber.
     */
    private String jwtTokenExpiryHours;
    private String gcpServiceAccountKey;
    private String openAIKey;
    private String geminiApiKey;

    private String serviceAccountName;
    private String serviceAccountPasskey;
    // Jenkins CI/CD Configuration
    private String jenkinsApiToken;
    private String jenkinsBaseUrl;

    public String getOpenAIKey() {
        return openAIKey;
    }

    public void setOpenAIKey(String openAIKey) {
        this.openAIKey = openAIKey;
    }

    public String getGcpServiceAccountKey() {
        return gcpServiceAccountKey;
    }


    public void setGcpServiceAccountKey(String gcpServiceAccountKey) {
        this.gcpServiceAccountKey = gcpServiceAccountKey;
    }

    /**
     * Parses the text with Integer.parseInt and widens the result to double, so "8" gives 8.0. A
     * null, empty or non-integer value such as "8.5" throws NumberFormatException instead of
     * returning a default, and no range check is applied here.
     */
    public double getJwtTokenExpiryHoursNumber() {
        return Integer.parseInt(this.jwtTokenExpiryHours);
    }
    public String getJwtTokenExpiryHours() {
        return jwtTokenExpiryHours;
    }

    public void setJwtTokenExpiryHours(String jwtTokenExpiryHours) {
        this.jwtTokenExpiryHours = jwtTokenExpiryHours;
    }

    public String getJwttokensecret() {
        return jwttokensecret;
    }

    public void setJwttokensecret(String jwttokensecret) {
        this.jwttokensecret = jwttokensecret;
    }


    // Validation method
    public boolean isValid() {
        // Requires a non-empty secret and an expiry that parses to a value from 2 to 12. The API
        // keys, service-account values and CI settings do not take part in this check.
        return isValidField(jwttokensecret)
                && isValidField(jwtTokenExpiryHours) &&
                isValidJWTTokenExpiryHours(jwtTokenExpiryHours);
    }

    public boolean isValidOpenAIKey() {
        return isValidField(this.openAIKey);
    }

    public boolean isValidGeminiApiKey() {
        return isValidField(this.geminiApiKey);
    }

    public String getGeminiApiKey() {
        return geminiApiKey;
    }

    public void setGeminiApiKey(String geminiApiKey) {
        this.geminiApiKey = geminiApiKey;
    }

    // Helper methods
    private boolean isValidField(String field) {
        // Only null and the empty string fail, so whitespace such as " " counts as present.
        return field != null && !field.isEmpty() ;
    }

    private boolean isValidJWTTokenExpiryHours(String expiryHours) {
        try {
            // Input such as " 4" or "4.0" fails to parse and returns false rather than throwing.
            int intValue = Integer.parseInt(expiryHours);
            return intValue >= MIN_EXPIRY_HOURS && intValue <= MAX_EXPIRY_HOURS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getServiceAccountName() {
        return serviceAccountName;
    }

    public void setServiceAccountName(String serviceAccountName) {
        this.serviceAccountName = serviceAccountName;
    }

    public String getServiceAccountPasskey() {
        return serviceAccountPasskey;
    }

    public void setServiceAccountPasskey(String serviceAccountPasskey) {
        this.serviceAccountPasskey = serviceAccountPasskey;
    }

    public String getJenkinsApiToken() {
        return jenkinsApiToken;
    }

    public void setJenkinsApiToken(String jenkinsApiToken) {
        this.jenkinsApiToken = jenkinsApiToken;
    }

    public String getJenkinsBaseUrl() {
        return jenkinsBaseUrl;
    }

    public void setJenkinsBaseUrl(String jenkinsBaseUrl) {
        this.jenkinsBaseUrl = jenkinsBaseUrl;
    }

    public boolean isJenkinsConfigured() {
        // Both the token and the base URL must be non-empty; if either one is missing, this
        // reports not configured.
        return isValidField(jenkinsApiToken) && isValidField(jenkinsBaseUrl);
    }
}
