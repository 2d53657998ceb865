/*
 * Once the Spring application has started, this runner starts one thread for each injected
 * ListRedisMessage bean, and each thread runs that bean's endless readMessage polling loop.
 */
package com.bravaza.redisadmin;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class XFrameRedisInit implements ApplicationRunner {

    private final StringRedisTemplate stringRedisTemplate;

    private final List<ListRedisMessage<?>> listRedisMessages;

    private static final Logger log = LoggerFactory.getLogger(XFrameRedisInit.class);

    public XFrameRedisInit(StringRedisTemplate stringRedisTemplate, List<ListRedisMessage<?>> listRedisMessages) {
        this.stringRedisTemplate = stringRedisTemplate;
        this.listRedisMessages = listRedisMessages;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        for (ListRedisMessage<?> listRedisMessage : listRedisMessages) {
            log.info("reading topic {}", listRedisMessage.topic());
            // Each topic gets its own thread because readMessage never returns, so a shared thread
            // would serve only the first topic and would block run.
            new Thread(listRedisMessage::readMessage).start();
        }
    }
}
