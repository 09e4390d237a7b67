/*
 * Stores token records in Redis and reads them back. Each token is written twice with the same
 * TTL: the record goes under the prefix plus the token id. The token id goes under a per-user key
 * made of the prefix, "user:", the username and the token id, so a user's tokens can be found by
 * pattern. Reads accept either the stored object or a generic map, and the record and its
 * timestamps are rebuilt from the map form. Each public method catches and logs its own exceptions
 * and returns null, an empty set, -1 or nothing.
 */
package com.priroto.core.security.jwt;

import com.priroto.core.cache.redis.config.RedisKeyProvider;
import com.priroto.core.logger.ILogger;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RedisTokenService {

    private ILogger log = new ILogger(RedisTokenService.class);
    private static final String CLASS_NAME = RedisTokenService.class.getSimpleName();

    private final RedisTemplate<String, Object> redisTemplate;
    private final RedisKeyProvider redisKeyProvider;

    public RedisTokenService(RedisTemplate<String, Object> redisTemplate, RedisKeyProvider redisKeyProvider) {
        this.redisTemplate = redisTemplate;
        this.redisKeyProvider = redisKeyProvider;
    }

    /**
     * Store active token in Redis with automatic expiration
     */
    public void storeToken(IActiveToken tokenInfo, long ttlSeconds) {
        // Copies the interface into an ActiveTokenDto so the serializer always sees one concrete
        // class, whichever implementation the caller passed.
        try {
            // Convert interface to concrete object for Redis serialization
            ActiveTokenDto tokenDto = new ActiveTokenDto(
                tokenInfo.getTokenId(),
                tokenInfo.getUserName(),
                tokenInfo.getToken(),
                tokenInfo.getCreatedAt(),
                tokenInfo.getExpiresAt(),
                tokenInfo.getUserAgent(),
                tokenInfo.getIpAddress()
            );

            String key = getKey(tokenDto.getTokenId());
            redisTemplate.opsForValue().set(key, tokenDto, Duration.ofSeconds(ttlSeconds));

            // Also store reverse mapping: user -> tokenId for quick lookup
            String userTokenKey = getUserTokenKey(tokenDto.getUserName(), tokenDto.getTokenId());
            // Both keys get the same TTL, so the reverse mapping normally expires with the record;
            // a failure between the two writes leaves only the first one.
            redisTemplate.opsForValue().set(userTokenKey, tokenDto.getTokenId(), Duration.ofSeconds(ttlSeconds));

            log.getLogger().debug("{}.storeToken() -> Token stored in Redis: {} with TTL: {} seconds", CLASS_NAME, tokenDto.getTokenId(), ttlSeconds);
        } catch (Exception e) {
            log.getLogger().error("{}.storeToken() -> Error storing token in Redis: {}", CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Get active token from Redis
     */
    public IActiveToken getToken(String tokenId) {
        try {
            // The value comes back as the DTO itself or, when the serializer kept no type
            // information, as a map of its properties; both shapes are handled below.
            Object rawToken = redisTemplate.opsForValue().get(getKey(tokenId));
            if (rawToken == null) {
                return null;
            }

            // Try direct cast first if it's already an IActiveToken
            if (rawToken instanceof IActiveToken) {

                log.getLogger().debug("{}.getToken() -> Token retrieved from Redis (direct cast): {}", CLASS_NAME, tokenId);
                return (IActiveToken) rawToken;
            }

            // If it's a Map, convert it (with datetime handling)
            if (rawToken instanceof Map) {

                log.getLogger().debug("{}.getToken() -> Token retrieved from Redis (map conversion): {}", CLASS_NAME, tokenId);
                // Unchecked cast: a non-String value under one of the string keys raises
                // ClassCastException inside mapToActiveToken, which then returns null.
                return mapToActiveToken((Map<String, Object>) rawToken);
            }

            log.getLogger().warn("{}.getToken() -> Unexpected token type in Redis: {}", CLASS_NAME, rawToken.getClass().getName());
            return null;
        } catch (Exception e) {

            log.getLogger().error("{}.getToken() -> Error retrieving token from Redis: {}", CLASS_NAME, e.getMessage());
            return null;
        }
    }

    /**
     * Convert Map to ActiveToken with safe datetime parsing
     */
    private IActiveToken mapToActiveToken(Map<String, Object> tokenMap) {
        try {
            // Any cast, parse or unboxing failure in the fields makes the whole result null rather
            // than a partly filled record.
            return new ActiveTokenDto(
                (String) tokenMap.get("tokenId"),
                (String) tokenMap.get("userName"),
                (String) tokenMap.get("token"),
                parseDateTime(tokenMap.get("createdAt")),
                parseDateTime(tokenMap.get("expiresAt")),
                (String) tokenMap.get("userAgent"),
                (String) tokenMap.get("ipAddress")
            );
        } catch (Exception e) {

            log.getLogger().error("{}.mapToActiveToken() -> Error converting map to ActiveToken: {}", CLASS_NAME, e.getMessage());
            return null;
        }
    }

    /**
     * Parse datetime from various formats (String, Map, LocalDateTime)
     */
    private LocalDateTime parseDateTime(Object dateTimeObj) {
        if (dateTimeObj == null) {
            return null;
        }

        // If it's already a LocalDateTime
        if (dateTimeObj instanceof LocalDateTime) {
            return (LocalDateTime) dateTimeObj;
        }

        // If it's a String (ISO format)
        if (dateTimeObj instanceof String) {
            // Expects ISO local date-time text; any other text throws DateTimeParseException,
            // which mapToActiveToken catches.
            return LocalDateTime.parse((String) dateTimeObj);
        }

        // If it's a Map of date-time fields
        if (dateTimeObj instanceof Map) {
            // Matches a LocalDateTime serialized as its bean properties. A missing field other
            // than nano unboxes null and throws NullPointerException, which mapToActiveToken
            // catches, while a missing nano defaults to 0.
            Map<?, ?> dateMap = (Map<?, ?>) dateTimeObj;
            int year = (Integer) dateMap.get("year");
            int month = (Integer) dateMap.get("monthValue");
            int day = (Integer) dateMap.get("dayOfMonth");
            int hour = (Integer) dateMap.get("hour");
            int minute = (Integer) dateMap.get("minute");
            int second = (Integer) dateMap.get("second");
            int nano = dateMap.containsKey("nano") ? (Integer) dateMap.get("nano") : 0;

            return LocalDateTime.of(year, month, day, hour, minute, second, nano);
        }

        log.getLogger().warn("{}.parseDateTime() -> Unknown datetime format: {}", CLASS_NAME, dateTimeObj.getClass());
        return null;
    }

    /**
     * Remove token from Redis
     */
    public void revokeToken(String tokenId) {
        // The record is read before deleting so its username can rebuild the reverse-mapping key.
        // If the record is missing or unreadable, only the record key is deleted, and the user key
        // stays until its own TTL runs out.
        try {
            // Get token first to find user
            IActiveToken token = getToken(tokenId);

            // Remove token
            redisTemplate.delete(getKey(tokenId));

            // Remove user mapping
            if (token != null) {
                String userTokenKey = getUserTokenKey(token.getUserName(), tokenId);
                redisTemplate.delete(userTokenKey);
            }

            log.getLogger().debug("{}.revokeToken() -> Token revoked from Redis: {}", CLASS_NAME, tokenId);

        } catch (Exception e) {

            log.getLogger().error("{}.revokeToken() -> Error revoking token from Redis: {}", CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Get TTL of a token in Redis
     */
    public long getTokenTTL(String tokenId) {
        try {
            // getExpire returns seconds; Redis reports -2 for a missing key and -1 for a key with
            // no expiry, while null and errors are mapped to -1 here.
            Long ttl = redisTemplate.getExpire(getKey(tokenId));
            return ttl != null ? ttl : -1L;
        } catch (Exception e) {

            log.getLogger().error("{}.getTokenTTL() -> Error getting token TTL from Redis: {}", CLASS_NAME, e.getMessage());
            return -1L;
        }
    }

    /**
     * Get all token keys for a specific user
     */
    public Set<String> getUserTokens(String userName) {
        try {
            String pattern = getUserTokenPattern(userName);
            // Runs a KEYS pattern match over the keyspace; glob characters inside the username act
            // as wildcards.
            Set<String> keys = redisTemplate.keys(pattern);

            log.getLogger().debug("{}.getUserTokens() -> Found {} token keys for user: {}", CLASS_NAME, keys != null ? keys.size() : 0, userName);
            // Never returns null; the empty fallback set is immutable.
            return keys != null ? keys : Set.of();
        } catch (Exception e) {

            log.getLogger().error("{}.getUserTokens() -> Error getting user tokens from Redis: {}", CLASS_NAME, e.getMessage());
            return Set.of();
        }
    }

    /**
     * Format: {jwtTokenKey}user:{userName}:*
     */
    private String getUserTokenPattern(String userName) {
        // The pattern ends in ":*", so for user alice it matches every key of the form prefix +
        // "user:alice:" + tokenId.
        return redisKeyProvider.getJwtTokenKey() + "user:" + userName + ":*";
    }

    /**
     * Format: {jwtTokenKey}user:{userName}:{tokenId}
     */
    private String getUserTokenKey(String userName, String tokenId) {
        return redisKeyProvider.getJwtTokenKey() + "user:" + userName + ":" + tokenId;
    }

    /**
     * Helper: Generate key with jwt prefix
     * Format: {jwtTokenKey}{tokenId}
     */
    private final String getKey(String tokenId) {
        // Record keys and reverse-mapping keys share this prefix and differ only in what follows
        // it.
        return redisKeyProvider.getJwtTokenKey() + tokenId;
    }

}
