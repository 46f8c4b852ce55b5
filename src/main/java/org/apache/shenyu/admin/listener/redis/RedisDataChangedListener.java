/*
 * Receives change notifications for plugins, selectors, rules, app auth and metadata and forwards
 * them to Redis in slices. Each handler cuts its list into chunks of SHARD_SIZE and wraps every
 * chunk in a RedisDataChangePartition tagged with the matching group. It then hands those
 * partitions to a RedisDataChangeExecutor, together with the shared client, thread pool and event
 * type. Errors from the executor are logged and not rethrown, so a failed push does not reach the
 * caller of the listener. notExist uses a flag key in Redis to decide whether the startup push
 * runs at all.
 */
package org.apache.shenyu.admin.listener.redis;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.shenyu.admin.listener.AbstractDataChangedInit;
import org.apache.shenyu.admin.listener.DataChangedListener;
import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.ConfigGroupEnum;
import org.apache.shenyu.common.enums.DataEventTypeEnum;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisDataChangedListener<T> extends AbstractDataChangedInit implements DataChangedListener {

    private static final Logger LOG = LoggerFactory.getLogger(RedisDataChangedListener.class);

    /**
     * 每次批量更新1000条数据
     */
    private static final Integer SHARD_SIZE = 1000;

    /**
     * Passed to every partition and executor built here, so all slices write through this one
     * client.
     */
    private final ShenyuCacheClient shenyuCacheClient;

    /**
     * Supplied from outside, and every executor built by the handlers receives this same pool.
     */
    private final ExecutorService partitionPool;

    public RedisDataChangedListener(ShenyuCacheClient shenyuCacheClient, ExecutorService partitionPool) {
        this.shenyuCacheClient = shenyuCacheClient;
        this.partitionPool = partitionPool;
    }

    @Override
    public void onPluginChanged(final List<PluginData> pluginDataList, final DataEventTypeEnum eventType) {
        // Profiler.begin is paired with Profiler.end in the closing log line, whose value fills
        // the elapsed-milliseconds slot.
        Profiler.begin();
        // An empty list gives no chunks, so the executor is called with an empty partition list.
        List<List<PluginData>> partitionList = ListUtil.partition(pluginDataList, SHARD_SIZE);
        List<RedisDataChangePartition> partitions = new ArrayList<>();
        // Each partition gets only its own chunk and the other list fields stay null, and the
        // group set here tells checkParam which list to test.
        partitionList.forEach(item -> {
            RedisDataChangePartition partition = RedisDataChangePartition.builder()
                    .shenyuCacheClient(shenyuCacheClient)
                    .groupEnum(ConfigGroupEnum.PLUGIN)
                    .pluginDataList(item)
                    .build();
            partitions.add(partition);
        });
        // Built anew on each call, so each notification gets its own executor carrying this event
        // type.
        RedisDataChangeExecutor executor = RedisDataChangeExecutor.builder()
                .partitionPool(partitionPool)
                .shenyuCacheClient(shenyuCacheClient)
                .groupEnum(ConfigGroupEnum.PLUGIN)
                .eventTypeEnum(eventType)
                .build();
        // Throwable is caught, Errors included, so a failed push is logged and the handler still
        // reaches its timing log.
        try {
            executor.doExecute(partitions);
        } catch (Throwable e) {
            LOG.error("插件数据推送Redis异常：{}", e.getMessage());
            e.printStackTrace();
        }

        LOG.info("插件数据同步完成，耗时：{}ms", Profiler.end());

    }

    @Override
    public void onSelectorChanged(final List<SelectorData> selectorDataList, final DataEventTypeEnum eventType) {
        Profiler.begin();
        List<List<SelectorData>> partitionList = ListUtil.partition(selectorDataList, SHARD_SIZE);
        List<RedisDataChangePartition> partitions = new ArrayList<>();
        partitionList.forEach(item -> {
            RedisDataChangePartition partition = RedisDataChangePartition.builder()
                    .shenyuCacheClient(shenyuCacheClient)
                    .groupEnum(ConfigGroupEnum.SELECTOR)
                    .selectorDataList(item)
                    .build();
            partitions.add(partition);
        });

        RedisDataChangeExecutor executor = RedisDataChangeExecutor.builder()
                .partitionPool(partitionPool)
                .shenyuCacheClient(shenyuCacheClient)
                .groupEnum(ConfigGroupEnum.SELECTOR)
                .eventTypeEnum(eventType)
                .build();
        try {
            executor.doExecute(partitions);
        } catch (Throwable e) {
            LOG.error("选择器数据推送Redis异常：{}", e.getMessage());
            e.printStackTrace();
        }

        LOG.info("选择器数据同步完成，总记{}条，耗时：{}ms", selectorDataList.size(), Profiler.end());

    }

    @Override
    public void onRuleChanged(final List<RuleData> ruleDataList, final DataEventTypeEnum eventType) {
        Profiler.begin();
        // The RULE group makes each partition split mock output data out of rule handles before
        // writing.
        List<List<RuleData>> partitionList = ListUtil.partition(ruleDataList, SHARD_SIZE);
        List<RedisDataChangePartition> partitions = new ArrayList<>();
        partitionList.forEach(item -> {
            RedisDataChangePartition partition = RedisDataChangePartition.builder()
                    .shenyuCacheClient(shenyuCacheClient)
                    .groupEnum(ConfigGroupEnum.RULE)
                    .ruleDataList(item)
                    .build();
            partitions.add(partition);
        });

        RedisDataChangeExecutor executor = RedisDataChangeExecutor.builder()
                .partitionPool(partitionPool)
                .shenyuCacheClient(shenyuCacheClient)
                .groupEnum(ConfigGroupEnum.RULE)
                .eventTypeEnum(eventType)
                .build();
        try {
            executor.doExecute(partitions);
        } catch (Throwable e) {
            LOG.error("规则数据推送Redis异常：{}", e.getMessage());
            e.printStackTrace();
        }
        LOG.info("规则数据同步完成，总记{}条，耗时：{}ms", ruleDataList.size(), Profiler.end());

    }

    @Override
    public void onAppAuthChanged(final List<AppAuthData> appAuthDataList, final DataEventTypeEnum eventType) {
        Profiler.begin();
        // Under the APP_AUTH group the partition keys these entries by appKey rather than by id.
        List<List<AppAuthData>> partitionList = ListUtil.partition(appAuthDataList, SHARD_SIZE);
        List<RedisDataChangePartition> partitions = new ArrayList<>();
        partitionList.forEach(item -> {
            RedisDataChangePartition partition = RedisDataChangePartition.builder()
                    .shenyuCacheClient(shenyuCacheClient)
                    .groupEnum(ConfigGroupEnum.APP_AUTH)
                    .appAuthDataList(item)
                    .build();
            partitions.add(partition);
        });

        RedisDataChangeExecutor executor = RedisDataChangeExecutor.builder()
                .partitionPool(partitionPool)
                .shenyuCacheClient(shenyuCacheClient)
                .groupEnum(ConfigGroupEnum.APP_AUTH)
                .eventTypeEnum(eventType)
                .build();
        try {
            executor.doExecute(partitions);
        } catch (Throwable e) {
            LOG.error("应用权限数据推送Redis异常：{}", e.getMessage());
            e.printStackTrace();
        }
        LOG.info("应用权限数据同步完成，总记{}条，耗时：{}ms", appAuthDataList.size(), Profiler.end());

    }

    @Override
    public void onMetaDataChanged(final List<MetaData> metaDataList, final DataEventTypeEnum eventType) {
        Profiler.begin();
        // Under the META_DATA group the partition keys these entries by path.
        List<List<MetaData>> partitionList = ListUtil.partition(metaDataList, SHARD_SIZE);
        List<RedisDataChangePartition> partitions = new ArrayList<>();
        partitionList.forEach(item -> {
            RedisDataChangePartition partition = RedisDataChangePartition.builder()
                    .shenyuCacheClient(shenyuCacheClient)
                    .groupEnum(ConfigGroupEnum.META_DATA)
                    .metaDataList(item)
                    .build();
            partitions.add(partition);
        });

        RedisDataChangeExecutor executor = RedisDataChangeExecutor.builder()
                .partitionPool(partitionPool)
                .shenyuCacheClient(shenyuCacheClient)
                .groupEnum(ConfigGroupEnum.META_DATA)
                .eventTypeEnum(eventType)
                .build();
        try {
            executor.doExecute(partitions);
        } catch (Throwable e) {
            LOG.error("元数据信息推送Redis异常：{}", e.getMessage());
            e.printStackTrace();
        }
        LOG.info("元数据信息同步完成，总记{}条，耗时：{}ms", metaDataList.size(), Profiler.end());

    }

    @Override
    protected boolean notExist() {
        if (ObjectUtil.isEmpty(shenyuCacheClient.get("SHENYU:INIT_FLAG", false))) {
            // 标记已初始化，12小时后过期
            shenyuCacheClient.set("SHENYU:INIT_FLAG", "INITED", 12 * 60 * 60);
            LOG.info("本次启动将更新redis缓存数据。");
            return true;
        }
        LOG.info("Reids缓存数据已初始化并未过期，本次启动不推送数据。");
        return false;
    }

}
