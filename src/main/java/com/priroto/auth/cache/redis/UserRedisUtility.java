/*
 * Caches APIUser objects in Redis as JSON under a caller-given key with a ten-minute expiry, reads
 * them back and deletes them; all methods share the injected template and Gson.
 */
package com.priroto.auth.cache.redis;

import com.google.gson.Gson;
import com.priroto.core.user.APIUser;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class UserRedisUtility {
	
	@Autowired
	@Qualifier("redisTemplate")
	private RedisTemplate<String, String> redisTemplate;


	@Autowired 
	Gson gson;

	
	public void setValue(final String key, APIUser user) {
		// Expiry is set by a separate call after the write, so each save restarts the ten-minute
		// timeout.
		redisTemplate.opsForValue().set(key, gson.toJson(user));
		
		//setting expiry of 10 min
		redisTemplate.expire(key, 10, TimeUnit.MINUTES);
	}
	
	public APIUser getValue(final String key) {

		APIUser user = null;
		// A null or blank key returns null without contacting Redis.
		if (key != null && key.trim().length() > 0) {
			String redisvalue = redisTemplate.opsForValue().get(key);
			user = gson.fromJson(redisvalue,APIUser.class);
		}
		return user;
	}
	
	public void deleteKeyfromRedis(String key) {
		redisTemplate.delete(key);
	}

}
