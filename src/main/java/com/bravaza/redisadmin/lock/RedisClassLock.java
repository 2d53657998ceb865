/*
 * Gives each subclass a Redis lock keyed by its simple class name. lock() sets the key only if it
 * is absent and lets it expire after TIME_OUT_SECOND seconds, while unLock() runs UNLOCK so the
 * key is deleted only while it still holds this instance's value.
 */
package com.bravaza.redisadmin.lock;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.persistence.MappedSuperclass;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;

@MappedSuperclass
public abstract class RedisClassLock {

    /**
     * redis key id
     */
    private final String REDIS_GEN_LOCK = "REDIS_GEN_LOCK:";

    /**
     * Random per instance, so instances of one subclass share the key but cannot release each
     * other's hold.
     */
    private final String REDIS_GEN_LOCK_VALUE = "task-job-lock:" + UUID.randomUUID();

    /**
     * Deletes KEYS[1] only while it holds ARGV[1], so a holder never frees a lock that another has
     * taken since.
     */
    static final RedisScript<Long> UNLOCK = RedisScript.of("if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    /**
     * 超时时间 单位：秒
     */
    protected int TIME_OUT_SECOND = 30;

    @Autowired
    protected StringRedisTemplate stringRedisTemplate;


    protected boolean lock() {
        return stringRedisTemplate.opsForValue().setIfAbsent(REDIS_GEN_LOCK + getClass().getSimpleName(), REDIS_GEN_LOCK_VALUE, TIME_OUT_SECOND, TimeUnit.SECONDS);
    }


    protected boolean unLock() {
        // True only when the script deleted the key, while 0 means it had expired or another
        // holder took it.
        return stringRedisTemplate.execute(UNLOCK, Collections.singletonList(REDIS_GEN_LOCK + getClass().getSimpleName()), REDIS_GEN_LOCK_VALUE) == 1;
    }

}
