/*
 * Builds a JDBC DataSource from database secrets for the cloud secret managers that extend this
 * class. The secrets must pass isValidCloud. Otherwise a RuntimeException stops the call before
 * any URL is built.
 */
package com.priroto.core.secrets;

import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.dto.DBSecrets;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException;

public abstract class AbstractCloudSecretManager implements ISecretManager {
    private ILogger log = new ILogger(AbstractCloudSecretManager.class);
    private static final String CLASS_NAME = AbstractCloudSecretManager.class.getSimpleName();

    @Override
    public DataSource dataSource(DBSecrets dbSecret) {
        DataSourceBuilder<?> dataSourceBuilder = DataSourceBuilder.create();
        log.debugWithSeparator(CLASS_NAME + ".dataSource() It's cloud environment!");
        // A null argument and an invalid one fail the same way, after the error is logged.
        if (dbSecret == null || !dbSecret.isValidCloud()) {
            String error = CLASS_NAME + ".dataSource() --> It is cloud environment, but secrets are NOT available. Something is NOT right here, needs attention!!";
            log.errorWithSeparator(error);
            throw new RuntimeException(error);
        }
        dataSourceBuilder
                .url("jdbc:" + dbSecret.getEngine() + "://" + dbSecret.getHost() + ":" + dbSecret.getPort() + "/" + dbSecret.getDbname())
                .username(dbSecret.getUsername())
                .password(dbSecret.getPassword())
                .build();
        try {
            return dataSourceBuilder.build();
        } catch (DataSourceLookupFailureException e) {
            // Only DataSourceLookupFailureException is wrapped here. Any other exception from
            // build passes through unchanged.
            log.errorWithSeparator(CLASS_NAME + ".dataSource() --> Exception while creating DB connection. Something is NOT right here, needs attention!!" + e.getMessage());
            throw new RuntimeException("Failed to create DataSource", e);
        }
    }
}
