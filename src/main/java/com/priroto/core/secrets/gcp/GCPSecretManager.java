/*
 * Reads secrets from Google Cloud Secret Manager for the project named by the
 * priroto.secretsmanager.gcp.projectdetails property, always asking for the latest version. One
 * SecretManagerServiceClient is created lazily, kept in a field and reused by getSecret and
 * shutdown. Creation is synchronized, so concurrent first calls build only one client. The has*
 * and affix overrides give the abstract base fixed answers: database, message-queue and other
 * secrets are served here, email secrets are not, and both key affixes are reported as null.
 * shutdown runs when the bean is destroyed and closes the shared client.
 */
package com.priroto.core.secrets.gcp;

import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretVersionName;
import com.priroto.core.secrets.AbstractCloudSecretManager;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

public class GCPSecretManager extends AbstractCloudSecretManager {
    private Logger log = LogManager.getLogger(GCPSecretManager.class);
    private static final String CLASS_NAME
            = GCPSecretManager.class.getSimpleName();

    @Value("${priroto.secretsmanager.gcp.projectdetails}")
    private String gcpProjectDetails;

    /**
     * Stays null until the first call to secretManagerServiceClient, and is read and written only
     * inside that synchronized method.
     */
    private SecretManagerServiceClient client;

    /**
     * Fails with IOException when no client can be built. The error is logged and rethrown, so
     * callers never get a half-made client. The first client built is kept and shared.
     */
    @Bean
    public synchronized SecretManagerServiceClient secretManagerServiceClient() throws IOException {
        try {
            if (client == null) {
                // create uses default settings and credentials; when these cannot be obtained it
                // throws IOException, and the field stays null so a later call tries again.
                client = SecretManagerServiceClient.create();
            }
            return client;
        } catch (IOException e) {
            log.error(CLASS_NAME + ".secretManagerServiceClient()-> Failed to create SecretManagerServiceClient, looks like this is NOT GCP environment?" + e.getMessage());
            throw e;
        }
    }


    @Override
    public boolean isCloudEnvironment() {
        return true;
    }

    @Override
    public String getSecretKeyPrefix() {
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
        return false;
    }

    @Override
    public String getSecret(final String region, final String secretName) throws IOException {
        try {
            SecretManagerServiceClient secretManagerServiceClient = secretManagerServiceClient();
            if ( secretManagerServiceClient == null ) {
                log.error(CLASS_NAME + ".getSecret()-> SecretManagerServiceClient is NULL, looks like this is NOT GCP environment?");
                throw new RuntimeException(CLASS_NAME + ".getSecret() --> Secret Manager Service Client is NULL");
            }
            // The name combines the project from properties, the requested secret and the alias
            // "latest", so a newly added version is picked up on the next call. The region
            // argument plays no part in the lookup.
            SecretVersionName secretVersionName = SecretVersionName.of(gcpProjectDetails, secretName, "latest");
            AccessSecretVersionResponse response = secretManagerServiceClient.accessSecretVersion(secretVersionName);
            log.debug(CLASS_NAME + ".getSecret() :: FOUND!! secretName = " + secretName + " :: secretVersionName = " + secretVersionName);
            // The payload bytes are decoded as UTF-8 text, and only the secret's name is logged,
            // never its value.
            return response.getPayload().getData().toStringUtf8();
        } catch (IOException e) {
            log.error(CLASS_NAME + ".getSecret()" + e.getMessage() + " :: secretName = " + secretName);
            // Only IOException from building the client is caught, logged with the secret name and
            // rethrown; failures from accessSecretVersion propagate unlogged.
            throw e;
        }
    }


    @PreDestroy
    public void shutdown() {
        try {
            // Going through the factory creates a client here if none existed yet, just so it can
            // be shut down. If that creation fails, the IOException is only logged.
            SecretManagerServiceClient client = secretManagerServiceClient();
            client.shutdown();
            try {
                // Waits at most 5 seconds for calls still in flight; an interruption is logged and
                // shutdown then returns.
                client.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error(CLASS_NAME + ".shutdown() InterruptedException : " + e.getMessage());
            }
        } catch (IOException e) {
            log.error(CLASS_NAME + ".shutdown() IOException : " + e.getMessage());
        }
    }

}
