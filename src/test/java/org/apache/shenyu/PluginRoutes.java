package org.apache.shenyu;

import java.util.List;

import org.apache.shenyu.common.dto.ConditionData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;

/**
 * Hands a plugin's data to the gateway: the plugin, enabled with its config, and one selector
 * (uri Ant pattern, handle) with one rule.
 */
public final class PluginRoutes {

    private PluginRoutes() {
    }

    /**
     * Publishes the plugin with a selector and rule for the pattern.
     *
     * @param subscriber the gateway's plugin data subscriber
     * @param plugin     the plugin name
     * @param config     the plugin config JSON, or null
     * @param pattern    the uri pattern
     * @param handle     the selector handle, or null
     */
    public static void publish(final PluginDataSubscriber subscriber, final String plugin, final String config,
                               final String pattern, final String handle) {
        publish(subscriber, plugin, config, pattern, handle, null);
    }

    /**
     * Publishes the plugin with a selector and rule (with its handle) for the pattern.
     *
     * @param subscriber the gateway's plugin data subscriber
     * @param plugin     the plugin name
     * @param config     the plugin config JSON, or null
     * @param pattern    the uri pattern
     * @param handle     the selector handle, or null
     * @param ruleHandle the rule handle, or null
     */
    public static void publish(final PluginDataSubscriber subscriber, final String plugin, final String config,
                               final String pattern, final String handle, final String ruleHandle) {
        PluginData pluginData = new PluginData();
        pluginData.setId(plugin);
        pluginData.setName(plugin);
        pluginData.setConfig(config);
        pluginData.setEnabled(true);
        subscriber.onSubscribe(pluginData);
        ConditionData uri = new ConditionData();
        uri.setParamType("uri");
        uri.setOperator("match");
        uri.setParamValue(pattern);
        SelectorData selector = new SelectorData();
        selector.setId(plugin + pattern);
        selector.setPluginName(plugin);
        selector.setEnabled(true);
        selector.setHandle(handle);
        selector.setConditionList(List.of(uri));
        subscriber.onSelectorSubscribe(selector);
        RuleData rule = new RuleData();
        rule.setId("r" + plugin + pattern);
        rule.setSelectorId(selector.getId());
        rule.setPluginName(plugin);
        rule.setEnabled(true);
        rule.setHandle(ruleHandle);
        subscriber.onRuleSubscribe(rule);
    }

    /**
     * The divide selector handle that sends requests to the backend stand-in.
     *
     * @return the handle JSON
     */
    public static String backend() {
        return "[{\"upstreamUrl\":\"" + BackendStandIn.url().replace("http://", "") + "\",\"protocol\":\"http://\"}]";
    }
}
