/*
 * Once the application is fully ready, reports the service name, active profile and build version
 * to the auth service's internal boot-event endpoint. The call is authenticated with a
 * service-account bearer token and runs asynchronously, so readiness is not held up. Any failure
 * is only logged as a warning.
 */
package com.priroto.core.eng.boot;

import com.priroto.core.logger.ILogger;
import com.priroto.core.security.serviceaccount.ServiceAccountTokenManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Publishes a boot event to the auth service when this server fully starts.
 */
@Component
public class ServerBootEventPublisher {

    private final ILogger log = new ILogger(ServerBootEventPublisher.class);
    private static final String CLASS_NAME = ServerBootEventPublisher.class.getSimpleName();

    @Value("${priroto.auth.url}")
    private String authUrl;

    /**
     * Each of these properties has a fallback, so none of the three body values comes out null
     * here; Map.of would throw on a null value.
     */
    @Value("${spring.application.name:unknown-service}")
    private String serviceName;

    @Value("${spring.profiles.active:unknown}")
    private String activeProfile;

    @Value("${info.app.version:unknown}")
    private String buildVersion;

    private final ServiceAccountTokenManager tokenManager;
    private final RestTemplate restTemplate = new RestTemplate();

    public ServerBootEventPublisher(ServiceAccountTokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    @Async
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        try {
            // A failure to get the token is caught below like any other error, so no request is
            // sent.
            String token = tokenManager.getServiceAccountToken();

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("Authorization", "Bearer " + token);

            var body = Map.of(
                "serviceName",  serviceName,
                "env",          activeProfile,
                "buildVersion", buildVersion
            );

            // authUrl has no default, so a missing priroto.auth.url property fails bean creation
            // instead of failing here.
            String url = authUrl + "/api/v1/infuser/internal/boot-event";
            // Void.class discards any response body. A 4xx or 5xx answer throws under
            // RestTemplate's default handler and ends up as the warning below.
            restTemplate.postForEntity(url, new HttpEntity<>(body, headers), Void.class);

            log.getLogger().info("{}.onApplicationReady() -> boot event recorded for service=[{}]",
                    CLASS_NAME, serviceName);
        } catch (Exception e) {
            // Never fail startup — log and move on
            log.getLogger().warn("{}.onApplicationReady() -> failed to record boot event for service=[{}]: {}",
                    CLASS_NAME, serviceName, e.getMessage());
        }
    }
}
