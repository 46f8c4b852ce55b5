package org.apache.shenyu.sync.data.api;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;

/**
 * Takes the synced plugins, selectors and rules.
 */
public interface PluginDataSubscriber {

    /**
     * A plugin was created or changed.
     *
     * @param pluginData the plugin
     */
    void onSubscribe(PluginData pluginData);

    /**
     * A plugin was deleted.
     *
     * @param pluginData the plugin
     */
    void unSubscribe(PluginData pluginData);

    /**
     * A selector was created or changed.
     *
     * @param selectorData the selector
     */
    void onSelectorSubscribe(SelectorData selectorData);

    /**
     * A selector was deleted.
     *
     * @param selectorData the selector
     */
    void unSelectorSubscribe(SelectorData selectorData);

    /**
     * A rule was created or changed.
     *
     * @param ruleData the rule
     */
    void onRuleSubscribe(RuleData ruleData);

    /**
     * A rule was deleted.
     *
     * @param ruleData the rule
     */
    void unRuleSubscribe(RuleData ruleData);
}
