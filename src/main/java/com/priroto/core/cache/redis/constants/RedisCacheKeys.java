/*
 * Holds the fixed string prefixes for Redis cache keys: login tokens, pending and detailed
 * requests, user details, rate limits, and the chat API's responses, usage, history, file extracts
 * and quotes.
 */
package com.priroto.core.cache.redis.constants;

public class RedisCacheKeys {
    /**
     * Each prefix ends with a colon, so changing any prefix string makes new keys differ from
     * those already stored.
     */
    public final static String ACTIVE_JWT_TOKEN_PREFIX_KEY = "active:jwt.token.09_sep_2025:";
    public final static String ACTIVE_REQUEST_PENDING_PREFIX_KEY = "active:request.pending.01_oct_2024:";
    public final static String ACTIVE_REQUEST_DETAILS_PREFIX_KEY = "active:request.details.01_oct_2024:";
    public final static String ACTIVE_USERS_DETAILS_PREFIX_KEY = "active:user.details.01_oct_2024:";
    /**
     * Unlike the first four prefixes, this one has no "active:" namespace.
     */
    public final static String RATE_LIMIT_PREFIX_KEY = "rate-limit.01_oct_2024:";

    //CHAT GPT APIs

    public final static String OPEN_AI_CHAT_RESPONSE_PREFIX_KEY = "open-ai-chat-response.01_oct_2024:";

    public static final String OPEN_AI_CHAT_USAGE_PREFIX_KEY = "open-ai-chat-usage.01_oct_2024:";

    public static final String OPEN_AI_CHAT_HISTORY_PREFIX_KEY = "open-ai-chat-history.01_oct_2024:";
    public static final String OPEN_AI_CHAT_FIlE_EXTRACT_PREFIX_KEY = "open-ai-chat-file-extract.01_oct_2024:";

    public static final String QUOTES_PREFIX_KEY = "open-ai-quotes.21_dec_2024:";
}
