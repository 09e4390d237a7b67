/*
 * Keeps the active request count in Redis under one key, so every instance that uses the same
 * Redis shares a single number. After each increment or decrement, the value is read back and
 * published as an ActiveRequestCountEvent, which is forwarded to the queue.
 */
package com.priroto.core.stats.requests;

import com.priroto.core.logger.ILogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RequestTrackingService {

    private static final String ACTIVE_REQUEST_COUNT_KEY = "active_request_count";
    private ILogger log = new ILogger(RequestTrackingService.class);
    private static final String CLASS_NAME = "RequestTrackingService";

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    public void incrementRequestCount() {
        // Redis INCR is atomic. A missing key is treated as 0, so the first request stores 1.
        redisTemplate.opsForValue().increment(ACTIVE_REQUEST_COUNT_KEY);
        publishActiveRequestCount();
    }

    public void decrementRequestCount() {
        Long currentCount = redisTemplate.opsForValue().decrement(ACTIVE_REQUEST_COUNT_KEY);
        // Clamps at zero. For example, a stored 0 decremented to -1 is logged and rewritten as
        // "0".
        if (currentCount != null && currentCount < 0) {
            log.error("RequestTrackingService.decrementRequestCount()--> Warning: Request count dropped below zero. Resetting to zero.");
            redisTemplate.opsForValue().set(ACTIVE_REQUEST_COUNT_KEY, "0");
        }
        publishActiveRequestCount();
    }

    public long getActiveRequestCount() {
        String count = redisTemplate.opsForValue().get(ACTIVE_REQUEST_COUNT_KEY);
        // An absent key reads as 0.
        return count != null ? Long.parseLong(count) : 0;
    }

    private void publishActiveRequestCount() {
        // Re-reads Redis instead of using the increment or decrement result, so the published
        // value includes changes other instances made in between.
        long count = getActiveRequestCount();
        log.debug("RequestTrackingService.publishActiveRequestCount()--> count = " + count);
        eventPublisher.publishEvent(new ActiveRequestCountEvent(this, count));
    }
}
