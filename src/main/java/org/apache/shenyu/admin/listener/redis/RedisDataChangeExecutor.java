package org.apache.shenyu.admin.listener.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.Builder;

import org.apache.shenyu.common.enums.ConfigGroupEnum;
import org.apache.shenyu.common.enums.DataEventTypeEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;

/**
 * Writes one group's change to Redis in partitions and announces it to the gateways.
 */
@Builder
public class RedisDataChangeExecutor {

    private final ExecutorService partitionPool;

    private final ShenyuCacheClient shenyuCacheClient;

    private final ConfigGroupEnum groupEnum;

    private final DataEventTypeEnum eventTypeEnum;

    /**
     * Runs the partitions on the pool and collects their keys; on DELETE removes those keys.
     * Then announces the change, with the data, on {@link ConfigGroupEnum#CHANGED_CHANNEL}.
     *
     * @param partitions the partitions
     * @throws InterruptedException when interrupted while waiting for a partition
     * @throws ExecutionException   when a partition failed
     */
    @SuppressWarnings("unchecked")
    public void doExecute(final List<RedisDataChangePartition> partitions) throws InterruptedException, ExecutionException {
        // Every partition is submitted before any result is awaited, so the partitions run
        // concurrently. Keys are still gathered in partition order.
        List<Future<?>> futures = new ArrayList<>();
        for (RedisDataChangePartition partition : partitions) {
            futures.add(partitionPool.submit(partition));
        }
        List<String> keys = new ArrayList<>();
        for (Future<?> future : futures) {
            // get() blocks. A failed partition surfaces as ExecutionException, and then nothing is
            // read, deleted or published.
            keys.addAll((List<String>) future.get());
        }
        // The values are read before a DELETE removes the keys, so the announcement still carries
        // the removed data.
        List<String> data = shenyuCacheClient.mget(keys);
        if (DataEventTypeEnum.DELETE == eventTypeEnum) {
            shenyuCacheClient.delete(keys);
        }
        // The data list follows the order of the keys, since mget returns values in key order.
        Map<String, Object> change = Map.of("group", groupEnum.name(), "eventType", eventTypeEnum.name(), "data", data);
        shenyuCacheClient.publish(ConfigGroupEnum.CHANGED_CHANNEL, GsonUtils.getInstance().toJson(change));
    }
}
