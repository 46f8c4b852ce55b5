/*
 * Turns the plugin's JSON config string into a CasConfig, gives every key that is absent a
 * default, and registers the result in Singleton.INST under the CasConfig class. Each call to
 * handlerPlugin builds a fresh object rather than patching the existing one. pluginNamed ties this
 * handler to the CAS plugin name.
 */
package org.apache.shenyu.plugin.cas.handle;

import java.util.Map;
import java.util.Optional;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.cas.config.CasConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CAS plugin data handler. Loads config from Plugin.config (pushed by Shenyu Admin).
 */
public class CasPluginDataHandler implements PluginDataHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CasPluginDataHandler.class);

    @Override
    public void handlerPlugin(final PluginData pluginData) {
        // Parses the config JSON into a string map; a key missing from the JSON makes get return
        // null, and the Optional chains below turn that null into a default.
        Map<String, String> configMap = GsonUtils.getInstance().toObjectMap(pluginData.getConfig(), String.class);
        CasConfig casConfig = new CasConfig();
        // An absent key becomes "", but a key that is present with an empty value also stays "".
        // An empty casServerInternalUrl then fails isNotBlank in getCasServiceValidateUrl, so
        // casServerUrl is used for validation.
        casConfig.setCasServerUrl(Optional.ofNullable(configMap.get("casServerUrl")).orElse(""));
        casConfig.setCasServerInternalUrl(Optional.ofNullable(configMap.get("casServerInternalUrl")).orElse(""));
        casConfig.setServiceUrl(Optional.ofNullable(configMap.get("serviceUrl")).orElse(""));
        casConfig.setPermissionApiUrl(Optional.ofNullable(configMap.get("permissionApiUrl")).orElse(""));
        casConfig.setExcludePaths(Optional.ofNullable(configMap.get("excludePaths")).orElse(""));
        // These defaults repeat CasConfig's field initializers. Every field is set explicitly
        // here, so a "" default would overwrite those initial values.
        casConfig.setLogoutPath(Optional.ofNullable(configMap.get("logoutPath")).orElse("/cas/logout"));
        casConfig.setUserQueryMode(Optional.ofNullable(configMap.get("userQueryMode")).orElse("http"));
        casConfig.setHsfServiceInterface(Optional.ofNullable(configMap.get("hsfServiceInterface")).orElse(""));
        casConfig.setHsfServiceVersion(Optional.ofNullable(configMap.get("hsfServiceVersion")).orElse("1.0.0"));
        casConfig.setHsfServiceGroup(Optional.ofNullable(configMap.get("hsfServiceGroup")).orElse(""));
        casConfig.setHsfMethodName(Optional.ofNullable(configMap.get("hsfMethodName")).orElse("selectUserDetailByUserId"));
        casConfig.setHsfParamType(Optional.ofNullable(configMap.get("hsfParamType")).orElse(""));
        casConfig.setLogoutUrlH5(Optional.ofNullable(configMap.get("logoutUrlH5")).orElse(""));
        casConfig.setH5HomePage(Optional.ofNullable(configMap.get("h5HomePage")).orElse(""));
        casConfig.setPortalWebUrl(Optional.ofNullable(configMap.get("portalWebUrl")).orElse(""));

        LOG.info("[ShenYu CAS] Plugin config synced from Admin, excludePaths={}", casConfig.getExcludePaths());
        // The config is stored only after every field is set, and this replaces any instance
        // stored by an earlier sync.
        Singleton.INST.single(CasConfig.class, casConfig);
    }

    @Override
    public String pluginNamed() {
        // Binds this handler to the CAS plugin's name.
        return PluginEnum.CAS.getName();
    }
}
