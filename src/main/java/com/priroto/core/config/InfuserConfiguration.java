package com.priroto.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Core configuration class for the Priroto framework.
 *
 * <p>This class serves as the central configuration point for framework-wide beans
 * and resources that need to be available across the entirety of multiple application.
 * It should contain only framework-wide configurations that are not specific to
 * a particular application domain or feature.</p>
 *
 * <p>Responsibilities include:
 * <ul>
 * <li>Configuration of the application's security encoder.</li>
 * <li>Exposes available beans globally across the application.</li>
 * </ul>
 * </p>
 *
 * @see org.springframework.context.annotation.Configuration
 */
@Configuration
public class InfuserConfiguration {

    /**
     * Configures a BCrypt password encoder with default strength settings.
     * This encoder is used throughout the application for password hashing and verification.
     *
     * @return a BCryptPasswordEncoder instance with default settings
     * @see BCryptPasswordEncoder
     */
    @Bean
    public static BCryptPasswordEncoder passwordEncoder() {
        // Uses BCrypt's default cost of 10. Each hash stores its own cost, so existing hashes
        // still verify if the strength here changes. The static method lets Spring create this
        // bean without first instantiating the configuration class.
        return new BCryptPasswordEncoder();
    }

}
