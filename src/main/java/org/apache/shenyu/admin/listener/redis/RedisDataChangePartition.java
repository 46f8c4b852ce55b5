/*
 * Writes one slice of gateway config data to Redis as JSON strings. groupEnum chooses which of the
 * five lists is read, and only that list is used. call() first checks that the list is non-empty.
 * It then maps each item to a key "{SHENYU}:<group>:<id>", using the path for META_DATA and the
 * appKey for APP_AUTH, and sends the map as one pipelined write. Rules first pass through
 * buildRuleCacheInfo, which moves mock output data into separate "{SHENYU:MOCK}:" keys, and the
 * keys built are returned to the caller.
 */
package org.apache.shenyu.admin.listener.redis;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.ConfigGroupEnum;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.springboot.starter.redis.cache.ShenyuCacheClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * redis数据分片同步
 */
@Builder
@Data
public class RedisDataChangePartition implements Callable {

    private static final Logger log = LoggerFactory.getLogger(RedisDataChangePartition.class);

    private static final Logger LOG = LoggerFactory.getLogger(RedisDataChangePartition.class);

    /**
     * Client through which every pipelined write of this slice goes.
     */
    private ShenyuCacheClient shenyuCacheClient;

    private List<AppAuthData> appAuthDataList;

    private List<PluginData> pluginDataList;

    private List<SelectorData> selectorDataList;

    private List<RuleData> ruleDataList;

    private List<MetaData> metaDataList;

    /**
     * Selects both the list that checkParam and call read and the middle segment of each cache
     * key.
     */
    private ConfigGroupEnum groupEnum;

    @Override
    public Object call() {
        // A null or empty list for the group, or a group outside the five handled, ends here with
        // an empty key list and no Redis call.
        if (!checkParam()) {
            LOG.error("同步{}数据分片数据为空。", groupEnum.name());
            return new ArrayList<>();
        }
        long startTime = System.currentTimeMillis();
        Map<String, String> cacheInfo = null;
        Map<String, String> mockInfo = new HashMap<>(16);
        GsonUtils gsonUtils = GsonUtils.getInstance();
        switch (groupEnum) {
            case PLUGIN:
                // Collectors.toMap throws IllegalStateException when two items share an id, so a
                // slice with duplicate ids fails before anything is written.
                cacheInfo = pluginDataList.stream().collect(Collectors.toMap(
                        item -> "{SHENYU}:" + groupEnum.name() + ":" + item.getId(),
                        gsonUtils::toJson));
                shenyuCacheClient.setByPipeline(cacheInfo);
                break;
            case SELECTOR:
                cacheInfo = selectorDataList.stream().collect(Collectors.toMap(
                        item -> "{SHENYU}:" + groupEnum.name() + ":" + item.getId(),
                        gsonUtils::toJson));
                shenyuCacheClient.setByPipeline(cacheInfo);
                break;
            case RULE:
                cacheInfo = buildRuleCacheInfo(ruleDataList, mockInfo, gsonUtils);
                // Mock entries are written before the rule map, and a failure here is only logged,
                // so the rule write below still runs.
                if (CollectionUtil.isNotEmpty(mockInfo)) {
                    try {
                        shenyuCacheClient.setByPipeline(mockInfo);
                    } catch (Exception e) {
                        log.error("缓存mock数据发生异常：{}", e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
            case META_DATA:
                cacheInfo = metaDataList.stream().collect(Collectors.toMap(
                        item -> "{SHENYU}:" + groupEnum.name() + ":" + item.getPath(),
                        gsonUtils::toJson));
                break;
            case APP_AUTH:
                cacheInfo = appAuthDataList.stream().collect(Collectors.toMap(
                        item -> "{SHENYU}:" + groupEnum.name() + ":" + item.getAppKey(),
                        gsonUtils::toJson));
                break;
            default:
                LOG.error("未知类型");
                return new ArrayList<>();
        }
        // A failed write is only logged, and the method still returns the keys it built, so the
        // result does not show whether Redis was updated.
        try {
            shenyuCacheClient.setByPipeline(cacheInfo);
        } catch (Exception e) {
            log.error("同步{}数据发生异常：{}", groupEnum.name(), e.getMessage());
            e.printStackTrace();
        }
        LOG.info("同步{}数据到Redis，分片耗时：{}ms", groupEnum.name(), System.currentTimeMillis() - startTime);
        return new ArrayList<>(cacheInfo.keySet());
    }

    /**
     * Serialises each rule under "{SHENYU}:RULE:<id>". For a rule whose plugin is in
     * PluginEnum.getCanMockNames() and whose handle is non-empty, it moves the handle's
     * "outParaInfo" field into mockInfo under "{SHENYU:MOCK}:<rule name>". The RuleData objects
     * themselves are changed. Unlike toMap, put lets a later rule with the same id, or a later
     * mock entry with the same name, replace the earlier one.
     */
    private Map<String, String> buildRuleCacheInfo(List<RuleData> ruleDataList, Map<String, String> mockInfo,
                                                   GsonUtils gsonUtils) {
        Map<String, String> cacheInfo = new HashMap<>(ruleDataList.size());
        String prefix = "{SHENYU}:" + groupEnum.name() + ":";
        ruleDataList.forEach(item -> {
            if (PluginEnum.getCanMockNames().contains(item.getPluginName()) && StrUtil.isNotEmpty(item.getHandle())) {
                JSONObject divideRuleHandle = JSON.parseObject(item.getHandle());
                final Object outParaJson = divideRuleHandle.remove("outParaInfo");
                if (ObjectUtil.isNotEmpty(outParaJson)) {
                    mockInfo.put("{SHENYU:MOCK}:" + item.getName(), outParaJson.toString());
                }
                // Example: handle {"a":1,"b":null,"outParaInfo":{"x":2}} stores {"x":2} as mock
                // data and leaves a handle with a and b, and WriteMapNullValue keeps the null b
                // that fastjson drops by default.
                item.setHandle(divideRuleHandle.toString(SerializerFeature.WriteMapNullValue));
            }
            cacheInfo.put(prefix + item.getId(), gsonUtils.toJson(item));
        });
        return cacheInfo;
    }

    /**
     * True when the list matching groupEnum has at least one element, because
     * CollectionUtil.isNotEmpty is false for both null and empty lists.
     */
    private boolean checkParam() {
        switch (groupEnum) {
            case PLUGIN:
                return CollectionUtil.isNotEmpty(pluginDataList);
            case SELECTOR:
                return CollectionUtil.isNotEmpty(selectorDataList);
            case RULE:
                return CollectionUtil.isNotEmpty(ruleDataList);
            case META_DATA:
                return CollectionUtil.isNotEmpty(metaDataList);
            case APP_AUTH:
                return CollectionUtil.isNotEmpty(appAuthDataList);
            default:
                return false;
        }
    }
}
