package com.example.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravaza.redisadmin.XFrameRedisProperties;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(properties = "xframe.redis.kryo=false")
class RedisLockTest {

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    TestApp.Jobs jobs;

    @Autowired
    TestApp.NightlyJob nightlyJob;

    @Autowired
    XFrameRedisProperties properties;

    @Test
    void methodRunsOnlyWhileItsKeyIsFree() throws Exception {
        String key = "REDIS_LOCK:" + TestApp.Jobs.class.getName() + ":" + TestApp.Jobs.class.getMethod("plain", Runnable.class);
        redis.delete(key);
        AtomicInteger runs = new AtomicInteger();
        jobs.plain(runs::incrementAndGet);
        assertFalse(redis.hasKey(key));
        redis.opsForValue().set(key, "held");
        jobs.plain(runs::incrementAndGet);
        assertEquals(1, runs.get());
        redis.delete(key);
        assertThrows(IllegalStateException.class, () -> jobs.plain(() -> {
            throw new IllegalStateException();
        }));
        assertFalse(redis.hasKey(key));
        assertFalse(properties.isKryo());
    }

    @Test
    void classLock() {
        String key = "REDIS_GEN_LOCK:NightlyJob";
        redis.delete(key);
        assertTrue(nightlyJob.start());
        assertFalse(nightlyJob.start());
        long ttl = redis.getExpire(key);
        assertTrue(ttl > 0 && ttl <= 30);
        assertTrue(nightlyJob.finish());
        assertTrue(nightlyJob.start());
        nightlyJob.finish();
    }
}
