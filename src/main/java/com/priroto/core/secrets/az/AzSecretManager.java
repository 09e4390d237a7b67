package com.priroto.core.secrets.az;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;

import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.priroto.core.secrets.AbstractCloudSecretManager;

/**
 * Azure source: reads secrets from the Key Vault at priroto.secretsmanager.az.vault-url with the
 * default Azure credential chain. It reports the same secret groups as the GCP source.
 */
public class AzSecretManager extends AbstractCloudSecretManager {
	private Logger log = LogManager.getLogger(AzSecretManager.class);
	private static final String CLASS_NAME = AzSecretManager.class.getSimpleName();

	@Value("${priroto.secretsmanager.az.vault-url}")
	private String vaultUrl;

	@Override
	public boolean isCloudEnvironment() {
		return true;
	}

	@Override
	public String getSecretKeyPrefix() {
		return null;
	}

	@Override
	public String getSecretKeyPostfix() {
		return null;
	}

	@Override
	public boolean hasDBSecrets() {
		return true;
	}

	@Override
	public boolean hasRabbitMQSecrets() {
		return true;
	}

	@Override
	public boolean hasOtherSecrets() {
		return true;
	}

	@Override
	public boolean hasEmailSecrets() {
		return false;
	}

	/**
	 * The region is not used by Key Vault; the vault URL selects where the secret lives.
	 */
	@Override
	public String getSecret(final String region, final String secretName) throws IOException {
		SecretClient client = new SecretClientBuilder()
				.vaultUrl(vaultUrl)
				.credential(new DefaultAzureCredentialBuilder().build())
				.buildClient();
		String value = client.getSecret(secretName).getValue();
		log.debug(CLASS_NAME + ".getSecret() :: FOUND!! secretName = " + secretName);
		return value;
	}
}
