/*
 * Runs the Redis sync service's init() once after the Spring Boot application has started, as a
 * CommandLineRunner whose Order of 1 places it before runners with higher order values.
 */
package org.apache.shenyu.springboot.starter.sync.data.redis;

import jakarta.annotation.Resource;

import org.apache.shenyu.plugin.sync.data.redis.RedisSyncDataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Loads the initial data from Redis once the application has started.
 */
@Component
@Order(1)
public class RedisSyncDataInitRunner implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(RedisSyncDataInitRunner.class);

    @Resource
    private RedisSyncDataService redisSyncDataService;

    @Override
    public void run(String... args) throws Exception {
        log.info("从Redis拉取数据进行初始化开始。");
        // An exception thrown by init() propagates out of run(), and Spring Boot then fails the
        // application startup.
        redisSyncDataService.init();
        log.info("从Redis拉取数据进行初始化完成。");
    }
}
