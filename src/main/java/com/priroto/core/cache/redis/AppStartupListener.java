/*
 * In the dev profile with redis.hostname set, hands a cache flush to CacheClearingComponent when
 * the context is first refreshed.
 */
package com.priroto.core.cache.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "redis.hostname")
@Profile("dev")
public class AppStartupListener implements ApplicationListener<ContextRefreshedEvent> {
	
	@Autowired
	private CacheClearingComponent cacheClearingComponent;
	private boolean cacheCleared = false;
	
	@Override
	public void onApplicationEvent(final ContextRefreshedEvent event) {
		// ContextRefreshedEvent can fire more than once, for example on a context refresh, so this
		// flag limits the flush to the first event.
		if(!cacheCleared) {
			cacheClearingComponent.clearCache();
			cacheCleared = true; // Ensure this runs only once
		}
		
	}

}
