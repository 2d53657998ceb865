/*
 * Drives two Redis list-backed queues end to end and checks the order in which their handlers see
 * messages. The retry queue rejects "no" and throws on "boom" at first delivery, so both are
 * expected to come back once, after "b". The drop queue's rejected message is expected not to be
 * seen again, and its list to be left empty.
 */
package com.example.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(properties = "xframe.redis.kryo=false")
class ListRedisMessageTest {

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    TestApp.RetryQueue retryQueue;

    @Autowired
    TestApp.DropQueue dropQueue;

    static TestApp.Order order(String id, int qty) {
        TestApp.Order order = new TestApp.Order();
        order.id = id;
        order.qty = qty;
        return order;
    }

    /**
     * Polls every 100 ms, up to 100 times (about 10 s), until the list reaches size; on timeout it
     * returns quietly and the following assertion fails.
     */
    static void await(List<String> seen, int size) throws InterruptedException {
        for (int i = 0; i < 100 && seen.size() < size; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void readsInOrderAndRetriesFailures() throws Exception {
        redis.delete(List.of("rm-retry", "rm-drop"));
        dropQueue.publishMessage(order("x", 1));
        for (String id : List.of("a", "no", "boom", "b")) {
            // qty is the id's length, so the recorded keys are a1, no2, boom4 and b1.
            retryQueue.publishMessage(order(id, id.length()));
        }
        retryQueue.release.countDown();
        await(retryQueue.seen, 6);
        assertEquals(List.of("a1", "no2", "boom4", "b1", "no2", "boom4"), retryQueue.seen);
        assertEquals(List.of("x"), dropQueue.seen);
        assertEquals(0, redis.opsForList().size("rm-drop"));
    }
}
