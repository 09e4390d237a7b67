/*
 * Resolves the application's secrets once, while the bean is constructed, and publishes them as
 * Spring properties. In a cloud environment the manager fetches JSON, Gson parses it, and the
 * result replaces the injected DTO of each kind the manager reports having; otherwise the injected
 * values stay. Validation then throws RuntimeException for missing or invalid RabbitMQ, email, DB
 * or other secrets, which aborts construction. Finally the OpenAI, email and RabbitMQ values are
 * pushed to the front of the environment's property sources, and the getters expose the resulting
 * DTOs.
 */
package com.priroto.core.secrets;

import com.google.gson.Gson;
import com.priroto.core.constants.InfuserConstants;
import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.dto.DBSecrets;
import com.priroto.core.secrets.dto.EmailSecrets;
import com.priroto.core.secrets.dto.ISecrets;
import com.priroto.core.secrets.dto.OtherSecrets;
import com.priroto.core.secrets.dto.RabbitMQSecrets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Profiles;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.stereotype.Service;

@Service
public class SecretsService {
    private ILogger log = new ILogger(SecretsService.class);
    private static final String CLASS_NAME = SecretsService.class.getSimpleName();

    /**
     * Public so other code can read the OpenAI key under the same property name that
     * loadOtherSecrets sets.
     */
    public static final String PROPERTY_OPEN_AI_KEY = "openai.api.key";

    public static final String PROPERTY_NAME_EMAIL_PASSWORD = "spring.mail.password";
    public static final String PROPERTY_NAME_EMAIL_USER_NAME = "spring.mail.username";
    public static final String PROPERTY_NAME_EMAIL_HOST = "spring.mail.host";
    public static final String PROPERTY_NAME_EMAIL_PORT = "spring.mail.port";

    private static final String PROPERTY_NAME_RABBIT_MQ_HOST = "spring.rabbitmq.host";
    private static final String PROPERTY_NAME_RABBIT_MQ_PORT = "spring.rabbitmq.port";
    private static final String PROPERTY_NAME_RABBIT_MQ_USER_NAME = "spring.rabbitmq.username";
    private static final String PROPERTY_NAME_RABBIT_MQ_PASSWORD = "spring.rabbitmq.password";

    /**
     * The RabbitMQ secret name takes no environment prefix, so every cloud profile reads this same
     * entry.
     */
    private static final String RABBIT_MQ_SECRET_NAME = "priroto-prod-rabbitmq";
    private static final String OTHER_SECRET_NAME = "priroto-others";
    /**
     * Chosen over OTHER_SECRET_NAME only when the stage profile is active (see
     * determineOthersSecretName).
     */
    private static final String OTHER_SECRET_STAGE_NAME = "priroto-others-stage";

    /**
     * Base for the property source names. The loaders append ".others", ".email" or ".rabbitmq",
     * giving names such as "secret.manager.email".
     */
    private static final String SECRET_MANAGER = "secret.manager";

    private Gson gson = new Gson();
    /**
     * These four fields hold the injected beans until loadSecrets replaces any kind the cloud
     * manager supplies. Afterwards the getters return whichever object remains.
     */
    private OtherSecrets otherSecrets;
    private EmailSecrets emailSecrets;
    private RabbitMQSecrets rabbitSecrets;
    private DBSecrets dbSecrets;
    private ConfigurableEnvironment configEnvironment;
    private ISecretManager secretManager;


    /**
     * All loading and validation run inside the constructor, so any thrown exception makes
     * creation of this bean fail during context startup.
     */
    public SecretsService(ISecretManager secretManager, ConfigurableEnvironment configEnvironment,
                          DBSecrets dbSecrets, RabbitMQSecrets rabbitSecrets, EmailSecrets emailSecrets,
                          OtherSecrets otherSecrets) throws IOException {
        this.secretManager = secretManager;
        this.configEnvironment = configEnvironment;
        this.dbSecrets = dbSecrets;
        this.rabbitSecrets = rabbitSecrets;
        this.emailSecrets = emailSecrets;
        this.otherSecrets = otherSecrets;

        init();
    }

