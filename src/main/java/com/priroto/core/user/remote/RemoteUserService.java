package com.priroto.core.user.remote;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priroto.core.exception.user.UserNotFoundException;
import com.priroto.core.security.jwt.JWTTokenServiceClient;
import com.priroto.core.user.cache.UserRedisService;
import com.priroto.core.user.dto.AnonymousUser;
import com.priroto.core.user.dto.IUserDto;
import com.priroto.core.user.dto.UserDetailsDto;
import com.priroto.core.util.user.UserUtility;

import io.github.resilience4j.circuitbreaker.annotation.CircuitBreaker;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Resolves users by name in this order: the anonymous identity, then the Redis cache, then the
 * remote auth service. Successful remote results are written back to the cache.
 */
@Service
public class RemoteUserService {

    private final Logger log = LogManager.getLogger(RemoteUserService.class);

    private static final String CLASS_NAME = RemoteUserService.class.getSimpleName();

    private static final String CIRCUIT_BREAKER_NAME = "remoteUserService";

    private static final String USER_NOT_FOUND_MESSAGE = "User not found/No access!";

    @Value(value = "${priroto.auth.getuser.endpoint}")
    private String userEndpoint;

    @Value(value = "${priroto.auth.users.batch.endpoint}")
    private String userBatchEndpoint;

    @Value(value = "${priroto.auth.url}")
    private String prirotoAuthUrl;

    @Value(value = "${myapp.common.prefix.mapping}")
    private String requestMapping;

    @Value("${priroto.auth.anonymous-username:anonymoususer}")
    private String anonymousUsername;

    private final UserUtility userUtility;
    private final JWTTokenServiceClient authClientService;
    private final AnonymousUser anonymousUser;
    private final UserRedisService userRedisService;
    private final ObjectMapper objectMapper; // Inject ObjectMapper bean
    // The @CircuitBreaker annotations need a proxy, which these private self-calls never pass, so
    // the breaker and its fallbacks are applied through this instance.
    private final io.github.resilience4j.circuitbreaker.CircuitBreaker circuitBreaker =
            io.github.resilience4j.circuitbreaker.CircuitBreaker.ofDefaults(CIRCUIT_BREAKER_NAME);

    public RemoteUserService(UserUtility userUtility,
                             JWTTokenServiceClient authClientService,
                             AnonymousUser anonymousUser,
                             UserRedisService userRedisService,
                             ObjectMapper objectMapper) {  // Inject as parameter
        this.userUtility = userUtility;
        this.authClientService = authClientService;
        this.anonymousUser = anonymousUser;
        this.userRedisService = userRedisService;
        this.objectMapper = objectMapper;  // Use injected ObjectMapper
    }

    private boolean isAnonymousUser(String userNameRaw) {
        // Matches the configured anonymous name or the literal "anonymous", ignoring case. A null
        // name never matches.
        return anonymousUsername.equalsIgnoreCase(userNameRaw) || "anonymous".equalsIgnoreCase(userNameRaw);
    }

    /**
     * Get a single user by username
     * Priority: Cache → Remote (with Circuit Breaker)
     * @param userNameRaw The username
     * @return User or null if not found
     */
    public IUserDto getUser(String userNameRaw) {
        log.debug(CLASS_NAME + ".getUser() :: userNameRaw : {}", userNameRaw);

        // Check for anonymous user first
        if (isAnonymousUser(userNameRaw)) {
            return anonymousUser;
        }

        // Try cache first
        UserDetailsDto cachedUser = userRedisService.getValue(userNameRaw);
        if (cachedUser != null) {
            log.debug("Cache hit for user: {}", userNameRaw);
            return cachedUser;
        }

        // Remote fetch with circuit breaker
        return fetchSingleUserFromRemoteWithCircuitBreaker(userNameRaw);
    }

    /**
     * Get a single user by username (throws exception if not found)
     * @param userNameRaw The username
     * @return User
     * @throws UserNotFoundException if user not found
     */
    public IUserDto getUserOrThrowException(String userNameRaw){
        // Null here means either not found or a failed remote call; the two are not told apart.
        IUserDto dto = getUser(userNameRaw);

        if (dto == null) {
            throw new UserNotFoundException(USER_NOT_FOUND_MESSAGE + " :: userName = " + userNameRaw);
        }

        return dto;
    }

