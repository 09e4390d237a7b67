package com.priroto.core.cache.redis.cleanup;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Only created under the "dev" profile and when redis.hostname is set, so other environments never
 * flush Redis at startup.
 */
// Not a bean: com.priroto.core.cache.redis.AppStartupListener does this job.
@ConditionalOnProperty(name = "redis.hostname")
@Profile("dev")
public class AppStartupListener implements ApplicationListener<ContextRefreshedEvent> {

    @Autowired // Injects the CacheClearingComponent into this listener
    private CacheClearingComponent cacheClearingComponent;

    private boolean cacheCleared = false; // Flag to prevent clearing cache multiple times

    /**
     * ContextRefreshedEvent can fire again on each refresh of this or a child context; the flag
     * limits the flush to the first event this bean sees.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Check if the cache has already been cleared
        if (!cacheCleared) {
            cacheClearingComponent.clearCache(); // Call the clearCache method in the CacheClearingComponent
            cacheCleared = true; // Set the flag to true to prevent clearing cache multiple times
        }
    }
}
