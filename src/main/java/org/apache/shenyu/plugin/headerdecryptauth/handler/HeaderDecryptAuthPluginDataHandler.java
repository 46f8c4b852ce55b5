/*
 * Turns the plugin's config JSON into a new HeaderDecryptAuthConfig and publishes it in a shared
 * singleton registry keyed by that class. Other code reads the settings from that registry, so
 * each call replaces the settings they see.
 */
package org.apache.shenyu.plugin.headerdecryptauth.handler;

import java.util.Map;
import java.util.Optional;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.headerdecryptauth.config.HeaderDecryptAuthConfig;

/**
 * Header解密恢复登录态插件数据处理器
 * 负责将ShenYu Admin下发的插件配置数据转换为内部配置对象
 */
public class HeaderDecryptAuthPluginDataHandler implements PluginDataHandler {

    @Override
    public void handlerPlugin(final PluginData pluginData) {
        // All config values are parsed as strings, so numbers or other JSON types arrive in string
        // form.
        Map<String, String> configMap = GsonUtils.getInstance().toObjectMap(
                pluginData.getConfig(), String.class);

        HeaderDecryptAuthConfig config = new HeaderDecryptAuthConfig();
        // A key that is missing or null gets the same default as the field initializer, so the two
        // agree. A key that is present but empty keeps its empty value.
        config.setAesKey(Optional.ofNullable(configMap.get("aesKey")).orElse(""));
        config.setHeaderFieldName(Optional.ofNullable(configMap.get("headerFieldName")).orElse("login_name"));
        config.setHsfServiceInterface(Optional.ofNullable(configMap.get("hsfServiceInterface")).orElse(""));
        config.setHsfServiceVersion(Optional.ofNullable(configMap.get("hsfServiceVersion")).orElse("1.0.0"));
        config.setHsfServiceGroup(Optional.ofNullable(configMap.get("hsfServiceGroup")).orElse(""));
        config.setHsfMethodName(Optional.ofNullable(configMap.get("hsfMethodName")).orElse("selectUserByLoginName"));
        config.setHsfParamType(Optional.ofNullable(configMap.get("hsfParamType")).orElse("com.quanovio.authority.user.bo.UserIdBO"));

        // This overwrites any earlier instance, so the latest update wins.
        Singleton.INST.single(HeaderDecryptAuthConfig.class, config);
    }

    @Override
    public String pluginNamed() {
        // The name must match the plugin name so that updates reach this handler.
        return PluginEnum.HEADER_DECRYPT_AUTH.getName();
    }
}
