/*
 * When the Spring Boot application is prepared outside the development profile, fetches three JSON
 * secrets from the secret manager for a fixed region, parses each with Gson and applies it. Mail
 * and RabbitMQ credentials are added to the context's environment as highest-precedence property
 * sources, so beans built later read them instead of file-based values. JWT settings go into the
 * shared OtherSecrets singleton. The loaders run in a fixed order (mail, others, RabbitMQ), each
 * sets a flag on the PrirotoUtility singleton, and a missing secret only logs and skips that
 * group.
 */
package com.priroto.core.secrets;

import com.google.gson.Gson;
import com.priroto.core.constants.InfuserConstants;
import com.priroto.core.secrets.dto.EmailSecrets;
import com.priroto.core.secrets.dto.OtherSecrets;
import com.priroto.core.secrets.dto.RabbitMQSecrets;
import com.priroto.core.util.PrirotoUtility;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Listens for ApplicationPreparedEvent, which fires after the context is created but before it is
 * refreshed, so properties added here are visible when beans are built.
 */
public class PropertiesListener implements ApplicationListener<ApplicationPreparedEvent> {

	private Logger log = LogManager.getLogger(PropertiesListener.class);
	String emailSecretName = "priroto/email/configuration";
	String otherSecretName = "priroto/others";
	String rabbitMQSecretName = "priroto/prod/rabbitmq";

	public static final String PROPERTY_NAME_EMAIL_PASSWORD = "spring.mail.password";
	public static final String PROPERTY_NAME_EMAIL_USER_NAME = "spring.mail.username";
	public static final String PROPERTY_NAME_EMAIL_HOST = "spring.mail.host";
	public static final String PROPERTY_NAME_EMAIL_PORT = "spring.mail.port";
	
	public static final String PROPERTY_NAME_RABBIT_MQ_USER_NAME = "spring.rabbitmq.username";
	public static final String PROPERTY_NAME_RABBIT_MQ_PASSWORD = "spring.rabbitmq.password";

	/**
	 * Injected by the container and must be set before the event arrives; loadOtherConfiguration
	 * aborts startup with a RuntimeException if it is null.
	 */
	@Autowired
	private SecretManager secretManager;
	
	@Override
	public void onApplicationEvent(ApplicationPreparedEvent event) {
		// The development profile skips every secret lookup, leaving mail, RabbitMQ and JWT
		// settings to local configuration and all PrirotoUtility flags unchanged.
		boolean isActiveProfileDev = PrirotoUtility.getInstance().isActiveProfileDevelopment(event.getApplicationContext().getEnvironment());
		if( !isActiveProfileDev) {
			loadEmailConfiguration(event);
			loadOtherConfiguration(event);
			loadRabbitMQConfiguration(event);
		} else {
			log.info("=================================================================================================");
			log.warn("PropertiesListener.onApplicationEvent() :: Email's NOT configured, Active Prfile is Development!!");
			log.info("=================================================================================================");
		}
	}

	private void loadOtherConfiguration(ApplicationPreparedEvent event)  {
		if(secretManager == null) {
			log.info("=======================================================================================================================");
			log.error("PropertiesListener.loadOtherConfiguration() :: Something is seriously wrong. STOP STOP STOP!! Secrets Manager is NULL.." );
			log.info("========================================================================================================================");
			throw new RuntimeException("PropertiesListener.loadOtherConfiguration() :: Something is seriously wrong. STOP STOP STOP!! Secrets Manager is NULL..");
		}
		
		// Gson returns null for a null or empty secret string, which the check below turns into a
		// logged skip.
		String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, otherSecretName);
		
		Gson gson = new Gson();
		OtherSecrets secrets = gson.fromJson(secretsStr, OtherSecrets.class);
		
		if(secrets == null) {
			log.error("PropertiesListener.loadOtherConfiguration() :: AwsOtherSecrets is NULL." );
			return;
		} else {
			log.warn("PropertiesListener.loadOtherConfiguration() :: AwsOtherSecrets are available.");
		}
		// The expiry arrives as a string, so a missing or non-numeric value throws here and stops
		// startup. Zero or negative values fall back to two hours: "0" or "-1" becomes 2.0, while
		// "1.5" stays 1.5.
		double expiryHours = Double.parseDouble(secrets.getJwtTokenExpiryHours());
		if(expiryHours <= 0.0d)
			expiryHours = 2.0d;
		
		// The values are copied into the singleton rather than keeping the parsed object, so code
		// reading OtherSecrets.getInstance() sees them.
		OtherSecrets.getInstance().setJwttokensecret(secrets.getJwttokensecret());
		OtherSecrets.getInstance().setJwtTokenExpiryHoursNumber(expiryHours);
		// This flag is set only after both JWT values are stored.
		PrirotoUtility.getInstance().setJWTTokenDynamicEnabled(true);
	
	}
	
	private void loadEmailConfiguration(ApplicationPreparedEvent event) {
		String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, emailSecretName);
		
		Gson gson = new Gson();
		EmailSecrets secrets = gson.fromJson(secretsStr, EmailSecrets.class);
		
		if(secrets == null) {
			log.error("PropertiesListener.loadEmailConfiguration() :: AwsEmailSecrets is NULL." );
			return;
		} else {
			log.warn("PropertiesListener.loadEmailConfiguration() :: AwsEmailSecrets are available. Host = " + secrets.getHost() + " :: Port = " + secrets.getPort());
		}

		ConfigurableEnvironment environment = event.getApplicationContext().getEnvironment();
		// Properties rejects null values, so all four mail fields must be present in the secret or
		// put throws.
		Properties props = new Properties();
		props.put(PROPERTY_NAME_EMAIL_PASSWORD, secrets.getPassword());
		props.put(PROPERTY_NAME_EMAIL_HOST, secrets.getHost());
		props.put(PROPERTY_NAME_EMAIL_PORT, secrets.getPort());
		props.put(PROPERTY_NAME_EMAIL_USER_NAME, secrets.getUsername());

		// addFirst places this source ahead of application properties, so the spring.mail values
		// from the secret take precedence.
		environment.getPropertySources().addFirst(new PropertiesPropertySource("aws.secret.manager", props));
		PrirotoUtility.getInstance().setEmailConfigrued(true);
	}
	
	private void loadRabbitMQConfiguration(ApplicationPreparedEvent event) {
		String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, rabbitMQSecretName);
		
		Gson gson = new Gson();
		RabbitMQSecrets secrets = gson.fromJson(secretsStr, RabbitMQSecrets.class);
		
		if(secrets == null) {
			log.error("PropertiesListener.loadRabbitMQConfiguration() :: RabbitMQSecrets are NULL." );
			return;
		}
		
		ConfigurableEnvironment environment = event.getApplicationContext().getEnvironment();
		Properties props = new Properties();
		// Only the username and password come from the secret, so host and port still resolve from
		// the other property sources.
		props.put(PROPERTY_NAME_RABBIT_MQ_PASSWORD, secrets.getPassword());
		props.put(PROPERTY_NAME_RABBIT_MQ_USER_NAME, secrets.getUsername());

		// Own source name so the mail property source is not replaced
		environment.getPropertySources().addFirst(new PropertiesPropertySource("aws.secret.manager.rabbitmq", props));
		PrirotoUtility.getInstance().setEmailConfigrued(true);
	}
	
	
}
