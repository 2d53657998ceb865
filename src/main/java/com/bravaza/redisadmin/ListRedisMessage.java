/*
 * Implements a simple message queue on a Redis list whose key is "rm-" plus the subclass's topic.
 * publishMessage serializes an object to JSON and pushes it onto the list. readMessage pops
 * entries, turns them back into the subclass's type and hands each one to onMessage. When isRetry
 * returns true, a message that fails is queued again.
 */
package com.bravaza.redisadmin;

import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.TimeUnit;

import javax.persistence.MappedSuperclass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

@MappedSuperclass
public abstract class ListRedisMessage<T> {

    @Autowired protected StringRedisTemplate redisTemplate;

    protected ListRedisMessage() {
    }

    private static final Logger log = LoggerFactory.getLogger(ListRedisMessage.class);
    /**
     * Resolved from the concrete subclass's generic type argument through getClass(), and
     * readMessage uses it to deserialize each JSON entry.
     */
    private Class<T> targetClass = (Class<T>) ClassUtil.getTypeArgument(getClass());

    public abstract String topic();

    public boolean isRetry() {
        return false;
    }

    public void publishMessage(T obj) {
        // Pushing on the left while readMessage pops from the right gives first-in-first-out
        // order, and both use the same "rm-" prefix.
        this.redisTemplate.boundListOps("rm-" + this.topic()).leftPush(JSON.toJSONString(obj));
    }

    public abstract boolean onMessage(T obj) throws Exception;

    // Polls the topic list forever; failed messages are pushed back when retry is enabled.
    void readMessage() {
        while (true) {
            // This call waits up to one second and yields null on timeout, and isNotBlank skips
            // that case so the loop just polls again.
            String message = this.redisTemplate.opsForList().rightPop("rm-" + this.topic(), 1, TimeUnit.SECONDS);
            if (StrUtil.isNotBlank(message)) {
                T obj = JSON.parseObject(message, targetClass);

                try {
                    // A retried message goes back onto the left end, behind those already waiting;
                    // when retry is off, a false result or an exception drops it.
                    if (!this.onMessage(obj) && this.isRetry()) {
                        this.publishMessage(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (this.isRetry()) {
                        this.publishMessage(obj);
                    }
                }
            }
        }
    }
}
