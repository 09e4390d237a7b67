package com.priroto.core.secrets.util;

import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretVersionName;
import com.priroto.core.aws.core.AwsSecretsUtility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecretsUtility {
  private static Logger log = LogManager.getLogger(SecretsUtility.class);

  /**
   * 1. Call AWS Secrets to get the secret. 2. If null then use GCP Secrets.
   * 
   * @param region
   * @param secretId
   * @return secret
   */
  public static String getSecret(String region, String secretId,
      SecretManagerServiceClient secretManagerServiceClient) {
    // Repeats the AWS check so the GCP fallback never receives a blank id.
    if (region == null || region.trim().length() == 0 || secretId == null
        || secretId.trim().length() == 0) {
      log.warn("SecretsUtility.getSecret() region/secretName are empty/null.");
      return null;
    }

    try {
      // get secret from AWS
      String secret = AwsSecretsUtility.getSecret(region, secretId);
      // Null covers both an absent AWS secret and any AWS error, so either case falls back to GCP
      // with the same secretId.
      if (secret == null) {
        log.warn("SecretsUtility.getSecret() Aws secret NOT available.");
        // get secret from GCP
        secret = getGCPSecret(region, secretId, secretManagerServiceClient);
        if (secret == null) {
          log.warn("SecretsUtility.getSecret() GCP secret also NOT available.");
        }
      }
      return secret;
    } catch (Exception e) {
      // Failures from the GCP path, such as an unparsable name or a failed access call, end up
      // here and return null.
      log.error("SecretsUtility.getSecret()" + e.getMessage());
      return null;
    }
  }

  /**
   * Reads a secret version from GCP Secret Manager; secretId is the full secret version name.
   */
  private static String getGCPSecret(String region, String secretId,
      SecretManagerServiceClient secretManagerServiceClient) {

    // secretId must be a full version name such as projects/p/secrets/s/versions/1, or parsing
    // throws. Region is not used for GCP.
    SecretVersionName secretVersionName = SecretVersionName.parse(secretId);

    // Access the secret version
    AccessSecretVersionResponse secretVersionResponse =
        secretManagerServiceClient.accessSecretVersion(secretVersionName);

    // The GCP payload is always decoded as UTF-8.
    return secretVersionResponse.getPayload().getData().toStringUtf8();
  }
}
