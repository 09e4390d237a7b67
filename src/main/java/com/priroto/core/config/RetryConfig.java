package com.priroto.core.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.resilience.annotation.EnableResilientMethods;

/**
 * Configuration class for enabling retry functionality in the application.
 *
 * <p>This configuration enables processing of Spring's resilience annotations
 * such as @Retryable.</p>
 *
 */
@Configuration
@EnableResilientMethods
public class RetryConfig {
}
