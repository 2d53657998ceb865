package com.example.app;

import com.bravaza.redisadmin.lock.RedisClassLock;
import com.bravaza.redisadmin.lock.RedisLock;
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
}
