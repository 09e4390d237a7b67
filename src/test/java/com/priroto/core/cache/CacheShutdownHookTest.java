/*
 * Checks that a dev-profile context with the Redis config, cache clearer and shutdown hook empties
 * Redis when it closes. A separate connection is opened before the context and closed only after
 * it. It writes a key inside the context and looks for it after close, so the check does not
 * depend on the context's own connection factory.
 */
package com.priroto.core.cache;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import com.priroto.core.cache.redis.CacheClearingComponent;
import com.priroto.core.cache.redis.CacheShutdownHook;
import com.priroto.core.config.RedisConfig;

/**
 * In dev, closing the context empties Redis while its connection factory still runs.
 */
class CacheShutdownHookTest {

	/**
	 * Supplies the connection factory that the context's Redis beans use.
	 */
	static class Redis {
		@Bean
		LettuceConnectionFactory redisConnectionFactory() {
			return new LettuceConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
		}
	}

	@Test
	void closingTheDevContextFlushesRedis() {
		LettuceConnectionFactory probe = new LettuceConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", 6379));
		// The factory must be initialized and started before the template can open connections
		// through it.
		probe.afterPropertiesSet();
		probe.start();
		StringRedisTemplate redis = new StringRedisTemplate(probe);
		try {
			new ApplicationContextRunner().withPropertyValues("redis.hostname=127.0.0.1")
					.withInitializer(context -> context.getEnvironment().setActiveProfiles("dev"))
					.withUserConfiguration(Redis.class, RedisConfig.class, CacheClearingComponent.class, CacheShutdownHook.class)
					.run(context -> redis.opsForValue().set("shutdown-probe", "x"));
			// By now run() has returned and closed the context, so the key can only be gone if
			// closing flushed Redis.
			assertThat(redis.hasKey("shutdown-probe")).isFalse();
		} finally {
			probe.destroy();
		}
	}
}
