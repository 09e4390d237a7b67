/*
 * Builds the application's DataSource bean, picking connection details by whether SecretManager
 * reports a cloud environment. In the cloud, a SecretsLoader is created over the Spring
 * environment, then the database secret is fetched by the configured name and region, parsed from
 * JSON into DBSecrets and assembled into a JDBC URL. Otherwise the spring.datasource properties
 * are used and JWT settings are written to the OtherSecrets singleton. A build failure is rethrown
 * as a RuntimeException.
 */
package com.priroto.core.secrets;

import com.google.gson.Gson;
import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.dto.DBSecrets;
import com.priroto.core.secrets.dto.OtherSecrets;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException;

@Configuration
public class AppConfig {
	
	/**
	 * secretNameDB and region are read only in the cloud branch; url, userName and password only
	 * in the non-cloud branch.
	 */
	@Value("${spring.secretsmanager.db.details}")
	String secretNameDB;
	@Value("${spring.aws.secretsmanager.region}")
	String region;
	
	@Value("${spring.datasource.url}")
	String url;    
	@Value("${spring.datasource.username}")    
	String userName;    
	@Value("${spring.datasource.password}")    
	String password;


	private ILogger log = new ILogger(AppConfig.class);

    @Autowired
    private SecretManager secretManager;
    
    @Autowired
    private ConfigurableEnvironment configEnvironment;
    /**
     * Delegates with caller-supplied region and name, unlike getDBSecrets, which uses the injected
     * ones.
     */
    public String getSecretValue(String region, String secretName) {
        return secretManager.getSecret(region, secretName);
    }
    @Bean
    public DataSource dataSource() {
    	log.warnWithSeparator("AppConfig.dataSource() isCloudEnvironment() = {}", secretManager.isCloudEnvironment());
    	DataSourceBuilder<?> dataSourceBuilder = DataSourceBuilder.create();
    	if (secretManager.isCloudEnvironment()) {    		
    		// The instance is not kept, so all of its effect comes from its constructor, which
    		// runs before the database secret is read.
    		new SecretsLoader(secretManager, configEnvironment);
    		DBSecrets secrets = getDBSecrets();
    		if (secrets != null) {
    			dataSourceBuilder
                .url("jdbc:" + secrets.getEngine() + "://" + secrets.getHost() + ":" + secrets.getPort() + "/" + secrets.getDbname())
                .username(secrets.getUsername())
                .password(secrets.getPassword())
                .build();    			
    		} else {
    			log.errorWithSeparator("AppConfig.dataSource() --> It is cloud environment, but secrets are NOT available. Something is NOT right here, needs attention!!");
    		}

    	} else {
    		log.warnWithSeparator("AppConfig.dataSource() Not a cloud environment, falling back to Inmemory DB.");
    		OtherSecrets.getInstance().setJwttokensecret("REPLACE_WITH_JWT_TOKEN_SECRET_REPLACE_WITH_JWT_TOKEN_SECRET_REPLACE_WITH_JWT_TOKEN_SECRET");
    		// Token expiry is set in hours, here 2.0.
    		OtherSecrets.getInstance().setJwtTokenExpiryHoursNumber(2.0);
    		dataSourceBuilder
            .url(url)
            .username(userName)
            .password(password)
            .build();
    	}
    	
    	try {
			// This build produces the returned bean; only DataSourceLookupFailureException is
			// caught and wrapped, other exceptions propagate unchanged.
			return dataSourceBuilder.build();
		} catch (DataSourceLookupFailureException e) {
			log.errorWithSeparator("AppConfig.dataSource() --> Exception while creating DB connection. Something is NOT right here, needs attention!!" + e.getMessage());
			 throw new RuntimeException("Failed to create DataSource", e);
		}       
    }
    

    private  DBSecrets getDBSecrets() {
        String secretsStr = secretManager.getSecret(region, secretNameDB);


        Gson gson = new Gson();
        // Gson maps JSON keys onto DBSecrets fields by name and returns null for null or empty
        // input, which dataSource() checks.
        DBSecrets secrets = gson.fromJson(secretsStr, DBSecrets.class);
        return secrets;
    }
}
