/*
 * Fetches secret values from AWS Secrets Manager and reports capability flags for the
 * secret-manager framework it extends. Every flag and isCloudEnvironment return true, while the
 * key prefix and postfix are null; the stage and dev subclasses override these. getSecret checks
 * its arguments, builds a short-lived client for the given region using the default AWS credential
 * chain, and returns the secret's string or binary payload.
 */
package com.priroto.core.secrets.aws;

import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.AbstractCloudSecretManager;

import java.io.IOException;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.SecretsManagerException;

public class AWSSecretManager extends AbstractCloudSecretManager {
	
	private ILogger log = new ILogger(AWSSecretManager.class);
	private static final String CLASS_NAME = AWSSecretManager.class.getSimpleName();

	@Override
	public boolean isCloudEnvironment() {
		return true;
	}

	@Override
	public String getSecretKeyPrefix() {
		// Returns null rather than a prefix; StageAWSSecretManager and DevAWSSecretManager
		// override this with their own values.
		return null;
	}
	
	@Override
	public String getSecretKeyPostfix() {
	    return null;
	}
	
	@Override
	public boolean hasDBSecrets() {
		return true;
	}

	@Override
	public boolean hasRabbitMQSecrets() {
		return true;
	}
	
	@Override
	public boolean hasOtherSecrets() {
		return true;
	}

	@Override
	public boolean hasEmailSecrets() {
		return true;
	}

	@Override
	public String getSecret(String region, String secretName) throws IOException {
	    // Validate input parameters
	    if (region == null || region.trim().isEmpty() || 
	        secretName == null || secretName.trim().isEmpty()) {
	        // Null or blank arguments are logged and answered with null instead of an exception,
	        // so callers must check the result.
	        log.errorWithSeparator(CLASS_NAME + ".getSecret() region/secretName are empty/null. region = " 
	            + region + " :: secretName = " + secretName);
	        return null;
	    }
	    
	    // Use try-with-resources to ensure client is always closed
	    try (SecretsManagerClient client = SecretsManagerClient.builder()
	            .region(Region.of(region))
	            .credentialsProvider(DefaultCredentialsProvider.create())
	            .build()) {
	        
	        GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder()
	            .secretId(secretName)
	            .build();
	        
	        GetSecretValueResponse getSecretValueResponse = client.getSecretValue(getSecretValueRequest);
	        
	        // Return secret string or binary based on what's available
	        if (getSecretValueResponse.secretString() != null) {
	            // A secret carries either a string or a binary value; the binary branch decodes
	            // its bytes with the platform default charset.
	            return getSecretValueResponse.secretString();
	        } else {
	            // Handle binary secrets
	            return new String(getSecretValueResponse.secretBinary().asByteArray());
	        }
	        
	    } catch (SecretsManagerException e) {
	        log.error(CLASS_NAME + ".getSecret() - AWS Secrets Manager exception: " 
	            + e.awsErrorDetails().errorMessage());
	        // Service errors are rethrown unchanged so callers keep the AWS error details.
	        throw e;
	    } catch (Exception e) {
	        log.error(CLASS_NAME + ".getSecret() - Unexpected error: " + e.getMessage());
	        // Any other failure, including region or client-building errors, is wrapped in an
	        // unchecked exception.
	        throw new RuntimeException("Error fetching secret", e);
	    }
	}
}
