package com.priroto.core.cache.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name="redis.hostname")
@Profile("dev")
public class CacheShutdownHook {
	 @Autowired
	    private CacheClearingComponent cacheClearingComponent;

	    /**
	     * Runs when the context starts closing, before its lifecycle beans (the Redis connection
	     * factory among them) stop, so the flush can still reach Redis.
	     */
	    @EventListener(ContextClosedEvent.class)
	    public void clearCacheOnShutdown() {
	        cacheClearingComponent.clearCache();
	       
	    }

}
