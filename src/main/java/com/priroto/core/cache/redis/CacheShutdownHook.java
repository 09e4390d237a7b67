package com.priroto.core.cache.redis;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name="redis.hostname")
@Profile("dev")
public class CacheShutdownHook {
	 @Autowired
	    private CacheClearingComponent cacheClearingComponent;

	    /**
	     * Runs when the context closes. Because this bean depends on the clearing component, that
	     * component is still available here.
	     */
	    @PreDestroy
	    public void clearCacheOnShutdown() {
	        cacheClearingComponent.clearCache();
	       
	    }

}
