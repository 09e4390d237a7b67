package com.priroto.core.config;

import com.priroto.core.security.common.SecurityProperties;
import com.priroto.core.sse.requests.RequestTrackingHandlerInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.web.config.EnableSpringDataWebSupport;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Global web configuration for Priroto application.
 * <p>
 * This class centralizes all Spring MVC configuration, including:
 * <ul>
 *   <li>Request tracking interceptors</li>
 *   <li>CORS configuration</li>
 *   <li>Pagination serialization settings</li>
 *   <li>Additional web MVC customizations can be added here as needed</li>
 * </ul>
 * <p>
 *
 * @see WebMvcConfigurer
 * @see EnableSpringDataWebSupport
 */
@Configuration
@EnableSpringDataWebSupport(pageSerializationMode = EnableSpringDataWebSupport.PageSerializationMode.VIA_DTO)
public class PrirotoWebConfig implements WebMvcConfigurer {

    private final RequestTrackingHandlerInterceptor requestTrackingInterceptor;
    private final SecurityProperties securityProperties;

    public PrirotoWebConfig(
            RequestTrackingHandlerInterceptor requestTrackingInterceptor,
            SecurityProperties securityProperties) {
        this.requestTrackingInterceptor = requestTrackingInterceptor;
        this.securityProperties = securityProperties;
    }

    /**
     * Registers the request tracking interceptor to monitor all HTTP requests.
     *
     * @param registry the interceptor registry
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor runs for every request that reaches a
        // Spring MVC handler mapping.
        registry.addInterceptor(requestTrackingInterceptor);
    }

    /**
     * Configures CORS mappings for cross-origin resource sharing.
     * <p>
     * CORS configuration is centralized here and sourced from the security properties.
     *
     * @param registry the CORS registry
     */
    @Override
    public void addCorsMappings(CorsRegistry registry) {
        SecurityProperties.CorsConfig cors = securityProperties.getCors();

        // Only a single mapping path is registered. Origin patterns are used instead of
        // allowedOrigins because Spring rejects a "*" origin when credentials are allowed but
        // accepts it as a pattern. A null list, or getCors() returning null, fails with a
        // NullPointerException when MVC is configured.
        registry.addMapping(cors.getMapping())
                .allowedOriginPatterns(cors.getAllowedOriginPatterns().toArray(new String[0]))
                .allowedMethods(cors.getAllowedMethods().toArray(new String[0]))
                .allowedHeaders(cors.getAllowedHeaders().toArray(new String[0]))
                .allowCredentials(cors.isAllowCredentials());
    }
}
