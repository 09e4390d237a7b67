package com.priroto.core.secrets;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.stereotype.Component;

@Component
public class CustomApplicationInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private final ISecretManager secretManager;
    private final ConfigurableEnvironment environment;

    /**
     * Spring injects both arguments through this sole constructor, so an ISecretManager bean must
     * exist when this component is created.
     */
    public CustomApplicationInitializer(ISecretManager secretManager, ConfigurableEnvironment environment) {
        this.secretManager = secretManager;
        this.environment = environment;
    }


    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // Intentionally does nothing.
    }
}
