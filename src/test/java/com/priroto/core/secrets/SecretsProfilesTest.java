/*
 * Checks how the active profiles choose a secret manager, which secrets it loads into the
 * environment, the DataSource built from them, and the rules that stop startup on bad secrets.
 * Context runners combine the secrets configuration, the secrets service, the app config and the
 * secret DTOs under chosen profiles, on top of shared local properties. The dev tests read and
 * write a local PostgreSQL database. The AWS tests read their secrets through the Secrets Manager
 * endpoint set in system properties.
 */
package com.priroto.core.secrets;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.env.MockEnvironment;

import com.priroto.core.config.secrets.AppConfig;
import com.priroto.core.secrets.aws.AWSSecretManager;
import com.priroto.core.secrets.aws.DevAWSSecretManager;
import com.priroto.core.secrets.aws.StageAWSSecretManager;
import com.priroto.core.secrets.az.AzSecretManager;
import com.priroto.core.secrets.dto.DBSecrets;
import com.priroto.core.secrets.dto.EmailSecrets;
import com.priroto.core.secrets.dto.OtherSecrets;
import com.priroto.core.secrets.dto.RabbitMQSecrets;
import com.priroto.core.secrets.gcp.GCPSecretManager;
import com.priroto.core.secrets.local.DefaultSecretManager;
import com.zaxxer.hikari.HikariDataSource;

/**
 * The secret manager of each profile set, the secrets it loads and the DataSource built from them:
 * dev on the local PostgreSQL, the AWS sets through the Secrets Manager stand-in (stubs/).
 */
class SecretsProfilesTest {

	static {
		// These are set in a static block so the AWS SDK finds the region, credentials and Secrets
		// Manager endpoint before any context in this class builds a client.
		System.setProperty("aws.region", "us-east-1");
		System.setProperty("aws.accessKeyId", "stub");
		System.setProperty("aws.secretAccessKey", "stub");
		System.setProperty("aws.endpointUrlSecretsManager", "http://127.0.0.1:4584");
	}

	/**
	 * Values shared by every runner: the local database settings, the JWT secret and expiry, and
	 * the GCP and Azure settings.
	 */
	static final String[] LOCAL = { "priroto.db.url=jdbc:postgresql://127.0.0.1:5432/", "priroto.db.dbname=priroto",
			"priroto.db.username=priroto", "priroto.db.password=priroto", "priroto.jwt.jwttokensecret=IrErlBs1EvYuNZdVS01z769mHXSi7yBNuKpARp1KdJk",
			"priroto.jwt.jwt-token-expiry-hours=8", "priroto.secretsmanager.gcp.projectdetails=project-1",
			"priroto.secretsmanager.az.vault-url=https://vault.example" };

	/**
	 * Each call returns a fresh runner, so every profile set gets its own context. Profiles are
	 * set in an initializer so they are active before bean conditions are evaluated.
	 */
	static ApplicationContextRunner runner(String... profiles) {
		// Runs configuration-properties binding for the registered classes.
		return new ApplicationContextRunner()
				.withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
				.withUserConfiguration(SecretManagerConfig.class, SecretsService.class, AppConfig.class, DBSecrets.class,
						RabbitMQSecrets.class, EmailSecrets.class, OtherSecrets.class)
				.withPropertyValues(LOCAL)
				.withInitializer(context -> context.getEnvironment().setActiveProfiles(profiles));
	}

	@Test
	void devReadsAndWritesTheLocalDatabaseThroughItsDataSource() {
		runner("dev").run(context -> {
			// Dev alone selects the local manager, whose DataSource must point at the configured
			// database, as current_database() confirms below.
			assertThat(context).getBean(ISecretManager.class).isInstanceOf(DefaultSecretManager.class);
			JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
			// A temp table lives only for this session, so the round trip leaves nothing behind in
			// the database.
			jdbc.execute("create temp table secrets_probe (v text)");
			jdbc.update("insert into secrets_probe values (?)", "written");
			assertThat(jdbc.queryForObject("select v from secrets_probe", String.class)).isEqualTo("written");
			assertThat(jdbc.queryForObject("select current_database()", String.class)).isEqualTo("priroto");
		});
		// An empty password makes the DB secrets invalid, and the context fails with that message
		// as the root cause.
		runner("dev").withPropertyValues("priroto.db.password=").run(context ->
				assertThat(context.getStartupFailure()).rootCause().hasMessageContaining("dbSecrets are NULL/invalid"));
	}

	@Test
	void awsProfilesLoadTheirSecretsFromSecretsManager() {
		// Array keys hash by identity, which does no harm because the map is only iterated.
		Map<String[], Class<?>> sets = Map.of(new String[] { "dev", "aws" }, DevAWSSecretManager.class,
				new String[] { "stage", "aws" }, StageAWSSecretManager.class, new String[] { "prod", "aws" }, AWSSecretManager.class);
		sets.forEach((profiles, managerType) -> runner(profiles).run(context -> {
			// The type must match exactly, so a subclass picked for another profile set cannot
			// pass.
			assertThat(context).hasNotFailed().getBean(ISecretManager.class).isExactlyInstanceOf(managerType);
			Environment env = context.getEnvironment();
			// Mail, OpenAI and RabbitMQ values must arrive in the environment from the loaded
			// secrets. Stage reads its own entry of other secrets, hence its different expected
			// key.
			assertThat(env.getProperty("spring.mail.host")).isEqualTo("127.0.0.1");
			assertThat(env.getProperty("spring.mail.username")).isEqualTo("mailer@priroto.test");
			assertThat(env.getProperty("openai.api.key")).isEqualTo(profiles[0].equals("stage") ? "sk-from-priroto-others-stage" : "sk-from-priroto-others");
			DataSource dataSource = context.getBean(DataSource.class);
			assertThat(new JdbcTemplate(dataSource).queryForObject("select current_database()", String.class)).isEqualTo("priroto");
			// Only prod checks the RabbitMQ properties; the dev and stage sets check for a Hikari
			// pool of 25 connections instead.
			if (profiles[0].equals("prod")) {
				assertThat(env.getProperty("spring.rabbitmq.username")).isEqualTo("guest");
				assertThat(env.getProperty("spring.rabbitmq.port")).isEqualTo("5672");
			} else {
				assertThat(((HikariDataSource) dataSource).getMaximumPoolSize()).isEqualTo(25);
			}
		}));
	}

