/*
 * Implements a fixed-window request counter in Redis and records blocked requests in the remote
 * audit log. isAllowed counts hits per caller key, prefixed by the shared rate-limit key from
 * RedisKeyProvider. logRateLimitEvent, called separately, writes a warning and an audit entry
 * marked BLOCKED.
 */
package com.priroto.core.ratelimit;

import com.priroto.core.audit.RemoteAuditEventService;
import com.priroto.core.cache.redis.config.RedisKeyProvider;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RateLimitingService {

    private static final String CLASS_NAME = RateLimitingService.class.getSimpleName();
    private static final Logger log = LogManager.getLogger(RateLimitingService.class);

    private final RemoteAuditEventService remoteAuditService;
    private final StringRedisTemplate redisTemplate;
    private final RedisKeyProvider redisKeyProvider;

    public RateLimitingService(RemoteAuditEventService remoteAuditService,
                               StringRedisTemplate redisTemplate,
                               RedisKeyProvider redisKeyProvider) {
        this.remoteAuditService = remoteAuditService;
        this.redisTemplate = redisTemplate;
        this.redisKeyProvider = redisKeyProvider;
    }

    public boolean isAllowed(String key, int maxRequests, Duration timeWindow) {
        String redisKey =  redisKeyProvider.getRateLimitKey() + key;

        // INCR is atomic and creates a missing key at 1, so concurrent requests each receive a
        // distinct count.
        Long currentCount = redisTemplate.opsForValue().increment(redisKey);
        log.debug("{}.isAllowed() key = {} :: maxRequests = {} :: timeWindow = {} :: currentCount = {}", CLASS_NAME, key, maxRequests, timeWindow, currentCount);

        // Spring returns null here in pipeline or transaction mode. Treating that as a denial
        // keeps the limit closed when no count is known.
        if (currentCount == null) {
            log.warn("{}.isAllowed() -> increment returned null for key: {}", CLASS_NAME, redisKey);
            return false;
        }

        // The expiry is set only by the first hit, so the window starts then and later hits don't
        // extend it. With maxRequests 5, the sixth call in a window returns false until the key
        // expires and counting restarts at 1.
        if (currentCount == 1) {
            redisTemplate.expire(redisKey, timeWindow.getSeconds(), TimeUnit.SECONDS);
        }

        return currentCount <= maxRequests;
    }

    public void logRateLimitEvent(String type, String identifier, String reason) {
        logRateLimitEvent(type,identifier,reason,null,null);
    }

    public void logRateLimitEvent(String type, String identifier, String reason, String ipAddress, String userAgent) {

        log.warn("{}.logRateLimitEvent():Rate limit triggered - Type: {}, Identifier: {}, Reason: {}",
                CLASS_NAME, type, identifier, reason);

        String comments = "RateLimit exceeded.  type = " + type + " :: identifier = " + identifier + " :: reason = " + reason;

        // The audit entry has outcome BLOCKED and status 429, the HTTP Too Many Requests code.
        remoteAuditService.log(null, CLASS_NAME, "logRateLimitEvent", identifier, comments, ipAddress, userAgent, "BLOCKED", 429);
    }

}
