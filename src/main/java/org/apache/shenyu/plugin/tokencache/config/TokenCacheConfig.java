/*
 * Holds the plugin-wide settings of the token-cache plugin as a mutable bean whose fields start
 * with defaults. TokenCachePluginDataHandler.handlerPlugin builds an instance from the plugin
 * config JSON with Gson and registers it as the process-wide singleton. Because the class has an
 * implicit no-arg constructor, Gson runs the field initializers first, so a key missing from the
 * JSON keeps the default set here rather than the value from an earlier config.
 */
package org.apache.shenyu.plugin.tokencache.config;

/**
 * Plugin-level configuration for the token-cache plugin.
 */
public class TokenCacheConfig {

    private String tokenHeaderName = "token";

    private String loginInfoSuffix = "_loginInfo";

    /**
     * This is a plain int with no range check in this class, so zero or a negative value from the
     * JSON is stored as given. A non-numeric JSON value makes Gson throw, which handlerPlugin
     * catches and logs, leaving the old config in place.
     */
    private int loginTokenExpire = 1800;

    private String successRespCodePattern = "0000";

    private String loginInfoKey = "loginInfoInCacheMap";

    /**
     * This is a free-form string that is not checked here; the default is "http", and any value
     * from the JSON is kept as written.
     */
    private String userQueryMode = "http";

    /**
     * The default is the empty string, not null, but an explicit JSON null still overwrites it
     * with null, because Gson assigns null to non-primitive fields.
     */
    private String permissionApiUrl = "";

    /**
     * The hsf fields are plain strings. Of these, only the version and the method name have
     * non-empty defaults, and the interface, group and parameter type start empty.
     */
    private String hsfServiceInterface = "";

    private String hsfServiceVersion = "1.0.0";

    private String hsfServiceGroup = "";

    private String hsfMethodName = "selectUserByLoginName";

    private String hsfParamType = "";

    public String getTokenHeaderName() {
        return this.tokenHeaderName;
    }

    public void setTokenHeaderName(final String tokenHeaderName) {
        this.tokenHeaderName = tokenHeaderName;
    }

    public String getLoginInfoSuffix() {
        return this.loginInfoSuffix;
    }

    public void setLoginInfoSuffix(final String loginInfoSuffix) {
        this.loginInfoSuffix = loginInfoSuffix;
    }

    public int getLoginTokenExpire() {
        return this.loginTokenExpire;
    }

    public void setLoginTokenExpire(final int loginTokenExpire) {
        this.loginTokenExpire = loginTokenExpire;
    }

    public String getSuccessRespCodePattern() {
        return this.successRespCodePattern;
    }

    public void setSuccessRespCodePattern(final String successRespCodePattern) {
        this.successRespCodePattern = successRespCodePattern;
    }

    public String getLoginInfoKey() {
        return this.loginInfoKey;
    }

    public void setLoginInfoKey(final String loginInfoKey) {
        this.loginInfoKey = loginInfoKey;
    }

    public String getUserQueryMode() {
        return this.userQueryMode;
    }

    public void setUserQueryMode(final String userQueryMode) {
        this.userQueryMode = userQueryMode;
    }

    public String getPermissionApiUrl() {
        return this.permissionApiUrl;
    }

    public void setPermissionApiUrl(final String permissionApiUrl) {
        this.permissionApiUrl = permissionApiUrl;
    }

    public String getHsfServiceInterface() {
        return this.hsfServiceInterface;
    }

    public void setHsfServiceInterface(final String hsfServiceInterface) {
        this.hsfServiceInterface = hsfServiceInterface;
    }

    public String getHsfServiceVersion() {
        return this.hsfServiceVersion;
    }

    public void setHsfServiceVersion(final String hsfServiceVersion) {
        this.hsfServiceVersion = hsfServiceVersion;
    }

    public String getHsfServiceGroup() {
        return this.hsfServiceGroup;
    }

    public void setHsfServiceGroup(final String hsfServiceGroup) {
        this.hsfServiceGroup = hsfServiceGroup;
    }

    public String getHsfMethodName() {
        return this.hsfMethodName;
    }

    public void setHsfMethodName(final String hsfMethodName) {
        this.hsfMethodName = hsfMethodName;
    }

    public String getHsfParamType() {
        return this.hsfParamType;
    }

    public void setHsfParamType(final String hsfParamType) {
        this.hsfParamType = hsfParamType;
    }
}
