package com.bravaza.redisadmin.lock;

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
    public void dsPointCut() {
    }


    @Around(value = "dsPointCut()")
    public void around(ProceedingJoinPoint point) throws Throwable {
        MethodSignature signature = (MethodSignature) point.getSignature();
        // Key combines target class name and Method.toString(), so every call to one method shares
        // a lock whatever the arguments.
        String lockKey = "REDIS_LOCK:" + point.getTarget().getClass().getName() + ":" + signature.getMethod();
        RedisLock redisLock = AnnotationUtils.findAnnotation(signature.getMethod(), RedisLock.class);
        // No expiry is set; the key lives until the finally block below removes it.
        boolean lock = stringRedisTemplate.opsForValue().setIfAbsent(lockKey, signature.getParameterNames().toString());
        // 未拿到锁时直接返回，不能删除他人持有的锁
        if(!lock){
            return;
        }
        try{
            point.proceed();
        }finally {
            // Runs even if the method throws, so an exception still releases the key.
            stringRedisTemplate.delete(lockKey);
        }
    }

}