    /**
     * Get multiple users at once (BATCH FETCHING)
     * Priority: Cache → Remote Batch API (with Circuit Breaker)
     * @param userNames Set of usernames
     * @return Map of username → User
     */
    public Map<String, IUserDto> getUsers(Set<String> userNames) {
        // An empty set returns an empty map without any remote call. A null set throws here.
        log.debug(CLASS_NAME + ".getUsers() :: userNames count: {}", userNames.size());

        Map<String, IUserDto> result = new HashMap<>();
        Set<String> uncachedUsers = new HashSet<>();

        // First pass: retrieve from cache
        for (String userName : userNames) {
            // Anonymous names never reach the cache or the remote service.
            if (isAnonymousUser(userName)) {
                result.put(userName, anonymousUser);
                continue;
            }

            UserDetailsDto cachedUser = userRedisService.getValue(userName);
            if (cachedUser != null) {
                result.put(userName, cachedUser);
                log.debug("Cache hit for user: {}", userName);
            } else {
                uncachedUsers.add(userName);
            }
        }

        // Second pass: fetch uncached users in batch (if any)
        if (!uncachedUsers.isEmpty()) {
            log.debug("Fetching {} users from remote service", uncachedUsers.size());
            Map<String, IUserDto> remoteUsers = fetchUsersFromRemoteBatchWithCircuitBreaker(uncachedUsers);
            // Remote entries are keyed by the names the service returns, and they overwrite equal
            // keys. Requested names missing from the response are simply absent from the map.
            result.putAll(remoteUsers);
        }

        log.debug("Returning {} users total", result.size());
        return result;
    }

    // ========== Circuit Breaker Protected Methods ==========

    /**
     * Fetch single user from remote with Circuit Breaker protection
     */
    @CircuitBreaker(name = CIRCUIT_BREAKER_NAME, fallbackMethod = "fallbackFetchSingleUser")
    private IUserDto fetchSingleUserFromRemoteWithCircuitBreaker(String userNameRaw) {
        log.debug(CLASS_NAME + ".fetchSingleUserFromRemoteWithCircuitBreaker() :: userNameRaw: {}", userNameRaw);
        try {
            return circuitBreaker.executeSupplier(() -> fetchSingleUserFromRemote(userNameRaw));
        } catch (RuntimeException e) {
            return fallbackFetchSingleUser(userNameRaw, e);
        }
    }

    /**
     * Fetch multiple users from remote batch API with Circuit Breaker protection
     */
    @CircuitBreaker(name = CIRCUIT_BREAKER_NAME, fallbackMethod = "fallbackFetchUsersBatch")
    private Map<String, IUserDto> fetchUsersFromRemoteBatchWithCircuitBreaker(Set<String> userNames) {
        log.debug(CLASS_NAME + ".fetchUsersFromRemoteBatchWithCircuitBreaker() :: count: {}", userNames.size());
        try {
            return circuitBreaker.executeSupplier(() -> fetchUsersFromRemoteBatch(userNames));
        } catch (RuntimeException e) {
            return fallbackFetchUsersBatch(userNames, e);
        }
    }

    // ========== Fallback Methods (Circuit Breaker activated) ==========

    /**
     * Fallback for single user fetch when circuit is OPEN or service fails
     * Returns cached data if available, otherwise returns null
     */
    private IUserDto fallbackFetchSingleUser(String userNameRaw, Throwable throwable) {
        log.error(CLASS_NAME + ".fallbackFetchSingleUser() --> Circuit breaker triggered for user: {}. Error: {}",
                userNameRaw, throwable.getMessage());

        // Try to get from cache as fallback
        if (isAnonymousUser(userNameRaw)) {
            return anonymousUser;
        }

        // Repeats the cache lookup, so a Redis failure throws here too.
        UserDetailsDto cachedUser = userRedisService.getValue(userNameRaw);
        if (cachedUser != null) {
            log.debug("Fallback: Cache hit for user {}", userNameRaw);
            return cachedUser;
        }

        // No cached data available
        log.warn("Fallback: No cached data available for user {}. Returning null.", userNameRaw);
        return null;
    }

    /**
     * Fallback for batch user fetch when circuit is OPEN or service fails
     * Returns empty map - callers should handle partial results
     */
    private Map<String, IUserDto> fallbackFetchUsersBatch(Set<String> userNames, Throwable throwable) {
        log.error(CLASS_NAME + ".fallbackFetchUsersBatch() --> Circuit breaker triggered for batch. Error: {}",
                throwable.getMessage());

        // Returns an empty map, so getUsers yields only anonymous and cached entries.
        return new HashMap<>();
    }

    // ========== Core Remote Fetch Methods ==========

