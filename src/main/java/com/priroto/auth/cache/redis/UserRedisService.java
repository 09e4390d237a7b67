/*
 * Caches APIUser objects in Redis as JSON strings. Each is keyed by the username after
 * UserUtility.verifyUserNameFormat has normalised it, and each write gets a ten-minute expiry.
 */
package com.priroto.auth.cache.redis;

import com.google.gson.Gson;
import com.priroto.core.user.APIUser;
import com.priroto.core.util.user.UserUtility;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.core.RedisTemplate;

// Not a bean: UserService caches through com.priroto.core.cache.redis.user.UserRedisService.
public class UserRedisService{


    @Autowired
    private UserUtility userUtility;

    @Qualifier("redisTemplate")
    @Autowired(required = true)
	private RedisTemplate<String, String> redisTemplate;


    @Autowired
    Gson gson;


    public void setValue(final APIUser user){
        String key = userUtility.verifyUserNameFormat(user.getUsername());
        redisTemplate.opsForValue().set(key, gson.toJson(user));
        // Each setValue call restarts the ten-minute lifetime, so a user who is written again
        // stays cached longer.
        redisTemplate.expire(key, 10, TimeUnit.MINUTES);
    }

    public APIUser getValue(final String userName){
        String key = userUtility.verifyUserNameFormat(userName);

        // A null or whitespace-only key returns null without touching Redis; a missing Redis key
        // yields a null string, which Gson.fromJson turns into null.
        if(key!=null && key.trim().length()>0){
            //check that the key is not null or blank
            return gson.fromJson(redisTemplate.opsForValue().get(key),APIUser.class);
        }else{
            return null;
        }

    }

    /**
     * Deletes the key exactly as given, skipping the username normalisation that the other methods
     * apply.
     */
    public void deleteKeyfromRedis(String key){
        redisTemplate.delete(key);
    }

}