	@Test
	void exactlyOneManagerPerSupportedProfileSet() {
		// Only the manager configuration is loaded, so manager beans can be counted without any
		// secrets being loaded.
		ApplicationContextRunner managers = new ApplicationContextRunner().withUserConfiguration(SecretManagerConfig.class).withPropertyValues(LOCAL);
		managers.withInitializer(c -> c.getEnvironment().setActiveProfiles("prod", "gcp"))
				.run(context -> assertThat(context).getBean(ISecretManager.class).isInstanceOf(GCPSecretManager.class));
		managers.withInitializer(c -> c.getEnvironment().setActiveProfiles("prod", "az"))
				.run(context -> assertThat(context).getBean(ISecretManager.class).isInstanceOf(AzSecretManager.class));
		// Stage without a cloud profile has no manager bean at all.
		managers.withInitializer(c -> c.getEnvironment().setActiveProfiles("stage"))
				.run(context -> assertThat(context).doesNotHaveBean(ISecretManager.class));
		// Prod with both AWS and GCP active yields two manager beans.
		managers.withInitializer(c -> c.getEnvironment().setActiveProfiles("prod", "aws", "gcp"))
				.run(context -> assertThat(context.getBeansOfType(ISecretManager.class)).hasSize(2));
	}

	@Test
	void secretRulesAndNames() {
		DBSecrets db = new DBSecrets();
		db.setUrl("jdbc:postgresql://h/");
		db.setDbname("d");
		db.setUsername("u");
		db.setPassword("p");
		// With only URL, database name and credentials, the non-cloud rule passes, but the cloud
		// rule also needs engine, host and port.
		assertThat(db.isValidNonCloud()).isTrue();
		assertThat(db.isValidCloud()).isFalse();
		db.setEngine("postgresql");
		db.setHost("h");
		db.setPort("5432");
		assertThat(db.isValidCloud()).isTrue();
		// A blank password fails both rules, and toString leaves the password out.
		db.setPassword(" ");
		assertThat(db.isValidCloud()).isFalse();
		assertThat(db.isValidNonCloud()).isFalse();
		assertThat(db.toString()).doesNotContain("password");

		OtherSecrets other = new OtherSecrets();
		other.setJwttokensecret("s");
		// Expiry hours must be a whole number from 2 to 12: 1, 13, a decimal and plain text fail,
		// while both bounds pass.
		for (String hours : new String[] { "1", "13", "2.5", "x" }) {
			other.setJwtTokenExpiryHours(hours);
			assertThat(other.isValid()).as(hours).isFalse();
		}
		for (String hours : new String[] { "2", "12" }) {
			other.setJwtTokenExpiryHours(hours);
			assertThat(other.isValid()).as(hours).isTrue();
		}

		// A null profile gives the prod DB name and other profiles are prefixed. For email, an
		// empty profile gives the base name and other profiles are appended.
		assertThat(ISecretManager.getDBSecretKey(null)).isEqualTo("priroto-prod-db-postgre");
		assertThat(ISecretManager.getDBSecretKey("stage")).isEqualTo("stage-priroto-db-postgre");
		assertThat(ISecretManager.getEmailSecretKey("")).isEqualTo("priroto-email-configuration");
		assertThat(ISecretManager.getEmailSecretKey("dev")).isEqualTo("priroto-email-configuration-dev");
	}

	@Test
	void invalidSecretsStopTheStart() {
		// Overrides the remote lookup so no endpoint is needed; the DB secret has only engine and
		// host.
		AWSSecretManager incompleteDb = new AWSSecretManager() {
			@Override
			public String getSecret(String region, String secretName) {
				// valid RabbitMQ and email secrets, so that the DB rule is the one that fails
				return secretName.contains("db") ? "{\"engine\":\"postgresql\",\"host\":\"h\"}"
						: "{\"host\":\"h\",\"port\":\"1\",\"username\":\"u\",\"password\":\"p\"}";
			}
		};
		MockEnvironment env = new MockEnvironment();
		// The constructor loads and validates the secrets, so invalid DB secrets surface as an
		// exception from construction.
		assertThatThrownBy(() -> new SecretsService(incompleteDb, env, new DBSecrets(), null, null, null))
				.hasMessageContaining("dbSecrets are NULL/invalid");
		// Each manager refuses to build a DataSource from empty or null DB secrets.
		assertThatThrownBy(() -> new DefaultSecretManager().dataSource(new DBSecrets())).hasMessageContaining("secrets are NOT available");
		assertThatThrownBy(() -> new StageAWSSecretManager().dataSource(null)).hasMessageContaining("secrets are NOT available");
		assertThatThrownBy(() -> new AWSSecretManager().dataSource(new DBSecrets())).hasMessageContaining("secrets are NOT available");
	}
}
