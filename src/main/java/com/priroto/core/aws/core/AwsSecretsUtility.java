package com.priroto.core.aws.core;

import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AwsSecretsUtility {
  private static Logger log = LogManager.getLogger(AwsSecretsUtility.class);

  /**
   * Reads a secret from AWS Secrets Manager.
   * 
   * @param region
   * @param secretId
   * @return secret, or null if unavailable
   */
  public static String getSecret(String region, String secretId) {
    // Blank or whitespace-only inputs return null before any client is built.
    if (region == null || region.trim().length() == 0 || secretId == null
        || secretId.trim().length() == 0) {
      log.warn("AwsSecretsUtility.getSecret() region/secretName are empty/null.");
      return null;
    }

    // Credentials come from instance metadata, with no background refresh.
    try {
      // Create a Secrets Manager client
      AWSSecretsManager client = AWSSecretsManagerClientBuilder.standard().withRegion(region)
          .withCredentials(new InstanceProfileCredentialsProvider(false)).build();

      GetSecretValueRequest getSecretValueRequest =
          new GetSecretValueRequest().withSecretId(secretId);
      GetSecretValueResult getSecretValueResult = client.getSecretValue(getSecretValueRequest);

      // Depending on whether the secret is a string or binary, one of these fields will be
      // populated.
      if (getSecretValueResult.getSecretString() != null) {
        return getSecretValueResult.getSecretString();
      } else {
        // Binary secrets are decoded with the platform default charset.
        return new String(getSecretValueResult.getSecretBinary().array());
      }
    } catch (Exception e) {
      // Any failure, including a missing secret, becomes null, which callers treat as unavailable.
      log.error("AwsSecretsUtility.getSecret()" + e.getMessage());
      return null;
    }
  }
}
