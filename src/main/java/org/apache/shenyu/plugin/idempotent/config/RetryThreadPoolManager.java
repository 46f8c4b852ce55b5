/*
 * Registers one Spring bean, the executor named idempotentTaskExecutor, whose pool size scales
 * with the processor count the JVM reports; Spring calls its shutdown when the context closes,
 * which waits for queued work up to the configured limit.
 */
package org.apache.shenyu.plugin.idempotent.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class RetryThreadPoolManager {

    private static final Logger log = LoggerFactory.getLogger(RetryThreadPoolManager.class);

    /**
     * 获得当前JVM可用的线程数
     */
    public static final int PROCESSORS = Runtime.getRuntime().availableProcessors();

    /**
     * 超过corePoolSize线程数量的线程最大空闲时间
     */
    public static final int KEEP_ALIVE_TIME = 10;

    /**
     * 队列的大小
     */
    private static final int QUEUE_CAPACITY = 200;

    private static final String THREAD_NAME_PREFIX = "shenyu-plugin-idepotent-thread-";

    /**
     * With 8 processors this gives 16 core threads, a queue of 200 tasks, then up to 32 threads; a
     * task arriving when all 32 are busy and the queue is full runs on the submitting thread
     * instead of being dropped.
     */
    @Bean(name = "idempotentTaskExecutor", destroyMethod = "shutdown")
    public ThreadPoolTaskExecutor init() {
        log.info("初始化幂等重试任务线程池，核心线程数：{}，最大线程数：{}", PROCESSORS * 2, PROCESSORS * 4);
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        taskExecutor.setCorePoolSize(PROCESSORS * 2);
        // 最大线程数
        taskExecutor.setMaxPoolSize(PROCESSORS * 4);
        // 队列大小
        taskExecutor.setQueueCapacity(QUEUE_CAPACITY);
        // 线程最大存活时间
        taskExecutor.setKeepAliveSeconds(KEEP_ALIVE_TIME);
        // 设置线程名字
        taskExecutor.setThreadNamePrefix(THREAD_NAME_PREFIX);
        // 拒绝策略（由调用线程处理该任务）
        taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // 线程池关闭时等待所有任务完成
        taskExecutor.setWaitForTasksToCompleteOnShutdown(true);
        // 配置线程池中的线程的最大等待时间，单位为秒(最长等待时间，防止无法正常关闭)
        taskExecutor.setAwaitTerminationSeconds(120);
        // Builds the underlying executor from the settings above, so every setter must run before
        // this call.
        taskExecutor.initialize();
        return taskExecutor;
    }

}
