package com.priroto.core.config.secrets;

import com.priroto.core.secrets.ISecretManager;
import com.priroto.core.secrets.SecretsService;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Application-level Spring configuration class.
 *
 * <p>
 * This configuration provides a factory method for creating the application's
 * {@link DataSource} bean using credentials and configuration data retrieved
 * from the {@link ISecretManager} and {@link SecretsService}.
 * </p>
 *
 * <p>
 * It allows the rest of the Spring context to access a fully configured
 * datasource without hardcoding database credentials.
 * </p>
 *
 */
@Configuration
public class AppConfig {

    private ISecretManager secretManager;

    private SecretsService secretsHolder;

    public AppConfig(ISecretManager secretManager, SecretsService secretsHolder) {
        this.secretManager = secretManager;
        this.secretsHolder = secretsHolder;
    }

    /**
     * Provides the {@link DataSource} bean used throughout the application.
     *
     * <p>
     * This bean retrieves the database secrets via {@link SecretsService} and
     * delegates datasource creation to the {@link ISecretManager}.
     * </p>
     *
     * @return a fully initialized {@link DataSource} instance.
     */
    @Bean
    public DataSource dataSource() {
        // Runs once, when the singleton bean is created, so secrets are read at that point and not
        // re-read later. An exception from either call fails creation of this bean, and with it
        // every bean that needs the DataSource.
        return secretManager.dataSource(secretsHolder.getDBSecrets());
    }
}
