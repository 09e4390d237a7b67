/*
 * Runs when the Spring application context is prepared and, outside the development profile, pulls
 * three JSON secrets from a SecretManager, parses each with Gson and applies it. Mail and RabbitMQ
 * credentials are pushed into the environment as highest-precedence property sources before the
 * context is refreshed, so beans built afterwards resolve them, while JWT settings go into the
 * shared AwsOtherSecrets instance. Each loader skips its work when its secret parses to null, and
 * flags on the PrirotoUtility singleton record what was configured.
 */
package com.priroto.core.aws;

import com.google.gson.Gson;
import com.priroto.core.aws.dto.AwsRabbitMQSecrets;
import com.priroto.core.constants.InfuserConstants;
import com.priroto.core.secrets.SecretManager;
import com.priroto.core.util.PrirotoUtility;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

public class PropertiesListener implements ApplicationListener<ApplicationPreparedEvent>{
	private Logger log = LogManager.getLogger(PropertiesListener.class);
	
	/**
	 * Secret names looked up in the store; each one feeds exactly one loader below.
	 */
	String emailSecretName = "priroto/email/configuration";
	String otherSecretName = "priroto/others";
	String rabbitMQSecretName = "priroto/prod/rabbitmq";

	/**
	 * Standard Spring Boot mail keys, which the mail auto-configuration reads from the
	 * environment.
	 */
	public final static String PROPERTY_NAME_EMAIL_PASSWORD = "spring.mail.password";
	public final static String PROPERTY_NAME_EMAIL_USER_NAME = "spring.mail.username";
	public final static String PROPERTY_NAME_EMAIL_HOST = "spring.mail.host";
	public final static String PROPERTY_NAME_EMAIL_PORT = "spring.mail.port";
	
	public final static String PROPERTY_NAME_RABBIT_MQ_USER_NAME = "spring.rabbitmq.username";
	public final static String PROPERTY_NAME_RABBIT_MQ_PASSWORD = "spring.rabbitmq.password";

	@Autowired
	private SecretManager secretManager;

	@Override
	public void onApplicationEvent(ApplicationPreparedEvent event) {
		// The development profile skips all three loaders, leaving mail, JWT and RabbitMQ settings
		// as the local configuration defines them.
		boolean isActiveProfileDev = PrirotoUtility.getInstance().isActiveProfileDevelopment(event.getApplicationContext() .getEnvironment());
		if(!isActiveProfileDev) {
			loadEmailConfiguration(event);
			loadOtherConfiguration(event);
			loadRabbitMQConfiguration(event);
		}
		else{
			log.error("PropertiesListener.onApplicationEvent() :: Active Prfile is Development, so email configurations were not available/set. isActiveProfileDev = "+isActiveProfileDev);
		}
	}

	private void loadOtherConfiguration(ApplicationPreparedEvent event) {
		String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, this.otherSecretName);
		Gson gson = new Gson();
		// Gson returns null for a null input, which is how a missing secret reaches the check
		// below.
		AwsOtherSecrets secrets = gson.fromJson(secretsStr, AwsOtherSecrets.class);
		if(secrets == null) {
			log.error("PropertiesListener.loadOtherConfiguration() :: AwsOtherSecrets is NULL.");
			return;
		}
		
		log.warn("PropertiesListener.loadOtherConfiguration() :: AwsOtherSecrets are available.");
		
		// The expiry arrives as a string; a missing or non-numeric value makes parsing throw,
		// ending this listener call before the JWT fields are set and before the RabbitMQ loader
		// runs.
		double expiryHours = Double.parseDouble(secrets.getJwtTokenExpiryHours());
		
		// Zero or negative hours fall back to two, e.g. "0" or "-3" becomes 2.0 while "1.5" stays
		// 1.5.
		if(expiryHours <= 0) {
			expiryHours = 2;
		}
		
		// Gson built a separate object, so its values are copied into the shared instance that
		// other code reads.
		AwsOtherSecrets.getInstance().setJwttokensecret(secrets.getJwttokensecret());
		
		AwsOtherSecrets.getInstance().setJwtTokenExpiryHoursNumber(expiryHours);
		
		// Set only after both JWT values have been stored in the shared instance.
		PrirotoUtility.getInstance().setJWTTokenDynamicEnabled(true);
	}

	private void loadEmailConfiguration(ApplicationPreparedEvent event) {
		String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, this.emailSecretName);
		Gson gson = new Gson();
		AwsEmailSecrets secrets = gson.fromJson(secretsStr, AwsEmailSecrets.class);
		if(secrets == null) {
			log.error("PropertiesListener.loadEmailConfiguration() :: AwsEmailSecrets is NULL.");
			return;
		}
		
		log.warn("PropertiesListener.loadEmailConfiguration() :: AwsEmailSecrets are available. Host = "+secrets.getHost() + " :: Port = " +secrets.getPort());

		ConfigurableEnvironment environment = event.getApplicationContext().getEnvironment();
		Properties props = new Properties();
		props.put(PROPERTY_NAME_EMAIL_PASSWORD, secrets.getPassword());
		props.put(PROPERTY_NAME_EMAIL_HOST, secrets.getHost());
		props.put(PROPERTY_NAME_EMAIL_PORT, secrets.getPort());
		props.put(PROPERTY_NAME_EMAIL_USER_NAME, secrets.getUsername());

		// addFirst puts these keys ahead of every other source, so they override values from
		// application properties.
		environment.getPropertySources().addFirst(new PropertiesPropertySource("aws.secret.manager", props));
		
		
		PrirotoUtility.getInstance().setEmailConfigrued(true);
	}
	
	
	private void loadRabbitMQConfiguration(ApplicationPreparedEvent event) {
		String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, this.rabbitMQSecretName);
		Gson gson = new Gson();
		AwsRabbitMQSecrets secrets = gson.fromJson(secretsStr, AwsRabbitMQSecrets.class);
		if(secrets == null) {
			log.error("PropertiesListener.loadRabbitMQConfiguration() :: RabbitMQSecrets are NULL.");
			return;
		}

		ConfigurableEnvironment environment = event.getApplicationContext().getEnvironment();
		Properties props = new Properties();
		// Only credentials are set here; host and port still come from the other property sources.
		props.put(PROPERTY_NAME_RABBIT_MQ_PASSWORD, secrets.getPassword());
		props.put(PROPERTY_NAME_RABBIT_MQ_USER_NAME, secrets.getUsername());

		// own source name so the mail property source is not replaced
		environment.getPropertySources().addFirst(new PropertiesPropertySource("aws.secret.manager.rabbitmq", props));
		
		
		PrirotoUtility.getInstance().setEmailConfigrued(true);
	}
}
