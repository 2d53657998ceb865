package com.bravaza.redisadmin.lock;

import java.util.concurrent.TimeUnit;

import javax.persistence.MappedSuperclass;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

@MappedSuperclass
public abstract class RedisClassLock {

    /**
     * redis key id
     */
    private final String REDIS_GEN_LOCK = "REDIS_GEN_LOCK:";

    private final String REDIS_GEN_LOCK_VALUE = "task-job-lock";

    /**
     * 超时时间 单位：秒
     */
    protected int TIME_OUT_SECOND = 30;

    @Autowired
    protected StringRedisTemplate stringRedisTemplate;


    protected boolean lock() {
        // One key per concrete subclass simple name, so all its instances share a lock; the key
        // expires after TIME_OUT_SECOND seconds if never released.
        return stringRedisTemplate.opsForValue().setIfAbsent(REDIS_GEN_LOCK + getClass().getSimpleName(), REDIS_GEN_LOCK_VALUE, TIME_OUT_SECOND, TimeUnit.SECONDS);
    }


    protected boolean unLock() {
        return stringRedisTemplate.delete(REDIS_GEN_LOCK + getClass().getSimpleName());
    }

}
