package org.apache.shenyu.plugin.base.handler;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;

/**
 * Takes a plugin's synced data: its config, selectors and rules.
 */
public interface PluginDataHandler {

    /**
     * The plugin's data changed.
     *
     * @param pluginData the plugin data
     */
    default void handlerPlugin(PluginData pluginData) {
    }

    /**
     * A selector of the plugin changed.
     *
     * @param selectorData the selector
     */
    default void handlerSelector(SelectorData selectorData) {
    }

    /**
     * A selector of the plugin was removed.
     *
     * @param selectorData the selector
     */
    default void removeSelector(SelectorData selectorData) {
    }

    /**
     * A rule of the plugin changed.
     *
     * @param ruleData the rule
     */
    default void handlerRule(RuleData ruleData) {
    }

    /**
     * A rule of the plugin was removed.
     *
     * @param ruleData the rule
     */
    default void removeRule(RuleData ruleData) {
    }

    /**
     * The plugin's name.
     *
     * @return the name
     */
    String pluginNamed();
}
