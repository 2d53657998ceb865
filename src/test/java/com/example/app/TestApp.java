/*
 * Declares the beans the Redis tests drive. Jobs carries the annotation-driven method locks, and
 * NightlyJob exposes its inherited class lock. RetryQueue and DropQueue consume Order messages
 * from list queues and record what their handlers receive in copy-on-write lists that the tests
 * poll.
 */
package com.example.app;

import com.bravaza.redisadmin.ListRedisMessage;
import com.bravaza.redisadmin.lock.RedisClassLock;
import com.bravaza.redisadmin.lock.RedisLock;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

/**
 * An application that only adds the library: it scans com.example.app alone.
 */
@SpringBootApplication
public class TestApp {

    @Component
    public static class Jobs {

        @RedisLock
        public void plain(Runnable body) {
            body.run();
        }

        /**
         * Locks on "order" plus the orderId argument's value, e.g. REDIS_LOCK:order:2, with a 60 s
         * expiry.
         */
        @RedisLock(keyPrefix = "order", keys = "orderId", expireSecond = 60)
        public String charge(String orderId, Runnable body) {
            body.run();
            return orderId;
        }

        /**
         * When the key is held, this waits for it to be freed; the test frees it after 500 ms,
         * within waitSecond.
         */
        @RedisLock(isSpin = true, waitSecond = 3, retrySecond = 1)
        public void spin(Runnable body) {
            body.run();
        }
    }

    @Component
    public static class NightlyJob extends RedisClassLock {

        public boolean start() {
            return lock();
        }

        public boolean finish() {
            return unLock();
        }
    }

    public static class Order {
        public String id;
        public int qty;
    }

    /** Waits for release, then records each message; answers false for "no" and throws for "boom" the first time. */
    @Component
    public static class RetryQueue extends ListRedisMessage<Order> {

        public final List<String> seen = new CopyOnWriteArrayList<>();

        /**
         * Holds onMessage until the test has published every message, so none is consumed early.
         */
        public final CountDownLatch release = new CountDownLatch(1);

        public String topic() {
            return "retry";
        }

        public boolean isRetry() {
            return true;
        }

        public boolean onMessage(Order order) throws Exception {
            release.await(10, TimeUnit.SECONDS);
            // Checked before adding, so the first delivery of "boom4" sees first = true and its
            // redelivery sees false.
            boolean first = !seen.contains(order.id + order.qty);
            seen.add(order.id + order.qty);
            if (first && order.id.equals("boom")) {
                throw new IllegalStateException("boom");
            }
            // False only for the first delivery of "no"; any later delivery of it, and every other
            // id, succeeds.
            return !first || !order.id.equals("no");
        }
    }

    @Component
    public static class DropQueue extends ListRedisMessage<Order> {

        public final List<String> seen = new CopyOnWriteArrayList<>();

        public String topic() {
            return "drop";
        }

        public boolean onMessage(Order order) {
            seen.add(order.id);
            // Always rejects; isRetry is not overridden here, and the test expects the message not
            // to return.
            return false;
        }
    }
}
