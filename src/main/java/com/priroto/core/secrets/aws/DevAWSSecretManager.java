/*
 * Inherits the stage manager's secret fetching, "stage" postfix and pooled data source, changing
 * only the key prefix to "dev"; its flags match the stage values.
 */
package com.priroto.core.secrets.aws;

public class DevAWSSecretManager extends StageAWSSecretManager {

	@Override
	public boolean isCloudEnvironment() {
		return true;
	}

	@Override
	public String getSecretKeyPrefix() {
		return "dev";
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
}
