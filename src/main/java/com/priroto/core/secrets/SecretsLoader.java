/*
 * Copies secrets already held by a SecretsHolder into the Spring environment and into a shared
 * OtherSecrets instance, but only when the SecretManager reports a cloud environment. The
 * constructor triggers the load, which runs the email, other and RabbitMQ steps in that order.
 * Email and RabbitMQ values are added as property sources at the front of the list, so they take
 * precedence over other configuration for the same keys. Failures are logged rather than thrown
 * out of the constructor.
 */
package com.priroto.core.secrets;

import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.dto.EmailSecrets;
import com.priroto.core.secrets.dto.OtherSecrets;
import com.priroto.core.secrets.dto.RabbitMQSecrets;
import com.priroto.core.util.PrirotoUtility;

import java.util.Properties;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

public class SecretsLoader {

	private ILogger log = new ILogger(SecretsLoader.class);
	
	/**
	 * Keys under which Spring Boot reads its mail settings; the spring.rabbitmq keys below play
	 * the same role for the RabbitMQ connection.
	 */
	public static final String PROPERTY_NAME_EMAIL_PASSWORD = "spring.mail.password";

	public static final String PROPERTY_NAME_EMAIL_USER_NAME = "spring.mail.username";
	
	public static final String PROPERTY_NAME_EMAIL_HOST = "spring.mail.host";
	
	public static final String PROPERTY_NAME_EMAIL_PORT = "spring.mail.port";
	
	private static final String PROPERTY_NAME_RABBIT_MQ_HOST = "spring.rabbitmq.host";
	
	private static final String PROPERTY_NAME_RABBIT_MQ_PORT = "spring.rabbitmq.port";
	
	private static final String PROPERTY_NAME_RABBIT_MQ_USER_NAME = "spring.rabbitmq.username";
	
	private static final String PROPERTY_NAME_RABBIT_MQ_PASSWORD = "spring.rabbitmq.password";
	
	
	private SecretManager secretManager;

	private SecretsHolder secretsHolder;
	
	private ConfigurableEnvironment configEnvironment;
	
	public SecretsLoader(SecretManager secretManager, ConfigurableEnvironment configEnvironment, SecretsHolder secretsHolder) {
		this.secretManager = secretManager;
		this.configEnvironment = configEnvironment;
		this.secretsHolder = secretsHolder;
		this.loadSecrets();
	}

	
	private void loadSecrets() {
		try {

			// This exception is caught by the catch at the end of this method, so a null manager
			// ends the load with two error lines rather than failing construction.
			if (secretManager == null) {
				String error = "SecretsLoader.loadSecrets() :: Something is seriously wrong. STOP STOP STOP!! Secrets Manager is NULL..";
				log.errorWithSeparator(error);
				throw new RuntimeException(error);
			}

			log.warnWithSeparator("SecretsLoader.loadSecrets() isCloudEnvironment() = " + this.secretManager.isCloudEnvironment());

			if (this.secretManager.isCloudEnvironment()) {
				
				log.warnWithSeparator("SecretsLoader.loadSecrets() :: This is Cloud Environment/Profile, about to load secrets!!");

				// An exception from one step skips the later ones: a missing OtherSecrets or an
				// unparsable expiry stops the RabbitMQ step, while the RabbitMQ step handles its
				// own errors.
				this.loadEmailConfiguration();

				this.loadOtherConfiguration();
				
				this.loadRabbitMQConfiguration();
			} else {
				log.warnWithSeparator("SecretsLoader.loadSecrets() :: Email's NOT configured, Active Prfile is NOT a Cloud Enviornment/Profile!!");
			}
		} catch (Exception e) {
			log.errorWithSeparator("SecretsLoader.loadSecrets() :: Error loading secrets." + e.getMessage());
		}
	}

