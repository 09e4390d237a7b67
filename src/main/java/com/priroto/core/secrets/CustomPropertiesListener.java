/*
 * Before the application context refreshes, reads JSON secrets for mail, JWT and RabbitMQ settings
 * from the secret manager, unless the development profile is active. Mail and RabbitMQ values go
 * into the injected environment as highest-precedence property sources, so they win over values
 * from configuration files. JWT values go onto the OtherSecrets singleton, and flags are set on
 * the PrirotoUtility singleton. The loads run in a fixed order (email, other, RabbitMQ).
 * Exceptions from the first two stop startup, while RabbitMQ failures are only logged.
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
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

public class CustomPropertiesListener implements ApplicationListener<ApplicationPreparedEvent>{
	
	private Logger log = LogManager.getLogger(CustomPropertiesListener.class);
	
	/**
	 * Secret names are passed to getSecret together with the active region constant; the RabbitMQ
	 * secret name is kept separately as a constant.
	 */
	String emailSecretName = "priroto/email/configuration";
	String otherSecretName = "priroto/others";
	public static final String PROPERTY_NAME_EMAIL_PASSWORD = "spring.mail.password";
	public static final String PROPERTY_NAME_EMAIL_USER_NAME = "spring.mail.username";
	public static final String PROPERTY_NAME_EMAIL_HOST = "spring.mail.host";
	public static final String PROPERTY_NAME_EMAIL_PORT = "spring.mail.port";
	
	private static final String RABBIT_MQ_SECRET_NAME = "priroto-prod-rabbitmq";
	private static final String PROPERTY_NAME_RABBIT_MQ_HOST = "spring.rabbitmq.host";
	private static final String PROPERTY_NAME_RABBIT_MQ_PORT = "spring.rabbitmq.port";
	private static final String PROPERTY_NAME_RABBIT_MQ_USER_NAME = "spring.rabbitmq.username";
	private static final String PROPERTY_NAME_RABBIT_MQ_PASSWORD = "spring.rabbitmq.password";
	
	private final SecretManager secretManager;
    private final ConfigurableEnvironment environment;

    public CustomPropertiesListener(SecretManager secretManager, ConfigurableEnvironment environment) {
        this.secretManager = secretManager;
        this.environment = environment;
    }

	@Override
	public void onApplicationEvent(ApplicationPreparedEvent event) {
		boolean isActiveProfileDev = PrirotoUtility.getInstance()
																		.isActiveProfileDevelopment(event.
																												getApplicationContext().getEnvironment());
		// Nothing here catches exceptions, so a failure in the email or other loader skips every
		// loader after it and propagates out of the listener.
		if(!isActiveProfileDev) {
			loadEmailConfiguration(event);
			loadOtherConfiguration(event);
			loadRabbitMQConfiguration(event);
		}else {
			log.info("=================================================================================================");
			log.warn("PropertiesListener.onApplicationEvent() :: Email's NOT configured, Active Prfile is Development!!");
			log.info("=================================================================================================");
		}
	}
	
	private void loadOtherConfiguration(ApplicationPreparedEvent event) {
		// Throwing here aborts startup instead of continuing with unset JWT values.
		if(secretManager == null) {
			log.info("=======================================================================================================================");
			log.error("PropertiesListener.loadOtherConfiguration() :: Something is seriously wrong. STOP STOP STOP!! Secrets Manager is NULL..");
			log.info("========================================================================================================================");
			throw new RuntimeException("PropertiesListener.loadOtherConfiguration() :: Something is seriously wrong. STOP STOP STOP!! Secrets Manager is NULL..");
		}
		String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, otherSecretName); 
		Gson gson = new Gson();
		// Gson returns null for a null or empty string, which the check below turns into a logged
		// early return; malformed JSON throws instead.
		OtherSecrets secrets = gson.fromJson(secretsStr, OtherSecrets.class);
		if( secrets == null ) {
			log.error("PropertiesListener.loadOtherConfiguration() :: AwsOtherSecrets is NULL." );
			return;
		}
		log.warn("PropertiesListener.loadOtherConfiguration() :: AwsOtherSecrets are available." );
		
		// A missing value makes parseDouble throw NullPointerException, and non-numeric text
		// throws NumberFormatException. Zero or negative values fall back to 2, so "-1" becomes
		// 2.0 while "1.5" stays 1.5.
		double expiryHours = Double.parseDouble(secrets.getJwtTokenExpiryHours());
		if(expiryHours <= 0) {
			expiryHours = 2; //Always 2 as default
		}
		
		// Values are copied onto the shared singleton rather than kept on the parsed instance, so
		// code reading OtherSecrets.getInstance() sees them.
		OtherSecrets.getInstance().setJwttokensecret(secrets.getJwttokensecret());
		OtherSecrets.getInstance().setJwtTokenExpiryHoursNumber(expiryHours);
		// Set only after both JWT values are stored.
		PrirotoUtility.getInstance().setJWTTokenDynamicEnabled(true);
	}

	private void loadEmailConfiguration(ApplicationPreparedEvent event) {
		String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, emailSecretName); 
		Gson gson = new Gson();
		EmailSecrets secrets = gson.fromJson(secretsStr, EmailSecrets.class);
		if( secrets == null ) {
			log.error("PropertiesListener.loadEmailConfiguration() :: AwsEmailSecrets is NULL." );
			return;
		}
		log.warn("PropertiesListener.loadEmailConfiguration() :: AwsEmailSecrets are available. Host = "+secrets.getHost()+" :: Port = "+secrets.getPort() );
		// Properties is a Hashtable, so any null field in the secret makes put throw
		// NullPointerException before the source is added.
		Properties props = new Properties();
		props.put(PROPERTY_NAME_EMAIL_PASSWORD, secrets.getPassword());
		props.put(PROPERTY_NAME_EMAIL_HOST, secrets.getHost());
		props.put(PROPERTY_NAME_EMAIL_PORT, secrets.getPort());
		props.put(PROPERTY_NAME_EMAIL_USER_NAME, secrets.getUsername());
		// addFirst gives this source the highest precedence, so spring.mail.* here overrides every
		// other source.
		environment.getPropertySources().addFirst(new PropertiesPropertySource("aws.secret.manager", props));
		// The flag is set only once the mail source is in place, so it is never true when the
		// secret was null.
		PrirotoUtility.getInstance().setEmailConfigrued(true);
	}
	
	/**
	 * Unlike the other loaders, this one swallows every exception, so a missing or bad RabbitMQ
	 * secret leaves any lower-precedence spring.rabbitmq.* values in effect.
	 */
	private void loadRabbitMQConfiguration(ApplicationPreparedEvent event) {
			// Failures are logged and ignored, leaving the local defaults in place
			try {
				String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, RABBIT_MQ_SECRET_NAME); 
				Gson gson = new Gson();
				RabbitMQSecrets secrets = gson.fromJson(secretsStr, RabbitMQSecrets.class);
				if( secrets != null ) {
					log.info("==================================================================================");
					log.warn("LazyConnectionFactory.loadRabbitMQConfiguration() :: RabbitMQSecrets are available");
					log.info("==================================================================================");
					
					String host = secrets.getHost();
					String port = secrets.getPort();
					
					// Credentials are always added when the secret parses. A null username or
					// password throws NullPointerException here, which the catch below absorbs.
					Properties props = new Properties();
					props.put(PROPERTY_NAME_RABBIT_MQ_PASSWORD, secrets.getPassword());
					props.put(PROPERTY_NAME_RABBIT_MQ_USER_NAME, secrets.getUsername());
					
					// Host and port are added only when both are non-blank. A host of "  " with
					// port "5672" adds neither, so both keep their lower-precedence values.
					if ( host != null && port != null && 
								host.trim().length() > 0 && port.trim().length() > 0 ) {
						log.info("======================================================================================================================================");
						log.warn("LazyConnectionFactory.loadRabbitMQConfiguration() :: RabbitMQSecrets Host/Port details also available. host = "+host+" :: port = "+port);
						log.info("======================================================================================================================================");
						props.put(PROPERTY_NAME_RABBIT_MQ_HOST, secrets.getHost());
						props.put(PROPERTY_NAME_RABBIT_MQ_PORT, secrets.getPort());
					}
					// own source name so the mail property source is not replaced
					environment.getPropertySources().addFirst(new PropertiesPropertySource("aws.secret.manager.rabbitmq", props));
				} else {
					log.info("=========================================================================================================");
					log.warn("LazyConnectionFactory.loadRabbitMQConfiguration() :: RabbitMQSecrets are NULL, defaulting to Local/Laptop");
					log.info("=========================================================================================================");
				}
			}catch (Exception e) {
				// Only the message is logged, without the stack trace, and startup continues.
				log.error("LazyConnectionFactory.loadRabbitMQConfiguration() :: Exception while loading RabbitMQ secretsL. "+ e.getMessage());
			}
	}
	
}
