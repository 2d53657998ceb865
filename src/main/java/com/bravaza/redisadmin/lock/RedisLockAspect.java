package com.bravaza.redisadmin.lock;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class RedisLockAspect {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;


    @Pointcut("@annotation(com.bravaza.redisadmin.lock.RedisLock)")
    public void redisLockPointCut() {
    }


    @Around(value = "redisLockPointCut()")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        MethodSignature signature = (MethodSignature) point.getSignature();
        RedisLock redisLock = AnnotationUtils.findAnnotation(signature.getMethod(), RedisLock.class);
        // Key is keyPrefix, or else target class name and Method.toString(), then the value of each
        // argument that keys names, so calls with other values don't share a lock.
        String lockKey = "REDIS_LOCK:" + (redisLock.keyPrefix().isEmpty() ? point.getTarget().getClass().getName() + ":" + signature.getMethod() : redisLock.keyPrefix());
        List<String> parameterNames = Arrays.asList(signature.getParameterNames());
        for (String key : redisLock.keys()) {
            lockKey += ":" + point.getArgs()[parameterNames.indexOf(key)];
        }
        long waitUntil = System.currentTimeMillis() + redisLock.waitSecond() * 1000L;
        boolean lock;
        String value = UUID.randomUUID().toString();
        // The key expires after expireSecond seconds, so a lock whose holder dies still ends; with
        // isSpin, a held key is tried again every retrySecond seconds until waitSecond have passed.
        while (!(lock = stringRedisTemplate.opsForValue().setIfAbsent(lockKey, value, redisLock.expireSecond(), TimeUnit.SECONDS))
                && redisLock.isSpin() && System.currentTimeMillis() + redisLock.retrySecond() * 1000L <= waitUntil) {
            Thread.sleep(redisLock.retrySecond() * 1000L);
        }
        // 未拿到锁时直接返回，不能删除他人持有的锁
        if(!lock){
            return null;
        }
        try{
            return point.proceed();
        }finally {
            // Runs even if the method throws, so an exception still releases the key, unless it
            // expired and another call holds it now.
            stringRedisTemplate.execute(RedisClassLock.UNLOCK, Collections.singletonList(lockKey), value);
        }
    }

}
