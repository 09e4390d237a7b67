package com.priroto.core.cache.redis.cleanup;

import com.priroto.core.logger.ILogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Exists only in "dev" with redis.hostname set, matching the startup listener and shutdown hook
 * that depend on it.
 */
// Not a bean: com.priroto.core.cache.redis.CacheClearingComponent does this job.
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

	/**
	 * Flushes the whole selected database of every RedisTemplate bean, not just keys this app
	 * wrote. With no templates it only logs. Templates sharing one factory flush the same database
	 * repeatedly.
	 */
	public void clearCache() {
		log.debug(CLASS_NAME + ".clearCache() -> called.");

		// Get all bean names of RedisTemplate type
		String[] redisTemplateNames = applicationContext.getBeanNamesForType(RedisTemplate.class);

		// Iterate through each RedisTemplate and flush the database
		for (String redisTemplateName : redisTemplateNames) {
			// getBean returns the raw type; the type arguments are never used because only the
			// connection factory is read.
			@SuppressWarnings("unchecked")
			RedisTemplate<String, Object> redisTemplate = (RedisTemplate<String, Object>) applicationContext
					.getBean(redisTemplateName, RedisTemplate.class);
			try (RedisConnection connection = redisTemplate.getConnectionFactory().getConnection()) {
				connection.flushDb();
			}
		}

		log.warnWithSeparator(CLASS_NAME
				+ ".clearCache() --> Redis cache cleared on Startup/Shutdown/On New user created!!");
	}
}
