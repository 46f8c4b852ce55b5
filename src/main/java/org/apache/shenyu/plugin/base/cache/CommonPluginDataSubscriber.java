/*
 * Receives synced plugin, selector and rule changes, updates BaseDataCache first and then passes
 * the change to each handler whose pluginNamed() equals the data's plugin name. Because the cache
 * is written first, a handler already sees the new selector or rule lists. Removing a plugin only
 * drops its cache entry and calls no handler.
 */
package org.apache.shenyu.plugin.base.cache;

import java.util.List;
import java.util.function.Consumer;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;

/**
 * The gateway's plugin data subscriber: fills the caches and hands each change
 * to the data handlers of its plugin.
 */
public class CommonPluginDataSubscriber implements PluginDataSubscriber {

    /**
     * Handlers for every plugin; when several share a name, each of them is called.
     */
    private final List<PluginDataHandler> handlers;

    public CommonPluginDataSubscriber(final List<PluginDataHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void onSubscribe(final PluginData pluginData) {
        BaseDataCache.getInstance().cachePluginData(pluginData);
        handle(pluginData.getName(), handler -> handler.handlerPlugin(pluginData));
    }

    @Override
    public void unSubscribe(final PluginData pluginData) {
        BaseDataCache.getInstance().removePluginData(pluginData);
    }

    @Override
    public void onSelectorSubscribe(final SelectorData selectorData) {
        BaseDataCache.getInstance().cacheSelectData(selectorData);
        handle(selectorData.getPluginName(), handler -> handler.handlerSelector(selectorData));
    }

    @Override
    public void unSelectorSubscribe(final SelectorData selectorData) {
        BaseDataCache.getInstance().removeSelectData(selectorData);
        handle(selectorData.getPluginName(), handler -> handler.removeSelector(selectorData));
    }

    @Override
    public void onRuleSubscribe(final RuleData ruleData) {
        BaseDataCache.getInstance().cacheRuleData(ruleData);
        // Rules are routed by their own plugin name, not through their selector.
        handle(ruleData.getPluginName(), handler -> handler.handlerRule(ruleData));
    }

    @Override
    public void unRuleSubscribe(final RuleData ruleData) {
        BaseDataCache.getInstance().removeRuleData(ruleData);
        handle(ruleData.getPluginName(), handler -> handler.removeRule(ruleData));
    }

    private void handle(final String pluginName, final Consumer<PluginDataHandler> action) {
        // A null or unknown plugin name matches no handler, so the change then reaches only the
        // cache.
        handlers.stream().filter(handler -> handler.pluginNamed().equals(pluginName)).forEach(action);
    }
}