    /**
     * Loading must come first because the property update reads the fields that loadSecrets may
     * have replaced.
     */
    private void init() throws IOException {
        loadSecrets();
        updateApplicationProperties();
    }

    private void loadSecrets() throws IOException {
    // A missing manager fails at once, since every later step calls it.
    if (secretManager == null) {
        String error = CLASS_NAME + ".loadSecrets() :: Secrets Manager is NULL.. Something is seriously wrong. STOP STOP STOP!!";
        log.errorWithSeparator(error);
        throw new RuntimeException(error);
    }

    if (secretManager.isCloudEnvironment()) {
        log.debugWithSeparator(CLASS_NAME + ".loadSecrets() :: This is Cloud Environment/Profile, about to load secrets!!");

        if (secretManager.hasDBSecrets()) {
            // The parsed secret replaces the whole DTO. The locally configured name is saved here
            // and written back, which overrides any dbname the secret carries.
            String dbName = dbSecrets.getDbname(); // keep the locally configured db name

            // Prefix "dev" gives "dev-priroto-db-postgre". A null or empty prefix reads the legacy
            // name "priroto-prod-db-postgre".
            String dbSecretKey = ISecretManager.getDBSecretKey(secretManager.getSecretKeyPrefix());
            dbSecrets = (DBSecrets) loadSecret(dbSecretKey, DBSecrets.class);
            dbSecrets.setDbname(dbName);
            log.debug(CLASS_NAME + ".loadSecrets() :: dbSecretkey = " + dbSecretKey + " :: dbSecrets = " + dbSecrets);
        }

        if (secretManager.hasRabbitMQSecrets()) {
            rabbitSecrets = (RabbitMQSecrets) loadSecret(RABBIT_MQ_SECRET_NAME, RabbitMQSecrets.class);
        }

        if (secretManager.hasOtherSecrets()) {
            // The secret name here depends on the active Spring profile, not on the manager's
            // prefix.
            String secretName = determineOthersSecretName();
            otherSecrets = (OtherSecrets) loadSecret(secretName, OtherSecrets.class);
        }

        if (secretManager.hasEmailSecrets()) {
            // The manager's prefix is passed as the email postfix, so prefix "stage" reads
            // "priroto-email-configuration-stage".
            String emailSecretKey = ISecretManager.getEmailSecretKey(secretManager.getSecretKeyPrefix());
            log.debug(CLASS_NAME + ".loadSecrets() :: emailSecretKey = " + emailSecretKey);
            emailSecrets = (EmailSecrets) loadSecret(emailSecretKey, EmailSecrets.class);
        }

        } else {
            // Outside the cloud nothing is fetched, and the injected DTOs are validated as they
            // are.
            log.debugWithSeparator(CLASS_NAME + ".loadSecrets() :: This is NOT a Cloud Environment/Profile, secrets won't be available!!");
        }
        
        // The validation below runs in both modes, so non-cloud profiles still need valid injected
        // values for every kind the manager claims to have.
        if (secretManager.hasRabbitMQSecrets() && (rabbitSecrets == null || !rabbitSecrets.isValid())) {
            String s = CLASS_NAME + ".loadSecrets()--> rabbitSecrets are NULL/invalid. " + rabbitSecrets;
            log.errorWithSeparator(s);
            throw new RuntimeException(s);
        }

        if (secretManager.hasEmailSecrets() && (emailSecrets == null || !emailSecrets.isValid())) {
            String s = CLASS_NAME + ".loadSecrets()--> emailSecrets are NULL/invalid. " + emailSecrets;
            log.errorWithSeparator(s);
            throw new RuntimeException(s);
        }

        // DB secrets are checked whatever hasDBSecrets reports. The cloud or non-cloud validity
        // rule is used to match the environment.
        boolean dbSecretsValid = (dbSecrets != null);
        if (dbSecretsValid) {
            if (secretManager.isCloudEnvironment()) {
                dbSecretsValid = dbSecrets.isValidCloud();
            } else {
                dbSecretsValid = dbSecrets.isValidNonCloud();
            }
        }
        if (!dbSecretsValid) {
            String error = CLASS_NAME + ".loadSecrets()--> dbSecrets are NULL/invalid. " + dbSecrets;
            log.errorWithSeparator(error);
            throw new RuntimeException(error);
        }

        if (secretManager.hasOtherSecrets() && (otherSecrets == null || !otherSecrets.isValid())) {
            String error = CLASS_NAME + ".loadSecrets()--> otherSecrets are NULL/invalid. " + otherSecrets;
            log.errorWithSeparator(error);
            throw new RuntimeException(error);
        }
    }

