/*
 * Flushes the Redis database behind every RedisTemplate bean, active only in the dev profile when
 * redis.hostname is set. clearCache runs when the startup and shutdown listeners call it, and also
 * here whenever a NewUserCreatedEvent is published, so creating a user wipes all cached data.
 */
package com.priroto.core.cache.redis;

import com.priroto.core.logger.ILogger;
import com.priroto.core.security.common.NewUserCreatedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "redis.hostname")
@Profile("dev")
public class CacheClearingComponent {
	
private static final String CLASS_NAME = "CacheClearingComponent";
	
	private ILogger log = new ILogger(CacheClearingComponent.class);
	private final ApplicationContext applicationContext;
	
	@Autowired
    public CacheClearingComponent(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
	
	public void clearCache() {
		// Templates are looked up by type when the method runs, so every RedisTemplate bean is
		// covered; two templates sharing one factory flush the same database twice.
		String[] redisTemplateNames = applicationContext.getBeanNamesForType(RedisTemplate.class);
		for (String redisTemplateName : redisTemplateNames) {
            @SuppressWarnings("unchecked")
            RedisTemplate<String, Object> redisTemplate = (RedisTemplate<String, Object>) applicationContext.getBean(redisTemplateName, RedisTemplate.class);			
            
            // get Redis connection from Redis template and clear cache from Redis
            try (RedisConnection connection = redisTemplate.getConnectionFactory().getConnection()) {
            	connection.flushDb();
            }
        }
		// Runs after the loop, so an exception from any flush skips this log line.
		log.warnWithSeparator(CLASS_NAME +".clearCache() --> Redis cache cleared on Startup/Shutdown/On New user created!!");
	}
	
	/**
	 * This is event listener which catch the event when new user is created 
	 * @param newUserCreatedEvent -> new user created event Dto
	 */
	@EventListener
	public void handleNewUserCreatedEvent(NewUserCreatedEvent newUserCreatedEvent) {
		log.debug(CLASS_NAME +".handleNewUserCreatedEvent() -> called.");
		this.clearCache();
	}
}