	private void loadOtherConfiguration() {

		OtherSecrets secrets = this.secretsHolder.getOtherSecrets();
		
		if (secrets == null) {
			String error = "SecretsLoader.loadOtherConfiguration() :: OtherSecrets are NOT available.";
			log.errorWithSeparator(error);
			throw new RuntimeException(error);
		}

		log.warn("SecretsLoader.loadOtherConfiguration() :: OtherSecrets are available.");

		// The expiry is stored as text in the secret and parsed here. For example, "24" becomes
		// 24.0 and "1.5" becomes 1.5; null or non-numeric text throws and aborts the remaining
		// load.
		double expiryHours = Double.parseDouble(secrets.getJwtTokenExpiryHours());
		
		OtherSecrets.getInstance().setJwttokensecret(secrets.getJwttokensecret());
		OtherSecrets.getInstance().setJwtTokenExpiryHoursNumber(expiryHours);
	}

	private void loadEmailConfiguration() {

		EmailSecrets secrets = this.secretsHolder.getEmailSecrets();
		
		// Missing email secrets are tolerated: the method returns without touching the environment
		// or setting the email-configured flag.
		if (secrets == null) {
			String error = "SecretsLoader.loadEmailConfiguration() :: EmailSecrets are NOT available. Emails won't work!!";
			log.errorWithSeparator(error);
			return;
		}
		
		log.warn("SecretsLoader.loadEmailConfiguration() :: EmailSecrets are available. Host = " + secrets.getHost() + " :: Port = " + secrets.getPort());
		
		// Properties rejects null values, so a secret missing any of these four fields throws
		// here, and the outer catch skips the remaining steps.
		Properties props = new Properties();
		props.put(PROPERTY_NAME_EMAIL_PASSWORD, secrets.getPassword());
		props.put(PROPERTY_NAME_EMAIL_HOST, secrets.getHost());
		props.put(PROPERTY_NAME_EMAIL_PORT, secrets.getPort());
		props.put(PROPERTY_NAME_EMAIL_USER_NAME, secrets.getUsername());
		
		this.configEnvironment.getPropertySources().addFirst(new PropertiesPropertySource("aws.secret.manager", props));
		
		// The flag is set only after the property source is in place.
		PrirotoUtility.getInstance().setEmailConfigrued(true);
	}
	
	private void loadRabbitMQConfiguration() {
	
		try {
		
			RabbitMQSecrets secrets = this.secretsHolder.getRabbitSecrets();
			
			if (secrets != null) {
				
				log.warnWithSeparator("SecretsLoader.loadRabbitMQConfiguration() :: RabbitMQSecrets are available");
				
				String host = secrets.getHost();
				String port = secrets.getPort();
				
				Properties props = new Properties();
				// Credentials are always added. Host and port are added only when both are
				// non-blank; otherwise they come from the environment's other sources.
				props.put(PROPERTY_NAME_RABBIT_MQ_PASSWORD, secrets.getPassword());
				props.put(PROPERTY_NAME_RABBIT_MQ_USER_NAME, secrets.getUsername());
				
				if (host != null && port != null && host.trim().length() > 0 && port.trim().length() > 0) {
					
					log.warnWithSeparator("SecretsLoader.loadRabbitMQConfiguration() :: RabbitMQSecrets Host/Port details also available. host = " + host + " :: port = " + port);
					
					props.put(PROPERTY_NAME_RABBIT_MQ_HOST, secrets.getHost());
					props.put(PROPERTY_NAME_RABBIT_MQ_PORT, secrets.getPort());
				} 
				
				this.configEnvironment.getPropertySources().addFirst(new PropertiesPropertySource("aws.secret.manager", props));
				
			} else {
				log.errorWithSeparator("SecretsLoader.loadRabbitMQConfiguration() :: RabbitMQSecrets are NULL, Its okay if you don't have RabbitMQ installed, otherwise, needs attention!!");
			}
		
		} catch (Exception e) {
			// Errors here are logged and swallowed, so a RabbitMQ problem never reaches the outer
			// catch.
			log.error("SecretsLoader.loadRabbitMQConfiguration() :: Exception while loading RabbitMQ secretsL. " + e.getMessage());
		}
	}
}
