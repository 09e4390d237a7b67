/*
 * Forwards GET requests under the admin actuator path to this server's own actuator endpoints and
 * returns the reply, but only to a logged-in user whose account is flagged admin. The rest of the
 * path after the prefix and the raw query string are carried over to a localhost URL on the
 * configured server port. Any failure to reach the endpoint, including an error status from it,
 * becomes a 502 with a fixed JSON error body.
 */
package com.priroto.core.controller;

import com.priroto.core.exception.access.NoAccessException;
import com.priroto.core.user.remote.RemoteUserService;
import com.priroto.core.util.user.UserUtility;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Proxies authenticated and admin-authorized requests to the local Spring Boot Actuator endpoints.
 */
@RestController
@RequestMapping("/api/v1/infuser/admin/actuator")
public class ActuatorProxyController {

    private static final Logger log = LogManager.getLogger(ActuatorProxyController.class);
    private static final String CLASS_NAME = ActuatorProxyController.class.getSimpleName();
    /**
     * Must match the class-level request mapping, because the proxied sub-path is found by cutting
     * the request URI at this text.
     */
    private static final String PROXY_PREFIX = "/api/v1/infuser/admin/actuator";

    private final UserUtility userUtility;
    private final RemoteUserService remoteUserService;
    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${server.port}")
    private int serverPort;

    public ActuatorProxyController(UserUtility userUtility, RemoteUserService remoteUserService) {
        this.userUtility = userUtility;
        this.remoteUserService = remoteUserService;
    }

    @GetMapping({"", "/**"})
    public ResponseEntity<String> proxy(HttpServletRequest request) {
        String username = userUtility.getLoggedInUserName();
        // A missing login and a non-admin account both end in NoAccessException, and the lookup
        // itself may throw for an unknown user name.
        if (username == null || !remoteUserService.getUserOrThrowException(username).isAdmin()) {
            throw new NoAccessException("Admin access required to view actuator data.");
        }

        // The greedy regex drops everything up to the last occurrence of the prefix. A URI ending
        // in admin/actuator/metrics yields "/metrics", and the bare prefix yields "", which
        // targets /actuator itself.
        String subPath = request.getRequestURI().replaceFirst(".*" + PROXY_PREFIX, "");
        // The query string goes along as it came, e.g. a metric filtered by tag.
        String query = request.getQueryString();
        String url = "http://localhost:" + serverPort + "/actuator" + subPath + (query != null ? "?" + query : "");

        log.debug("{}.proxy() -> Proxying actuator request for admin [{}] to: {}", CLASS_NAME, username, url);
        try {
            // With RestTemplate's default error handler, a 4xx or 5xx from actuator throws here,
            // so only successful replies reach the copied status below. The content type of a
            // successful reply is always set to JSON.
            ResponseEntity<String> response = restTemplate.getForEntity(URI.create(url), String.class);
            return ResponseEntity
                    .status(response.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(response.getBody());
        } catch (Exception e) {
            log.error("{}.proxy() -> Actuator proxy failed for url [{}]: {}", CLASS_NAME, url, e.getMessage());
            return ResponseEntity
                    .status(HttpStatus.BAD_GATEWAY)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body("{\"error\":\"Failed to reach actuator endpoint.\"}");
        }
    }
}