    /**
     * Stage is tested before prod, so with both profiles active the stage secret is chosen. With
     * neither, the prod name is used after a warning.
     */
    private String determineOthersSecretName() {
        if (configEnvironment.acceptsProfiles(Profiles.of("stage"))) {
            log.getLogger().info(CLASS_NAME + ".determineOthersSecretName() Stage profile detected, using secret: {}", OTHER_SECRET_STAGE_NAME);
            return OTHER_SECRET_STAGE_NAME;
        } else if (configEnvironment.acceptsProfiles(Profiles.of("prod"))) {
            log.getLogger().info(CLASS_NAME + ".determineOthersSecretName() Prod profile detected, using secret: {}", OTHER_SECRET_NAME);
            return OTHER_SECRET_NAME;
        } else {
            // Log a warning but don't fail - just use default prod secret name
            String[] activeProfiles = configEnvironment.getActiveProfiles();
            log.getLogger().warn(CLASS_NAME + ".determineOthersSecretName() No specific profile detected (active: {}), defaulting to prod secret: {}",
                    Arrays.toString(activeProfiles), OTHER_SECRET_NAME);
            return OTHER_SECRET_NAME;
        }
    }

    /**
     * Takes the raw Class so one method can parse any DTO. The caller casts the ISecrets result
     * back to the concrete type.
     */
    private ISecrets loadSecret(String secretName, Class className) throws IOException {
        String msg = CLASS_NAME + ".loadSecret() --> It's cloud environment, secretManager = " + secretManager + " :: secretName = " + secretName + " :: className = " + className;
        log.debugWithSeparator(msg);

        // Whitespace-only names are rejected too, because the name is trimmed before its length is
        // measured.
        if (secretName == null || secretName.trim().length() < 1) {
            String error = CLASS_NAME + ".loadSecret() --> It's cloud environment, but Secret Name is empty/null. Something is NOT right here, needs attention!! secretName = " + secretName;
            log.errorWithSeparator(error);
            throw new RuntimeException(error);
        }

        // The same region constant is passed for every manager, whichever cloud the active profile
        // selects.
        String secretsStr = secretManager.getSecret(InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION, secretName);
        return (ISecrets) gson.fromJson(secretsStr, className);
    }

    /**
     * Email and RabbitMQ problems throw here, while a missing OpenAI key is only logged. Each
     * loader adds its properties with addFirst, ahead of other property sources, under a name of
     * its own, since addFirst replaces a source of the same name.
     */
    private void updateApplicationProperties() {
        // Other secrets load before email and RabbitMQ, and each loader runs only when the manager
        // reports that kind.
        if (secretManager.hasOtherSecrets()) {
            loadOtherSecrets();
        }
        if (secretManager.hasEmailSecrets()) {
            loadEmailConfiguration();
        }
        if (secretManager.hasRabbitMQSecrets()) {
            loadRabbitMQConfiguration();
        }
    }

    private void loadOtherSecrets() {
        try {
            // A null or invalid key only logs an error and leaves openai.api.key unset by this
            // class.
            if (otherSecrets != null && otherSecrets.isValidOpenAIKey()) {
                log.debugWithSeparator(CLASS_NAME + ".loadOtherSecrets() :: otherSecrets are available, loading OpenAI Key.");
                Properties props = new Properties();
                props.put(PROPERTY_OPEN_AI_KEY, otherSecrets.getOpenAIKey());
                // addFirst gives these values precedence over every source already registered in
                // the environment.
                configEnvironment.getPropertySources().addFirst(new PropertiesPropertySource(SECRET_MANAGER + ".others", props));
            } else {
                log.errorWithSeparator(CLASS_NAME + ".loadOtherSecrets() :: otherSecrets are NULL/Invalid, OpenAI functionality won't work!! " + otherSecrets);
                //NOT THROWING AN EXCEPTION. IF THE SYSTEM IS STILL WORKING WITHOUT OPEN AI KEY, DON'T KILL THE SYSTEM
            }
        } catch (Exception e) {
            String s = CLASS_NAME + ".loadOtherSecrets() :: Exception: " + e.getMessage();
            log.errorWithSeparator(s);
            // Any exception is logged and rethrown unchanged, so the constructor still fails.
            throw e;
        }
    }

