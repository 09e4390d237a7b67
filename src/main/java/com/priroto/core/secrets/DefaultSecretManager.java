package com.priroto.core.secrets;

/**
 * Returns null for every region and name, so no secret is ever found.
 */
public class DefaultSecretManager implements SecretManager {

	@Override
	public String getSecret(String region, String secretName) {
		return null;
	}

}
