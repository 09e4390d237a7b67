/*
 * Caches user details in Redis as JSON strings, under the key "user:" followed by the username as
 * returned by UserUtility.verifyUserNameFormat, and each write sets an expiry. setValue writes an
 * entry, getValue reads it back into a UserDetailsDto, and deleteKeyFromRedis removes it. All
 * three build the key the same way, so they address the same entry for a given username.
 * Serialization and Redis errors from setValue and getValue are rethrown as RuntimeException.
 */
package com.priroto.core.user.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priroto.core.user.dto.UserDetailsDto;
import com.priroto.core.util.user.UserUtility;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class UserRedisService {

	/**
	 * Expiry in minutes for each cached entry, 10 when the property is unset; every setValue call
	 * restarts the expiry.
	 */
	@Value("${priroto.cache.user.ttl.minutes:10}")
	private long userCacheTtlMinutes;

	private final UserUtility userUtility;

	private final StringRedisTemplate redisTemplate;
	private final ObjectMapper objectMapper;

	public UserRedisService(UserUtility userUtility, StringRedisTemplate redisTemplate, ObjectMapper objectMapper) {
		this.userUtility = userUtility;
		this.redisTemplate = redisTemplate;
		this.objectMapper = objectMapper;
	}

	public void setValue(final UserDetailsDto user) {
		try {
			String key = "user:" + userUtility.verifyUserNameFormat(user.getUsername());
			String json = objectMapper.writeValueAsString(user);
			redisTemplate.opsForValue().set(key, json, Duration.ofMinutes(userCacheTtlMinutes));
		} catch (Exception e) {
			throw new RuntimeException("Failed to cache user: " + user.getUsername(), e);
		}
	}

	public UserDetailsDto getValue(final String userName) {
		final String key = "user:" + userUtility.verifyUserNameFormat(userName);
		if (StringUtils.hasText(key)) {
			try {
				String json = redisTemplate.opsForValue().get(key);
				// A missing or expired key comes back as null and is returned as a cache miss, not
				// as an error.
				if (json == null)
					return null;
				return objectMapper.readValue(json, UserDetailsDto.class);
			} catch (Exception e) {
				throw new RuntimeException("Failed to read user from cache: " + userName, e);
			}
		}
		return null;
	}

	public void deleteKeyFromRedis(String userName) {
		String key = "user:" + userUtility.verifyUserNameFormat(userName);
		redisTemplate.delete(key);
	}
}
