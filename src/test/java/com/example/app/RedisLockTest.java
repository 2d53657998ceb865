/*
 * Checks, against a live Redis, the locking the library attaches to TestApp's annotated methods
 * and to its class-lock subclass. Method locks are expected under "REDIS_LOCK:" followed either by
 * the class name and the Method's toString form, or by a given prefix and an argument value. The
 * class lock is expected under "REDIS_GEN_LOCK:" plus the simple class name. Each test clears or
 * sets those keys itself before calling in.
 */
package com.example.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravaza.redisadmin.XFrameRedisProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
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
        // as if our key expired mid-call and another caller took it: it must stay
        jobs.plain(() -> redis.opsForValue().set(key, "held"));
        // The key set by the previous body still exists, so this call is expected to skip its
        // body, leaving runs at 1.
        jobs.plain(runs::incrementAndGet);
        assertEquals(1, runs.get());
        redis.delete(key);
        // The body's exception is expected to propagate unchanged, and the key still to be removed
        // afterwards.
        assertThrows(IllegalStateException.class, () -> jobs.plain(() -> {
            throw new IllegalStateException();
        }));
        assertFalse(redis.hasKey(key));
        assertFalse(properties.isKryo());
    }

    @Test
    void keysExpiryAndSpin() throws Exception {
        // With order 1 held in advance, charge("1") must not run its body, so ttls only gains the
        // 60 s expiry read while order 2's lock is held.
        redis.opsForValue().set("REDIS_LOCK:order:1", "held");
        List<Long> ttls = new ArrayList<>();
        jobs.charge("1", () -> ttls.add(0L));
        assertEquals("2", jobs.charge("2", () -> ttls.add(redis.getExpire("REDIS_LOCK:order:2"))));
        assertEquals(List.of(60L), ttls);
        redis.delete("REDIS_LOCK:order:1");
        String key = "REDIS_LOCK:" + TestApp.Jobs.class.getName() + ":" + TestApp.Jobs.class.getMethod("spin", Runnable.class);
        redis.opsForValue().set(key, "held");
        // Frees the key after 500 ms, inside spin's 3 s wait, so the spinning call is expected to
        // acquire it and run once.
        CompletableFuture.runAsync(() -> redis.delete(key), CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS));
        AtomicInteger runs = new AtomicInteger();
        jobs.spin(runs::incrementAndGet);
        assertEquals(1, runs.get());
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
        // Overwriting the value makes the lock look owned by another holder; finish is then
        // expected to fail and to leave the key in place.
        redis.opsForValue().set(key, "another instance");
        assertFalse(nightlyJob.finish());
        assertTrue(redis.hasKey(key));
    }
}
