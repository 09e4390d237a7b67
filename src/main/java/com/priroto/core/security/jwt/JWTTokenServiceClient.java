/*
 * Resolves tokens for users and checks incoming tokens against a Redis cache. To find a user's
 * active token it scans that user's reverse-mapping keys in Redis and picks the newest unexpired
 * record. Otherwise it asks the auth service over HTTP, sending the current request's bearer token
 * or a service-account token, and ends with the service-account token. Validation extracts the
 * token id from the JWT and accepts the token only when Redis holds an unexpired record for that
 * id, deleting records that have expired.
 */
package com.priroto.core.security.jwt;

import com.priroto.core.security.serviceaccount.ServiceAccountTokenManager;
import com.priroto.core.util.user.JWTUtility;
import com.priroto.core.util.user.UserUtility;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class JWTTokenServiceClient {

    private final Logger log = LogManager.getLogger(JWTTokenServiceClient.class);
    private static final String CLASS_NAME = JWTTokenServiceClient.class.getSimpleName();

    private final UserUtility userUtility;
    private final JWTUtility jwtUtility;
    private final RedisTokenService redisTokenService;
    private final ServiceAccountTokenManager serviceAccountTokenManager;

    /**
     * Base address of the auth service; it is joined with authEndpoint and
     * "/user/{userName}/active-token" to form the lookup URL.
     */
    @Value("${priroto.auth.url}")
    private String host;

    @Value("${priroto.user.controller.endpoint}")
    private String authEndpoint;

    public JWTTokenServiceClient(UserUtility userUtility,  JWTUtility jwtUtility, RedisTokenService redisTokenService, ServiceAccountTokenManager serviceAccountTokenManager) {
        this.userUtility = userUtility;
        this.jwtUtility = jwtUtility;
        this.redisTokenService = redisTokenService;
        this.serviceAccountTokenManager = serviceAccountTokenManager;
    }

    /**
     * Picks the bearer for outgoing auth calls: the caller's own token when the current request
     * carries one, otherwise the service-account token.
     */
    private String getTokenFallbackAsServiceAccount(String userName) {

        String token = getCurrentRequestToken();
        if(token == null || token.isBlank()) {
            token = this.serviceAccountTokenManager.getServiceAccountToken();
        }
        return token;
    }

    /**
     * Get the current request's Bearer token without validating it.
     *
     * @return The Bearer token from the current request, or null if not available
     */
    public String getCurrentRequestToken() {
        try {
            // currentRequestAttributes throws IllegalStateException when no request is bound to
            // the thread, such as on background threads; the catch turns that into null.
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            String authHeader = request.getHeader(HttpHeaders.AUTHORIZATION);

            if (authHeader == null || !authHeader.startsWith("Bearer ")) {
                return null;
            }

            // Strips the 7-character "Bearer " prefix, so "Bearer abc.def" yields "abc.def"; the
            // prefix check is case-sensitive, so a lowercase "bearer" header gives null.
            return authHeader.substring(7);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Get currently active token for the logged-in user
     * Priority: 1. Try Redis, 2. Fall back to API call
     */
    public String getCurrentUserActiveToken() {
        return getActiveToken(userUtility.getLoggedInUserName());
    }

    /**
     * Get active token for a specific user
     * Priority: 1. Try Redis first, 2. Fall back to API call
     */
    public String getActiveToken(String userName) {
        // Any exception in the Redis pass, including one from a record with a null expiry or
        // creation time, is logged, and the API fallback is used instead.
        try {
            // First, try Redis
            Set<String> userTokenKeys = redisTokenService.getUserTokens(userName);

            if (!userTokenKeys.isEmpty()) {
                IActiveToken latestToken = null;

                // Find the latest non-expired token
                for (String key : userTokenKeys) {
                    // Reverse-mapping keys end in the token id, so a key ending
                    // "user:alice:abc123" gives "abc123"; this relies on token ids containing no
                    // colon.
                    String tokenId = key.substring(key.lastIndexOf(":") + 1);
                    IActiveToken token = redisTokenService.getToken(tokenId);

                    if (token != null && token.getExpiresAt().isAfter(LocalDateTime.now())) {
                        // Keeps the record with the latest createdAt; on equal times the first one
                        // seen wins, and the order in which the set is iterated is unspecified.
                        if (latestToken == null || token.getCreatedAt().isAfter(latestToken.getCreatedAt())) {
                            latestToken = token;
                        }
                    }
                }

                if (latestToken != null) {
                    log.debug("{}.getActiveToken() -> Active token found in Redis for user: {}", CLASS_NAME, userName);
                    return latestToken.getToken();
                }
            }

        } catch (Exception e) {
            log.error("{}.getActiveToken() -> Error getting active token for user {}: {}", CLASS_NAME, userName, e.getMessage());
        }

        // Fall back to API call
        log.debug("{}.getActiveToken() -> No Redis token found/exception, falling back to API for user: {}", CLASS_NAME, userName);
        String token = getActiveTokenViaAPI(userName);

        if (token == null) {
            log.warn("{}.getActiveToken() -> No active token found for user: {} (may be a newly created user)", CLASS_NAME, userName);
        }

        return token;
    }

    /**
     * Call authentication service API to get active token
     */
    private String getActiveTokenViaAPI(String userName) {

        // Resolved before the try block, so an exception thrown while choosing the bearer is not
        // caught by this method.
        String currentToken = getTokenFallbackAsServiceAccount(userName);
        try {
            String url = host + authEndpoint + "/user/" + userName + "/active-token";
            RestTemplate restTemplate = new RestTemplate();

            // This is blank only when both the request token and the service-account token are
            // missing; the method then returns the service-account token without calling the API.
            if(currentToken == null || currentToken.isBlank()) {
                log.error("{}.getActiveTokenViaAPI() -> Current Request Token is empty for user: {}", CLASS_NAME, userName);
                return this.serviceAccountTokenManager.getServiceAccountToken();
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(currentToken);
            HttpEntity<?> entity = new HttpEntity<>(headers);

            // With RestTemplate's default error handler, 4xx and 5xx replies throw and land in the
            // catch below, so the status test mainly separates 2xx replies from other codes.
            ResponseEntity<ActiveTokenResponse> response = restTemplate.exchange(
                url,
                HttpMethod.GET,
                entity,
                ActiveTokenResponse.class
            );

            if (response.getStatusCode().is2xxSuccessful()) {
                ActiveTokenResponse body = response.getBody();
                if (body != null && body.getToken() != null) {

                    return body.getToken();
                } else {
                    log.warn("{}.getActiveTokenViaAPI() -> Auth body null for {}. Falling back to internal bearer.", CLASS_NAME, userName);
                    // A 2xx reply without a token yields the bearer used for the call, which is
                    // either the caller's own token or the service-account token.
                    return currentToken;
                }
            }
        } catch (Exception e) {
            log.error("{}.getActiveTokenViaAPI() -> API call failed for user: {}. Error: {}", CLASS_NAME, userName, e.getMessage());
        }


        log.debug("{}.getActiveTokenViaAPI() -> Returning service account token as final resort.", CLASS_NAME);
        // Reached after a non-2xx status or any exception, so callers get the service-account
        // token rather than an error.
        return this.serviceAccountTokenManager.getServiceAccountToken();
    }

    /**
     * Fast token validation - Redis first, then basic JWT validation
     * This method NEVER makes API calls.
     */
    private String validateTokenFast(String token) {
        log.debug("{}.validateTokenFast() -> validating token", CLASS_NAME);
        // Blank or whitespace-only input is rejected before any parsing or Redis access.
        if (token == null || token.trim().isEmpty()) {
            return null;
        }

        try {

            // Extract token ID to check Redis cache
            String tokenId = jwtUtility.getTokenIdFromToken(token);

            if(tokenId == null || tokenId.isBlank()) {
                log.debug("{}.validateTokenFast() -> Could not extract token ID", CLASS_NAME);
                return null;
            }
            log.debug("{}.validateTokenFast() -> tokenId = {}", CLASS_NAME, tokenId);
            // The Redis record, not the JWT's own claims, decides validity: only tokens whose
            // record storeToken wrote and which is still present can pass.
            IActiveToken cachedToken = redisTokenService.getToken(tokenId);
            log.debug("{}.validateTokenFast() -> cachedToken = {}", CLASS_NAME, cachedToken);
            // An expired record is deleted through revokeToken, which also drops the user's
            // reverse-mapping key, so later getActiveToken scans no longer see it.
            if (cachedToken != null) {
                // Check if token is expired
                if(cachedToken.getExpiresAt().isAfter(LocalDateTime.now())) {
                    // If no username can be read from a live cached token, control falls through
                    // to the checks below, which also return null.
                    String username = jwtUtility.getUsernameFromToken(token);
                    if (username != null) {
                        log.debug("{}.validateTokenFast() -> Token validated from Redis cache for user: {}", CLASS_NAME, username);
                        return username;
                    }
                } else {
                    // Remove expired token from cache
                    redisTokenService.revokeToken(tokenId);
                    log.debug("{}.validateTokenFast() -> Expired token removed from cache: {}", CLASS_NAME, tokenId);
                    return null;
                }
            }

            // Tokens absent from Redis return null whether or not they parse; the parse only
            // changes what is logged.
            String username = jwtUtility.getUsernameFromToken(token);
            if (username != null) {
                // Token parses but is not in the cache - treated as not valid
                return null;
            } else {
                log.debug("{}.validateTokenFast() -> Invalid JWT signature", CLASS_NAME);
                return null;
            }
        } catch (Exception e) {
            log.error("{}.validateTokenFast() -> Token validation failed: {}", CLASS_NAME, e.getMessage());
            return null;
        }
    }

    /**
     * Returns the username for a token that passes validateTokenFast, or null for blank input, a
     * blank username or any exception, and does not throw.
     */
    public String validateToken(String token) {

        if (token == null || token.trim().isEmpty()) {
            log.warn("{}.validateToken() -> Token is null or empty", CLASS_NAME);
            return null;
        }

        try {
            // Fast validation - only check Redis and basic JWT validation
            final String userName = validateTokenFast(token);
            if (userName == null || userName.isBlank()) {
                return null;
            }

            return userName;
        } catch (Exception e) {
            log.error("{}.validateToken() -> Error validating token: {}", CLASS_NAME, e.getMessage());
            return null;
        }
    }

}
