package com.priroto.core.secrets;

import com.priroto.core.secrets.dto.DBSecrets;

import java.io.IOException;

import javax.sql.DataSource;

public interface ISecretManager {
	public static final String PROD_SECRET_KEY_PREFIX 				= "prod";
	public static final String DEV_SECRET_KEY_PREFIX 					= "dev";
	public static final String STAGE_SECRET_KEY_PREFIX_OR_POSTFIX 	= "stage";
	
	public static final String EMAIL_SECRET_NAME 				= "priroto-email-configuration";
	public static final String LEGACY_SECRET_NAME_DB  			= "priroto-prod-db-postgre";
 public static final String SECRET_NAME_DB 						= "priroto-db-postgre";

	
	/**
	 * A null or empty prefix selects the legacy name. Otherwise the prefix goes in front with a
	 * dash, so "stage" gives "stage-priroto-db-postgre".
	 */
	public static String getDBSecretKey(String prefix) {
		if (prefix == null || prefix.isEmpty()) {
			// without a prefix the legacy secret name is used
			return LEGACY_SECRET_NAME_DB;
		}
		return prefix + "-" + SECRET_NAME_DB;
	}
	
	/**
	 * The postfix goes after the base name with a dash, so "stage" gives
	 * "priroto-email-configuration-stage". A null or empty postfix gives the base name alone.
	 */
	public static String getEmailSecretKey(String postfix) {
		if (postfix == null || postfix.isEmpty()) {
			return EMAIL_SECRET_NAME;
		}
		return EMAIL_SECRET_NAME + "-" + postfix;
	}
	
	public DataSource dataSource(DBSecrets dbSecrets); 
	
	public String getSecret(String region, String secretName) throws IOException; 
	
	public boolean isCloudEnvironment();
	
	public String getSecretKeyPrefix();
	public String getSecretKeyPostfix();

	public boolean hasDBSecrets();
	public boolean hasRabbitMQSecrets();
	public boolean hasOtherSecrets();
	public boolean hasEmailSecrets();
}