    private void loadEmailConfiguration() {
        if (emailSecrets == null || !emailSecrets.isValid()) {
            String s = CLASS_NAME + ".loadEmailConfiguration() :: EmailSecrets are NULL/Invalid, Email functionality won't work!! " + emailSecrets;
            log.errorWithSeparator(s);
            throw new RuntimeException(s);
        }

        log.infoWithSeparator(CLASS_NAME + ".loadEmailConfiguration() :: EmailSecrets are available, " + emailSecrets);

        Properties props = new Properties();
        props.put(PROPERTY_NAME_EMAIL_PASSWORD, emailSecrets.getPassword());
        props.put(PROPERTY_NAME_EMAIL_HOST, emailSecrets.getHost());
        props.put(PROPERTY_NAME_EMAIL_PORT, emailSecrets.getPort());
        props.put(PROPERTY_NAME_EMAIL_USER_NAME, emailSecrets.getUsername());
        // Password, host, port and username are published under the spring.mail keys that Spring
        // Boot's mail auto-configuration reads.
        configEnvironment.getPropertySources().addFirst(new PropertiesPropertySource(SECRET_MANAGER + ".email", props));
    }

    private void loadRabbitMQConfiguration() {
        try {
            // This throw is caught by the catch below, so the failure is logged twice before the
            // exception leaves the method.
            if (rabbitSecrets == null || !rabbitSecrets.isValid()) {
                String s = CLASS_NAME + ".loadRabbitMQConfiguration() :: RabbitMQSecrets are NULL/Not Valid, Its okay if you don't have RabbitMQ installed, otherwise, needs attention!! " + rabbitSecrets;
                log.errorWithSeparator(s);
                throw new RuntimeException(s);
                //DO NOT LOAD, JUST PREVENT STARTING THE SERVER
            } else {
                log.debugWithSeparator(CLASS_NAME + ".loadRabbitMQConfiguration() :: RabbitMQSecrets are available.");

                Properties props = new Properties();
                props.put(PROPERTY_NAME_RABBIT_MQ_PASSWORD, rabbitSecrets.getPassword());
                props.put(PROPERTY_NAME_RABBIT_MQ_USER_NAME, rabbitSecrets.getUsername());
                props.put(PROPERTY_NAME_RABBIT_MQ_HOST, rabbitSecrets.getHost());
                props.put(PROPERTY_NAME_RABBIT_MQ_PORT, rabbitSecrets.getPort());
                // Published under the spring.rabbitmq keys in a source of its own, so the email
                // and others sources are not replaced.
                configEnvironment.getPropertySources().addFirst(new PropertiesPropertySource(SECRET_MANAGER + ".rabbitmq", props));
            }
        } catch (Exception e) {
            String s = CLASS_NAME + ".loadRabbitMQConfiguration() :: Exception while loading RabbitMQ secretsL. " + e.getMessage();
            log.error(s);
            throw e;
        }
    }

    /**
     * Returns the constant region used for every fetch, not a value taken from the manager.
     */
    public String getRegion() {
        return InfuserConstants.STATIC_TEXT_ACTIVE_AWS_REGION;
    }

    /**
     * The getters return the DTOs as construction left them: fetched ones where the manager
     * supplied that kind, and the injected ones otherwise.
     */
    public OtherSecrets getOtherSecrets() {
        return otherSecrets;
    }

    public EmailSecrets getEmailSecrets() {
        return emailSecrets;
    }

    public RabbitMQSecrets getRabbitSecrets() {
        return rabbitSecrets;
    }

    public DBSecrets getDBSecrets() {
        return dbSecrets;
    }
}
