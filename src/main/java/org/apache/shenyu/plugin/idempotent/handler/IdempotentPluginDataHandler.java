/*
 * Keeps a shared cache of idempotent rule settings in step with rule changes pushed to the
 * gateway. handlerRule parses a rule's JSON handle into an IdempotentRuleHandle and stores it
 * under the rule's cache key, and removeRule drops that entry. After changing the cache, both
 * clear the metadata cache.
 */
package org.apache.shenyu.plugin.idempotent.handler;

import com.alibaba.fastjson.JSON;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.convert.rule.impl.IdempotentRuleHandle;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.plugin.base.cache.CommonHandleCache;
import org.apache.shenyu.plugin.base.cache.MetaDataCache;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.base.utils.BeanHolder;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 幂等插件规则处理器
 */
public class IdempotentPluginDataHandler implements PluginDataHandler {

    private static final Logger log = LoggerFactory.getLogger(IdempotentPluginDataHandler.class);

    /**
     * One static cache shared by every reader of CACHED_HANDLE, with entries keyed by
     * CacheKeyUtils.INST.getKey(rule).
     */
    public static final Supplier<CommonHandleCache<String, IdempotentRuleHandle>> CACHED_HANDLE =
            new BeanHolder<>(CommonHandleCache::new);

    /**
     * 服务规则更新时，转换规则数据
     */
    @Override
    public void handlerRule(final RuleData ruleData) {

        try {
            // A rule with a null handle changes nothing here, not even the metadata cache.
            Optional.ofNullable(ruleData.getHandle()).ifPresent(s -> {
                IdempotentRuleHandle idempotentRuleHandle = GsonUtils.getInstance().fromJson(s, IdempotentRuleHandle.class);
                CACHED_HANDLE.get().cachedHandle(CacheKeyUtils.INST.getKey(ruleData), idempotentRuleHandle);
                MetaDataCache.getInstance().clean();
            });
        } catch (Exception e) {
            // Parse or cache errors are logged with the whole rule as JSON and not rethrown to the
            // caller.
            log.error("处理规则数据异常：RULE:{}", JSON.toJSONString(ruleData), e);
        }
    }

    /**
     * 删除服务时，删除服务下关联的规则数据
     */
    @Override
    public void removeRule(final RuleData ruleData) {
        // Only a rule with a handle removes an entry, but unlike handlerRule the metadata cache is
        // cleared in every case.
        Optional.ofNullable(ruleData.getHandle()).ifPresent(s -> CACHED_HANDLE.get().removeHandle(CacheKeyUtils.INST.getKey(ruleData)));
        MetaDataCache.getInstance().clean();
    }

    /**
     * 插件名
     */
    @Override
    public String pluginNamed() {
        return PluginEnum.IDEMPOTENT.getName();
    }
}
