/*
 * Configures the stage environment on top of AWS secret fetching: "stage" serves as both key
 * prefix and postfix, and RabbitMQ secrets are reported absent. Pool sizing and timeouts come from
 * spring.datasource.hikari properties with defaults. These values reach the fields only through
 * @Value injection. dataSource accepts only DBSecrets that pass isValidNonCloud and builds a
 * HikariCP pool from them; it throws a RuntimeException otherwise.
 */
package com.priroto.core.secrets.aws;

import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.dto.DBSecrets;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException;

public class StageAWSSecretManager extends AWSSecretManager {

	/**
	 * logger : To log the application logs. 
	 */
	private final Logger logger = LogManager.getLogger(StageAWSSecretManager.class.getSimpleName());
	
	private ILogger log = new ILogger(StageAWSSecretManager.class);
	private static final String CLASS_NAME = StageAWSSecretManager.class.getSimpleName();


	// HikariCP Configuration
	@Value("${spring.datasource.hikari.maximumPoolSize:25}")
	private int maximumPoolSize;

	/**
	 * Without properties, the pool holds at most 25 connections and keeps 10 idle. If Spring does
	 * not manage this instance, these fields stay 0.
	 */
	@Value("${spring.datasource.hikari.minimumIdle:10}")
	private int minimumIdle;

	/**
	 * Values are milliseconds: 60000 lets a caller wait up to a minute for a free connection.
	 */
	@Value("${spring.datasource.hikari.connectionTimeout:60000}")
	private long connectionTimeout;

	/**
	 * Idle connections above minimumIdle close after 300000 ms (5 minutes); every connection is
	 * retired after 1200000 ms (20 minutes).
	 */
	@Value("${spring.datasource.hikari.idleTimeout:300000}")
	private long idleTimeout;

	@Value("${spring.datasource.hikari.maxLifetime:1200000}")
	private long maxLifetime;

	/**
	 * A connection held longer than 30000 ms is logged as a possible leak.
	 */
	@Value("${spring.datasource.hikari.leakDetectionThreshold:30000}")
	private long leakDetectionThreshold;

	@Value("${spring.datasource.hikari.connectionTestQuery:SELECT 1}")
	private String connectionTestQuery;

	@Value("${spring.datasource.hikari.validationTimeout:10000}")
	private long validationTimeout;
    @Override
    public boolean isCloudEnvironment() {
        return true;
    }

    @Override
    public String getSecretKeyPrefix() {
        return "stage";
    }

    @Override
    public String getSecretKeyPostfix() {
        return "stage";
    }

    @Override
    public boolean hasDBSecrets() {
        return true;
    }

    @Override
    public boolean hasRabbitMQSecrets() {
        return false;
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
	public DataSource dataSource(DBSecrets dbSecret) {
		
		log.debugWithSeparator(CLASS_NAME + ".dataSource() NOT a cloud environment, falling back to Inmemory DB.");
		
		// A null secret or one failing isValidNonCloud goes to the else branch and throws.
		if (dbSecret != null && dbSecret.isValidNonCloud()) {
			try {
				// The database name is appended straight to the URL, so the URL must end with its
				// separator, e.g. a URL ending in "/" plus "orders".
				HikariDataSource dataSource = DataSourceBuilder.create()
						.type(HikariDataSource.class)
						.url(dbSecret.getUrl() + dbSecret.getDbname())
						.username(dbSecret.getUsername())
						.password(dbSecret.getPassword())
						.build();

				// Pool sizing
				dataSource.setMaximumPoolSize(maximumPoolSize);
				dataSource.setMinimumIdle(minimumIdle);

				// Timeouts
				dataSource.setConnectionTimeout(connectionTimeout);
				dataSource.setIdleTimeout(idleTimeout);
				dataSource.setMaxLifetime(maxLifetime);
				dataSource.setLeakDetectionThreshold(leakDetectionThreshold);
				dataSource.setConnectionTestQuery(connectionTestQuery);
				dataSource.setValidationTimeout(validationTimeout);

				// Driver connection properties
				dataSource.addDataSourceProperty("socketTimeout", "60000");
				dataSource.addDataSourceProperty("loginTimeout", "30000");
				dataSource.addDataSourceProperty("tcpKeepAlive", "true");
				dataSource.addDataSourceProperty("cancelSignalTimeout", "30000");
				dataSource.addDataSourceProperty("connectTimeout", "10000");

				dataSource.setRegisterMbeans(true);

				// Runs once on each new connection before it joins the pool.
				dataSource.setConnectionInitSql("SELECT 1");

				logger.info("HikariCP configured with maxPoolSize={}, minIdle={}, leakDetectionThreshold={}ms",
						maximumPoolSize, minimumIdle, leakDetectionThreshold);

				return dataSource;
			} catch (DataSourceLookupFailureException e) {
				log.errorWithSeparator(
						CLASS_NAME + ".dataSource() --> Exception while creating DB connection. Something is NOT right here, needs attention!!" + e.getMessage());
				throw new RuntimeException("Failed to create DataSource", e);
			}
		} else {
			// Throwing here means a caller never receives a null DataSource.
			String error = CLASS_NAME + ".dataSource() --> NOT a cloud environment, but secrets are NOT available. Something is NOT right here, needs attention!!";
			log.errorWithSeparator(error);
			throw new RuntimeException(error);
		}
	}
}
