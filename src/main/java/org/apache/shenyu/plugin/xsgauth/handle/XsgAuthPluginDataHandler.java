/*
 * Turns plugin and rule data pushed from the dashboard into state the plugin reads at request
 * time. handlerPlugin parses the plugin config JSON into a string map, fills a new XsgAuthConfig
 * with a default for each key and registers it in Singleton, replacing the earlier config.
 * handlerRule deserializes a rule's handle JSON into XsgAuthRuleHandle and stores it in the shared
 * CACHED_HANDLE under the key CacheKeyUtils derives from that rule. removeRule drops that same
 * key, and both rule paths do nothing when the handle is null.
 */
package org.apache.shenyu.plugin.xsgauth.handle;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.base.cache.CommonHandleCache;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.base.utils.BeanHolder;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.apache.shenyu.plugin.xsgauth.config.XsgAuthConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XsgAuth 插件数据处理器
 *
 * <p>负责：
 * <ol>
 *   <li>处理插件级别配置（{@link #handlerPlugin}）：解析 HSF 服务信息并存储到 Singleton，供插件执行时读取</li>
 *   <li>处理规则级别配置（{@link #handlerRule}）：将 {@link XsgAuthRuleHandle} 缓存</li>
 *   <li>规则删除时（{@link #removeRule}）：清除对应缓存</li>
 * </ol>
 */
public class XsgAuthPluginDataHandler implements PluginDataHandler {

    /**
     * 规则缓存
     */
    public static final Supplier<CommonHandleCache<String, XsgAuthRuleHandle>> CACHED_HANDLE = new BeanHolder<>(CommonHandleCache::new);

    private static final Logger LOG = LoggerFactory.getLogger(XsgAuthPluginDataHandler.class);

    /**
     * 处理插件数据：解析配置 JSON 并存储到 Singleton
     */
    @Override
    public void handlerPlugin(final PluginData pluginData) {
        // 解析 dashboard 下发的 plugin config JSON
        Map<String, String> configMap = GsonUtils.getInstance().toObjectMap(pluginData.getConfig(), String.class);

        // A new object is built on every push, so a reader still holding the previous config never
        // sees it partly overwritten.
        XsgAuthConfig config = new XsgAuthConfig();
        config.setHsfServiceInterface(Optional.ofNullable(configMap.get("hsfServiceInterface")).orElse(""));
        config.setHsfServiceVersion(Optional.ofNullable(configMap.get("hsfServiceVersion")).orElse("1.0.0"));
        config.setHsfServiceGroup(Optional.ofNullable(configMap.get("hsfServiceGroup")).orElse(""));
        config.setHsfMethodName(Optional.ofNullable(configMap.get("hsfMethodName")).orElse("selectUserByLoginName"));
        config.setHsfParamType(Optional.ofNullable(configMap.get("hsfParamType")).orElse("com.quanovio.authority.user.bo.UserIdBO"));
        // Only the literal false, in any case, turns blocking off: a missing key, true, or values
        // such as no or 0 all leave it true.
        config.setFailOnError(!"false".equalsIgnoreCase(configMap.get("failOnError")));

        // 存储到 Singleton，供插件执行时读取
        Singleton.INST.single(XsgAuthConfig.class, config);
        LOG.debug("[XsgAuth] Plugin config updated: {}", config);
    }

    /**
     * 处理规则数据：缓存 injectUserInfoToBody 配置
     */
    @Override
    public void handlerRule(final RuleData ruleData) {
        // With a null handle nothing is cached, and any entry already stored under this rule's key
        // stays as it was.
        Optional.ofNullable(ruleData.getHandle()).ifPresent(s -> {
            XsgAuthRuleHandle ruleHandle = GsonUtils.getInstance().fromJson(s, XsgAuthRuleHandle.class);
            // Skips a null deserialization result, so the cache never stores null for a rule.
            if (null != ruleHandle) {
                CACHED_HANDLE.get().cachedHandle(CacheKeyUtils.INST.getKey(ruleData), ruleHandle);
                LOG.debug("[XsgAuth] Rule handle cached: ruleId={}, handle={}", ruleData.getId(), ruleHandle);
            }
        });
    }

    /**
     * 规则删除时清除缓存
     */
    @Override
    public void removeRule(final RuleData ruleData) {
        // Uses the same key as handlerRule, so the entry removed is the one that method cached.
        Optional.ofNullable(ruleData.getHandle()).ifPresent(s ->
                CACHED_HANDLE.get().removeHandle(CacheKeyUtils.INST.getKey(ruleData)));
    }

    /**
     * 插件名称
     */
    @Override
    public String pluginNamed() {
        return PluginEnum.X_SG_AUTH.getName();
    }
}
