/*
 * Ties the X-SG-Sign plugin name to the plugin data handling while ignoring every plugin, selector
 * and rule update. XsgSignPlugin reads its credentials from SignAuthDataCache, not from selector
 * or rule data.
 */
package org.apache.shenyu.plugin.xsgsign.handler;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;

/**
 * Plugin data handler for X-SG-Sign plugin.
 * This handler only reports the plugin name.
 */
public class XsgSignPluginDataHandler implements PluginDataHandler {

    /**
     * Nothing is stored, so plugin configuration changes have no effect on signature checks.
     */
    @Override
    public void handlerPlugin(final PluginData pluginData) {
        // No-op
    }

    @Override
    public void handlerSelector(final SelectorData selectorData) {
        // No-op
    }

    @Override
    public void removeSelector(final SelectorData selectorData) {
        // No-op
    }

    @Override
    public void handlerRule(final RuleData ruleData) {
        // No-op
    }

    @Override
    public void removeRule(final RuleData ruleData) {
        // No-op
    }

    /**
     * Returns the same name as XsgSignPlugin.named(), since both take it from
     * PluginEnum.X_SG_SIGN.
     */
    @Override
    public String pluginNamed() {
        return PluginEnum.X_SG_SIGN.getName();
    }
}
