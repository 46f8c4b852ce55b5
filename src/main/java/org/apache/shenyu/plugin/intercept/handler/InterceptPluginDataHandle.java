/*
 * Keeps InterceptPlugin's per-rule settings in step with the rule data sent to the gateway. A rule
 * update parses the JSON handle into an InterceptRuleHandle and stores it in CACHED_HANDLE under
 * the same CacheKeyUtils key that the plugin looks up. A rule removal drops that entry. Selector
 * events only clear MetaDataCache.
 */
package org.apache.shenyu.plugin.intercept.handler;

import com.alibaba.fastjson.JSON;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.dto.convert.rule.impl.InterceptRuleHandle;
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
 * 拦截重复报文数据配置操作类
 */
public class InterceptPluginDataHandle implements PluginDataHandler {
    private static final Logger log = LoggerFactory.getLogger(InterceptPluginDataHandle.class);

    /**
     * The field is static so that InterceptPlugin reads this same cache; BeanHolder supplies a
     * CommonHandleCache made by CommonHandleCache::new.
     */
    public static final Supplier<CommonHandleCache<String, InterceptRuleHandle>> CACHED_HANDLE = new BeanHolder<>(CommonHandleCache::new);

    @Override
    public void handlerSelector(SelectorData selectorData) {
        MetaDataCache.getInstance().clean();
    }

    @Override
    public void removeSelector(SelectorData selectorData) {
        MetaDataCache.getInstance().clean();
    }

    @Override
    public void handlerRule(RuleData ruleData) {
        try {
            // A rule with a null handle is ignored, leaving any earlier cached handle and
            // MetaDataCache as they were.
            Optional.ofNullable(ruleData.getHandle()).ifPresent(s -> {
                InterceptRuleHandle interceptRuleHandle = GsonUtils.getInstance().fromJson(s, InterceptRuleHandle.class);
                CACHED_HANDLE.get().cachedHandle(CacheKeyUtils.INST.getKey(ruleData), interceptRuleHandle);
                MetaDataCache.getInstance().clean();
            });
        } catch (Exception e) {
            // A parse or caching failure is logged together with the rule as JSON and then
            // swallowed, so it never propagates out of handlerRule.
            log.error("\u5904\u7406\u89c4\u5219\u6570\u636e\u5f02\u5e38\uff1aRULE:{}", JSON.toJSONString(ruleData), e);
        }
    }

    @Override
    public void removeRule(RuleData ruleData) {
        // The entry is removed only when the incoming rule still carries a handle, but
        // MetaDataCache is cleared either way.
        Optional.ofNullable(ruleData.getHandle()).ifPresent(s -> CACHED_HANDLE.get().removeHandle(CacheKeyUtils.INST.getKey(ruleData)));
        MetaDataCache.getInstance().clean();
    }

    @Override
    public String pluginNamed() {
        return PluginEnum.INTERCEPT.getName();
    }
}
