/*
 * Stores APIUser records in Redis as Gson JSON, keyed by the username as returned by
 * UserUtility.verifyUserNameFormat, and reads them back the same way; deletion uses the key
 * exactly as given, with no formatting step.
 */
package com.priroto.core.cache.redis.user;

import com.google.gson.Gson;
import com.priroto.core.user.APIUser;
import com.priroto.core.util.user.UserUtility;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service("apiUserRedisService")
public class UserRedisService {

	@Autowired
	private UserUtility userUtility;

	@Qualifier("redisTemplate")
	@Autowired(required = true)
	private RedisTemplate<String, String> redisTemplate;

	@Autowired
	Gson gson;

	public void setValue(final APIUser user) {
		String key = userUtility.verifyUserNameFormat(user.getUsername());
		redisTemplate.opsForValue().set(key, gson.toJson(user));
		// The expiry is set after each write, so every setValue restarts the ten-minute lifetime.
		redisTemplate.expire(key, 10L, TimeUnit.MINUTES);
	}

	public APIUser getValue(final String userName) {
		APIUser user = null;
		String key = userUtility.verifyUserNameFormat(userName);
		// A null or blank key skips Redis and returns null; a missing entry also yields null,
		// since Gson returns null for null input.
		if (key != null && key.trim().length() > 0) {
			user = gson.fromJson(redisTemplate.opsForValue().get(key), APIUser.class);
		}
		return user;
	}

	public void deleteKeyfromRedis(String key) {
		redisTemplate.delete(key);
	}
}
