/*
 * Implements the secret-manager contract for a non-cloud setup, where every secret lookup, prefix
 * and postfix returns null and every "has" check returns false, so callers see no secrets. The
 * only real work is dataSource, which builds a JDBC data source straight from the supplied
 * DBSecrets by joining the URL and database name. It fails with a RuntimeException when those
 * secrets are absent or not valid for non-cloud use.
 */
package com.priroto.core.secrets.local;

import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.ISecretManager;
import com.priroto.core.secrets.dto.DBSecrets;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException;

/**
 * @apiNote DefaultSecretManager --> used when this is not a cloud environment; provides no secrets and builds a local DB data source
 */
public class DefaultSecretManager implements ISecretManager {

    private ILogger log = new ILogger(DefaultSecretManager.class);
    private static final String CLASS_NAME = DefaultSecretManager.class.getSimpleName();

    @Override
    public String getSecret(String region, String secretName) {
        return null;
    }

    @Override
    public boolean isCloudEnvironment() {
        return false;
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
        return false;
    }

    @Override
    public boolean hasRabbitMQSecrets() {
        return false;
    }

    @Override
    public boolean hasOtherSecrets() {
        return false;
    }

    @Override
    public boolean hasEmailSecrets() {
        return false;
    }

    @Override
    public DataSource dataSource(DBSecrets dbSecret) {
        // The builder is only filled in inside the guarded branch below, so a build is never
        // reached without a URL and credentials.
        DataSourceBuilder<?> dataSourceBuilder = DataSourceBuilder.create();
        log.debugWithSeparator(CLASS_NAME + ".dataSource() NOT a cloud environment, falling back to Inmemory DB.");
        // A null DBSecrets and one that fails isValidNonCloud both end in the same logged
        // RuntimeException instead of a partly configured source.
        if (dbSecret != null && dbSecret.isValidNonCloud()) {
            dataSourceBuilder
                    .url(dbSecret.getUrl()+dbSecret.getDbname()) // please ensure the url is: jdbc:mysql://localhost:3306/ instead of jdbc:mysql://localhost:3306
                    .username(dbSecret.getUsername())
                    .password(dbSecret.getPassword())
                    .build();
        } else {
            String error = CLASS_NAME + ".dataSource() --> NOT a cloud environment, but secrets are NOT available. Something is NOT right here, needs attention!!";
            log.errorWithSeparator(error);
            throw new RuntimeException(error);
        }
        try {
            // A DataSourceLookupFailureException is logged and rethrown as a RuntimeException that
            // keeps it as the cause.
            return dataSourceBuilder.build();
        } catch (DataSourceLookupFailureException e) {
            log.errorWithSeparator(CLASS_NAME + ".dataSource() --> Exception while creating DB connection. Something is NOT right here, needs attention!!" + e.getMessage());
            throw new RuntimeException("Failed to create DataSource", e);
        }
    }
}