    /**
     * Fetch a single user from remote auth service
     * Called within circuit breaker context
     */
    private IUserDto fetchSingleUserFromRemote(String userNameRaw) {
        log.debug(CLASS_NAME + ".fetchSingleUserFromRemote. userNameRaw: {}", userNameRaw);

        try {
            // The normalized username is appended directly to the endpoint path. A malformed URL
            // is caught below and returns null.
            String urlString = prirotoAuthUrl + requestMapping + userEndpoint + userUtility.verifyUserNameFormat(userNameRaw);
            URL url = new URL(urlString);

            // The request carries the current user's token, so the remote service applies that
            // user's access.
            String bearerToken = authClientService.getCurrentUserActiveToken();

            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setBearerAuth(bearerToken);
            requestHeaders.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<String> requestEntity = new HttpEntity<>(null, requestHeaders);
            // A new RestTemplate with default settings is built on every call.
            RestTemplate restTemplate = new RestTemplate();

            ResponseEntity<UserDetailsDto> response =
                    restTemplate.exchange(url.toString(), HttpMethod.GET, requestEntity, UserDetailsDto.class);

            UserDetailsDto userDto = response.getBody();

            if (userDto != null) {
                log.debug(CLASS_NAME + ".fetchSingleUserFromRemote. userNameRaw: {} :: userDto : {}", userNameRaw, userDto);
                // If caching fails, the exception is rethrown below, and the fallback answers from
                // the cache.
                userRedisService.setValue(userDto);
            }

            return userDto;

        } catch (HttpClientErrorException.NotFound e) {
            log.warn("User not found: {}", userNameRaw);
            return null;
        } catch (Exception e) {
            log.error("Failed to fetch user {}: {}", userNameRaw, e.getMessage());
            // Re-throw to trigger circuit breaker
            throw new RuntimeException("User fetch failed", e);
        }
    }

    /**
     * Fetch multiple users from remote in a single batch request
     * Called within circuit breaker context
     */
    private Map<String, IUserDto> fetchUsersFromRemoteBatch(Set<String> userNames) {
        log.debug(CLASS_NAME + ".fetchUsersFromRemoteBatch() - userNames: {}", userNames);

        Map<String, IUserDto> result = new HashMap<>();

        try {
            String urlString = prirotoAuthUrl + requestMapping + userBatchEndpoint;
            URL url = new URL(urlString);

            String bearerToken = authClientService.getCurrentUserActiveToken();

            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setBearerAuth(bearerToken);
            requestHeaders.setContentType(MediaType.APPLICATION_JSON);

            // Send usernames as array in request body
            List<String> userNamesList = new ArrayList<>(userNames);
            // The usernames are sent as a JSON array in the POST body.
            HttpEntity<List<String>> requestEntity = new HttpEntity<>(userNamesList, requestHeaders);

            RestTemplate restTemplate = new RestTemplate();

            // Response maps each username to its user data
            ResponseEntity<Map> response =
                    restTemplate.exchange(url.toString(), HttpMethod.POST, requestEntity, Map.class);

            Map<String, Object> responseBody = response.getBody();

            // A missing body is treated as "no users", not as an error.
            if (responseBody == null) {
                log.warn("{}.fetchUsersFromRemoteBatch() - Empty response body for userNames: {}", CLASS_NAME, userNames);
                return result;
            }

            // Process each user in response
            for (Map.Entry<String, Object> entry : responseBody.entrySet()) {
                try {
                    // Convert the generic map value to UserDetailsDto
                    String json = objectMapper.writeValueAsString(entry.getValue());
                    UserDetailsDto user = objectMapper.readValue(json, UserDetailsDto.class);

                    // The user is added before caching, so a caching failure still leaves it in
                    // the result. Only a parse failure drops the entry.
                    result.put(entry.getKey(), user);

                    // Cache each user
                    userRedisService.setValue(user);

                } catch (Exception e) {
                    log.warn("Failed to parse user data for {}: {}", entry.getKey(), e.getMessage());
                }
            }

            return result;

        } catch (Exception e) {
            // Failures outside the per-entry loop, including the error status that RestTemplate
            // throws on, are rethrown. Any users parsed before the failure are discarded.
            log.error("{}.fetchUsersFromRemoteBatch() - Failed to fetch users in batch: {}", CLASS_NAME, e.getMessage(), e);
            // Re-throw to trigger circuit breaker
            throw new RuntimeException("Batch user fetch failed", e);
        }
    }
}
