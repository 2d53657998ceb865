package com.bravaza.redisadmin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class XFrameRedisInit implements ApplicationRunner {

    private final StringRedisTemplate stringRedisTemplate;

    private static final Logger log = LoggerFactory.getLogger(XFrameRedisInit.class);

    public XFrameRedisInit(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    /**
     * Spring Boot calls this once after the application context has started, with the startup
     * arguments.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
    }
}
