/*
 * When the plugin is enabled, parses its JSON config into a DubboRegisterConfig and runs the given
 * initializer only if no config is cached yet or the new one differs from the cached one.
 */
package org.apache.shenyu.plugin.open.third.sign.util;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.convert.plugin.DubboRegisterConfig;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;

public class DubboConfigUtil {
  
  public static void saveDubboConfig(final PluginData pluginData, Consumer<DubboRegisterConfig> initializeDubboConfig) {
    if (Objects.nonNull(pluginData) && Boolean.TRUE.equals(pluginData.getEnabled())) {
      final DubboRegisterConfig dubboRegisterConfig = GsonUtils.getInstance().fromJson(pluginData.getConfig(), DubboRegisterConfig.class);
      final DubboRegisterConfig exist = Singleton.INST.get(DubboRegisterConfig.class);
      if (Objects.isNull(dubboRegisterConfig)) {
        return;
      }
      // if the config is null or the config is updated
      if (Objects.isNull(exist) || !dubboRegisterConfig.equals(exist)) {
        initializeDubboConfig.accept(dubboRegisterConfig);
      }
      // Cached even when unchanged, so the next call compares against this config; a null parse
      // returns earlier and keeps the old one.
      Singleton.INST.single(DubboRegisterConfig.class, dubboRegisterConfig);
    }
  }
}
