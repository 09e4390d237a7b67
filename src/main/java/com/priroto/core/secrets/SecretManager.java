package com.priroto.core.secrets;

import java.io.IOException;

/**
 * 
 * Interface for managing secrets.
 * 
 * It provides methods to retrieve secrets, check the availability of
 * specific secrets and determine the environment type.
 * 
 */
public interface SecretManager {

    /**
     * Retrieves a secret from the cloud or local resources.
     * 
     * @param cloudSecretName the name of the secret in the cloud secret management service
     * @param localSecretFilePath the file path for the local secret JSON file
     * @return the value of the secret
     * @throws IOException if an I/O error occurs while reading the secret
     */
    String getSecret(String cloudSecretName, String localSecretFilePath) throws IOException;

    /**
     * Determines if the application is running in a cloud environment.
     * 
     * @return true if the application is running in a cloud environment; false otherwise
     */
    boolean isCloudEnvironment();

    /**
     * Checks if the database-related secrets are present.
     * 
     * @return true if the database secrets are present; false otherwise
     */
    boolean hasDBSecrets();

    /**
     * Checks if the RabbitMQ-related secrets are present.
     * 
     * @return true if the RabbitMQ secrets are present; false otherwise
     */
    boolean hasRabbitMQSecrets();

    /**
     * Checks if the other secrets are present.
     * 
     * @return true if the other secrets are present; false otherwise
     */
    boolean hasOtherSecrets();

    /**
     * Checks if the email-related secrets are present.
     * 
     * @return true if the email secrets are present; false otherwise
     */
    boolean hasEmailSecrets();
}
