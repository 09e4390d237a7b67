package com.priroto.core.cache.redis.cleanup;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;

// Not a bean: com.priroto.core.cache.redis.CacheShutdownHook does this job.
@ConditionalOnProperty(name = "redis.hostname")
@Profile("dev")
public class CacheShutdownHook {

    @Autowired // Injects the CacheClearingComponent into this hook
    private CacheClearingComponent cacheClearingComponent;

    /**
     * Runs only on an orderly context close, so a killed process leaves Redis untouched. Spring
     * destroys this bean before its dependency, so the component is still usable.
     */
    @PreDestroy // Method to call when the application is shutting down
    public void clearCacheOnShutdown() {
        cacheClearingComponent.clearCache(); // Call the clearCache method in the CacheClearingComponent
    }

}
