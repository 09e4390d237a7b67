/*
 * Holds the prefixes put in front of Redis keys for each cached area: active requests, active
 * users, rate limits and chat responses, usage, history and file extracts. Interface fields are
 * implicitly public static final constants.
 */
package com.priroto.core.cache.redis;

/**
 * Key prefixes used for redis cache operations
 *
 */
public interface RedisCacheKeys {

    String ACTIVE_REQUEST_DETAILS_PREFIX_KEY = "active:request.details.01_oct_2024:";
    String ACTIVE_USERS_DETAILS_PREFIX_KEY = "active:user.details.01_oct_2024:";
    String RATE_LIMIT_PREFIX_KEY = "rate-limit.01_oct_2024:";

    String OPEN_AI_CHAT_RESPONSE_PREFIX_KEY = "open-ai-chat-response.01_oct_2024:";
    String OPEN_AI_CHAT_USAGE_PREFIX_KEY = "open-ai-chat-usage.01_oct_2024:";
    String OPEN_AI_CHAT_HISTORY_PREFIX_KEY = "open-ai-chat-history.01_oct_2024:";

    String OPEN_AI_CHAT_FIlE_EXTRACT_PREFIX_KEY = "open-ai-chat-file-extract.01_oct_2024:";

}
