/*
 * Checks that DubboConfigUtil.saveDubboConfig stores the config only from enabled plugin data with
 * a config. It also checks that the initializer runs only when the stored register is new or has
 * changed. The stored DubboRegisterConfig lives in the process-wide Singleton, so the null
 * assertion needs no earlier test in the same JVM to have stored one.
 */
package org.apache.shenyu.plugin.open.third.sign.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.convert.plugin.DubboRegisterConfig;
import org.apache.shenyu.common.utils.Singleton;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Saving the dubbo config: only from enabled plugin data, initializing only when it is new or changed.
 */
class DubboConfigUtilTest {

    @Test
    void savesEnabledConfigAndInitializesOnChange() {
        List<String> initialized = new ArrayList<>();
        // Disabled data is ignored even though its config is valid.
        DubboConfigUtil.saveDubboConfig(plugin(false, "{\"register\":\"zk://a\"}"), c -> initialized.add(c.getRegister()));
        // Enabled data with a null config stores nothing.
        DubboConfigUtil.saveDubboConfig(plugin(true, null), c -> initialized.add(c.getRegister()));
        assertNull(Singleton.INST.get(DubboRegisterConfig.class));
        DubboConfigUtil.saveDubboConfig(plugin(true, "{\"register\":\"zk://a\"}"), c -> initialized.add(c.getRegister()));
        // The same register again does not initialize a second time.
        DubboConfigUtil.saveDubboConfig(plugin(true, "{\"register\":\"zk://a\"}"), c -> initialized.add(c.getRegister()));
        DubboConfigUtil.saveDubboConfig(plugin(true, "{\"register\":\"zk://b\"}"), c -> initialized.add(c.getRegister()));
        assertEquals(List.of("zk://a", "zk://b"), initialized);
        assertEquals("zk://b", Singleton.INST.get(DubboRegisterConfig.class).getRegister());
    }

    private static PluginData plugin(final boolean enabled, final String config) {
        PluginData data = new PluginData();
        data.setEnabled(enabled);
        data.setConfig(config);
        return data;
    }
}
