/*
 * Fetches four named secrets from a SecretManager for one region at construction, parses each JSON
 * string with Gson into its DTO type and keeps the results for the getters. The constructor runs
 * the whole load, so each getter returns a fixed result afterwards. A secret that could not be
 * read stays null rather than failing construction. One summary log line records whether all four
 * arrived.
 */
package com.priroto.core.secrets;

import com.google.gson.Gson;
import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.dto.DBSecrets;
import com.priroto.core.secrets.dto.EmailSecrets;
import com.priroto.core.secrets.dto.ISecrets;
import com.priroto.core.secrets.dto.OtherSecrets;
import com.priroto.core.secrets.dto.RabbitMQSecrets;

import java.io.IOException;

public class SecretsHolder {
	
	private ILogger log = new ILogger(SecretsHolder.class);
	
	private static final String CLASS_NAME = "SecretsHolder";
	
	private static final String secretNameDB = "priroto-prod-db-postgre";
	
	private static final String RABBIT_MQ_SECRET_NAME = "priroto-prod-rabbitmq";
	
	private static final String emailSecretName = "priroto-email-configuration";
	
	private static final String otherSecretName = "priroto-others";
	
	/**
	 * Region passed to every getSecret call; the constructor assigns it before loading because the
	 * helper reads it.
	 */
	private String region;
	
	private Gson gson = new Gson();
	
	private OtherSecrets otherSecrets;
	
	private EmailSecrets emailSecrets;
	
	private RabbitMQSecrets rabbitSecrets;
	
	private DBSecrets dbSecrets;
	
	public SecretsHolder(String region, SecretManager secretManager) {
		this.region = region;
		this.loadSecrets(secretManager);
	}

	private void loadSecrets(SecretManager secretManager) {
		// Each result is cast back to the Class that was passed in, since the helper returns the
		// common ISecrets type.
		this.dbSecrets = (DBSecrets)this.loadSecrets(secretManager, secretNameDB, DBSecrets.class);
		this.rabbitSecrets = (RabbitMQSecrets)this.loadSecrets(secretManager, RABBIT_MQ_SECRET_NAME, RabbitMQSecrets.class);
		this.otherSecrets = (OtherSecrets)this.loadSecrets(secretManager, otherSecretName, OtherSecrets.class);
		this.emailSecrets = (EmailSecrets)this.loadSecrets(secretManager, emailSecretName, EmailSecrets.class);
		
		String msg = CLASS_NAME + ".loadSecrets() dbSecrets = " + dbSecrets + " :: rabbitSecrets = " + rabbitSecrets + " :: " + 
				"otherSecrets = " + otherSecrets + " :: emailSecrets = " + emailSecrets;
		// The summary is logged at debug level only when all four loaded; any null turns it into
		// an error line.
		if(dbSecrets != null && rabbitSecrets != null && otherSecrets != null && emailSecrets != null) {
			log.debugWithSeparator(msg);
		} else {
			log.errorWithSeparator(msg);
		}
	}
	
	/**
	 * Returns null for a null or blank name, or when getSecret throws IOException. A JSON parse
	 * failure from Gson is not caught here and leaves the constructor as an exception.
	 */
	private ISecrets loadSecrets(SecretManager secretManager, String secretName, Class className) {
		String msg = CLASS_NAME + ".loadSecrets() --> It is cloud environment, secretManager = " + secretManager + " :: " + 
				"secretName = " + secretName + " :: className = " + className;
		log.debugWithSeparator(msg);
		ISecrets secrets = null;
		if(secretName != null && secretName.trim().length() >= 1) {
			try {
				String secretsStr = secretManager.getSecret(this.region, secretName);
				// Gson maps the JSON fields onto the given class; a null secret string yields null
				// here.
				secrets = (ISecrets) gson.fromJson(secretsStr, className);
			} catch (IOException e) {
				// Reported like any other missing secret.
				log.errorWithSeparator(CLASS_NAME + ".loadSecrets() --> " + e.getMessage() + " :: secretName = " + secretName);
			}
		} else {
			String error = CLASS_NAME + ".loadSecrets() --> It is cloud environment, but Secret Name is empty/null. " + 
					"Something is NOT right here, needs attention!! secretName = " + secretName;
			log.errorWithSeparator(error);
		}
		return secrets;
	}
	
	public String getRegion() {
		return this.region;
	}
	
	public OtherSecrets getOtherSecrets() {
		return this.otherSecrets;
	}
	
	public EmailSecrets getEmailSecrets() {
		return this.emailSecrets;
	}
	
	public RabbitMQSecrets getRabbitSecrets() {
		return this.rabbitSecrets;
	}
	
	public DBSecrets getDBSecrets() {
		return this.dbSecrets;
	}
}
