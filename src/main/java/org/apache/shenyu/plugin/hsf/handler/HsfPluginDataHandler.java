package org.apache.shenyu.plugin.hsf.handler;

import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;

/**
 * Plugin data handler for the hsf plugin: the plugin takes what it calls from the metadata,
 * so this handler only reports the plugin name.
 */
public class HsfPluginDataHandler implements PluginDataHandler {

    /**
     * Same name as HsfPlugin.named().
     */
    @Override
    public String pluginNamed() {
        return PluginEnum.HSF.getName();
    }
}
