package com.priroto.core.cache.redis.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Centralized provider for constructing consistent, namespaced Redis keys.
 * This class reads the base prefix from the application configuration
 * and provides methods to generate specific key patterns for different
 * application use cases.
 *
 * This ensures that all parts of the application use a unified key-building strategy,
 * making the caching layer easier to manage and debug.
 */
@Component
public class RedisKeyProvider {

    /**
     * The primary namespace for all Redis keys, injected from the
     * {@code priroto.redis.prefix} property.
     */
    @Value("${priroto.redis.prefix}")
    private String basePrefix;

    // --- Key Segments ---
    // Using private static final constants for segments that make up the key, so you will always have a consistent naming convention across you app

    private static final String JWT_TOKEN_SEGMENT = "active:jwt.token";
    /**
     * Segments containing ':' add nesting under the prefix. The four "active:" keys all fall under
     * "<prefix>:active:", so a pattern such as "<prefix>:active:*" would match every one of them.
     * Each segment must stay distinct, or two features would share keys.
     */
    private static final String REQ_PENDING_SEGMENT = "active:request.pending";
    private static final String REQ_DETAILS_SEGMENT = "active:request.details";
    private static final String USER_DETAILS_SEGMENT = "active:user.details";
    private static final String RATE_LIMIT_SEGMENT = "rate-limit";
    private static final String AI_RESPONSE_SEGMENT = "ai-chat-response";
    private static final String AI_USAGE_SEGMENT = "ai-chat-usage";
    private static final String AI_HISTORY_SEGMENT = "ai-chat-history";
    private static final String AI_FILE_EXTRACT_SEGMENT = "ai-chat-file-extract";

    /**
     * A private helper method to consistently combine the base prefix with a feature-specific segment.
     *
     * @param segment The feature-specific part of the key (e.g., "active:user.details").
     * @return A fully formed key, like "&lt;prefix&gt;:active:user.details:".
     */
    private String createKey(String segment) {
        // The trailing colon lets callers append an id directly: prefix "app" with "rate-limit"
        // gives "app:rate-limit:". The placeholder has no default, so a missing
        // priroto.redis.prefix property stops the context from starting rather than producing
        // keys without a prefix.
        return String.format("%s:%s:", basePrefix, segment);
    }

    /**
     * @return The key pattern for JWT tokens.
     */
    public String getJwtTokenKey() {
        return createKey(JWT_TOKEN_SEGMENT);
    }

    /**
     * @return The key pattern for pending requests.
     */
    public String getRequestPendingKey() {
        return createKey(REQ_PENDING_SEGMENT);
    }

    /**
     * @return The key pattern for request details.
     */
    public String getRequestDetailsKey() {
        return createKey(REQ_DETAILS_SEGMENT);
    }

    /**
     * @return The key pattern for caching user details.
     */
    public String getUserDetailsKey() {
        return createKey(USER_DETAILS_SEGMENT);
    }

    /**
     * @return The key pattern for storing rate-limiting data.
     */
    public String getRateLimitKey() {
        return createKey(RATE_LIMIT_SEGMENT);
    }

    /**
     * @return The key pattern for storing cached AI chat responses.
     */
    public String getAiChatResponseKey() {
        return createKey(AI_RESPONSE_SEGMENT);
    }

    /**
     * @return The key pattern for storing AI chat usage data.
     */
    public String getAiChatUsageKey() {
        return createKey(AI_USAGE_SEGMENT);
    }

    /**
     * @return The key pattern for storing AI chat history.
     */
    public String getAiChatHistoryKey() {
        return createKey(AI_HISTORY_SEGMENT);
    }

    /**
     * @return The key pattern for caching text extracted from files for AI chat.
     */
    public String getAiChatFileExtractKey() {
        return createKey(AI_FILE_EXTRACT_SEGMENT);
    }
}
