/*
 * Defines two RedisTemplate beans on the same connection factory: one for plain strings and one
 * that writes values as JSON with a Jackson 3 JsonMapper.
 */
package com.priroto.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJacksonJsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

import tools.jackson.databind.json.JsonMapper;

/**
 * The two templates the library injects: "redisTemplate" holds plain strings (JSON written by the
 * callers, hashes of strings), and the object template stores values as JSON.
 */
@Configuration
public class RedisConfig {

	@Bean
	public RedisTemplate<String, String> redisTemplate(RedisConnectionFactory connectionFactory) {
		RedisTemplate<String, String> template = new RedisTemplate<>();
		template.setConnectionFactory(connectionFactory);
		// The default serializer applies to every serializer not set explicitly, here keys,
		// values, hash keys and hash values alike, so everything is stored as plain strings.
		template.setDefaultSerializer(RedisSerializer.string());
		return template;
	}

	@Bean
	public RedisTemplate<String, Object> objectRedisTemplate(RedisConnectionFactory connectionFactory) {
		RedisTemplate<String, Object> template = new RedisTemplate<>();
		template.setConnectionFactory(connectionFactory);
		// Keys and hash keys stay plain strings, so they read the same as keys written through the
		// string template.
		template.setKeySerializer(RedisSerializer.string());
		template.setHashKeySerializer(RedisSerializer.string());
		// Only values are written as JSON; hash values are not set and fall back to the template's
		// default serializer.
		template.setValueSerializer(new GenericJacksonJsonRedisSerializer(JsonMapper.builder().build()));
		return template;
	}
}
