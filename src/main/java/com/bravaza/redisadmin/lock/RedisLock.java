/*
 * Marks a method for RedisLockAspect, which runs it only while it holds a Redis key built from
 * keyPrefix and the named arguments.
 */
package com.bravaza.redisadmin.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisLock {

    String keyPrefix() default "";

    String [] keys() default {};

    boolean isSpin() default false;

    int expireSecond() default 10000;

    int waitSecond() default 50;

    int retrySecond() default 20;

}
