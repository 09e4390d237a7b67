/*
 * Empties the current Redis database behind each RedisTemplate bean in the Spring context, then
 * logs one warning. The bean is only created when the redis.hostname property is set.
 */
package com.priroto.core.cache.redis;

import com.priroto.core.logger.ILogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "redis.hostname")
public class InfuserCacheClearingComponent {

	private ILogger log = new ILogger(InfuserCacheClearingComponent.class);

	private final ApplicationContext applicationContext;

	@Autowired
	public InfuserCacheClearingComponent(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void clearCache() {
		// Retrieve all RedisTemplate beans from the application context
		String[] redisTemplateNames = applicationContext.getBeanNamesForType(RedisTemplate.class);
		for (String redisTemplateName : redisTemplateNames) {
			// The cast's key and value types do not matter, because only the template's connection
			// factory is used.
			RedisTemplate<String, Object> redisTemplate = (RedisTemplate<String, Object>) applicationContext
					.getBean(redisTemplateName, RedisTemplate.class);
			// Templates sharing one connection factory flush the same database more than once.
			redisTemplate.getConnectionFactory().getConnection().flushDb();
		}
		// This warning is logged even when no RedisTemplate beans exist and nothing was flushed.
		log.warnWithSeparator("InfuserCacheClearingComponent.clearCache() --> "
				+ "Redis cache cleared on Startup/Shutdown/On New user created!!");
	}
}
