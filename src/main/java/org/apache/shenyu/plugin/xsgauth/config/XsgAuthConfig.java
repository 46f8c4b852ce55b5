/*
 * Holds the plugin-level settings that XsgAuthPluginDataHandler builds from the dashboard's plugin
 * config JSON. They name the remote service interface, version, group, method and parameter type
 * to call, and say whether a failed call blocks the request. The field defaults match the ones the
 * handler falls back to for missing keys, so a new instance equals one built from a config that
 * has none of them. The handler registers the finished object in Singleton under this class, and
 * each config push replaces it with a new instance.
 */
package org.apache.shenyu.plugin.xsgauth.config;

/**
 * XsgAuth 插件配置类
 *
 * <p>通过 dashboard 下发的 plugin config 配置，对应 config key-value。
 */
public class XsgAuthConfig {

    /**
     * HSF 服务接口全限定名
     */
    private String hsfServiceInterface = "";

    /**
     * HSF 服务版本
     */
    private String hsfServiceVersion = "1.0.0";

    /**
     * HSF 服务分组
     */
    private String hsfServiceGroup = "";

    /**
     * HSF 调用的方法名（默认 selectUserByLoginName）
     */
    private String hsfMethodName = "selectUserByLoginName";

    /**
     * HSF 参数类型
     */
    private String hsfParamType = "com.quanovio.authority.user.bo.UserIdBO";

    /**
     * HSF 调用失败时是否阻断请求（默认 true）
     */
    private boolean failOnError = true;

    /**
     * Empty by default, and the handler also passes an empty string rather than null when the key
     * is absent.
     */
    public String getHsfServiceInterface() {
        return hsfServiceInterface;
    }

    public void setHsfServiceInterface(final String hsfServiceInterface) {
        this.hsfServiceInterface = hsfServiceInterface;
    }

    public String getHsfServiceVersion() {
        return hsfServiceVersion;
    }

    public void setHsfServiceVersion(final String hsfServiceVersion) {
        this.hsfServiceVersion = hsfServiceVersion;
    }

    public String getHsfServiceGroup() {
        return hsfServiceGroup;
    }

    public void setHsfServiceGroup(final String hsfServiceGroup) {
        this.hsfServiceGroup = hsfServiceGroup;
    }

    public String getHsfMethodName() {
        return hsfMethodName;
    }

    public void setHsfMethodName(final String hsfMethodName) {
        this.hsfMethodName = hsfMethodName;
    }

    public String getHsfParamType() {
        return hsfParamType;
    }

    public void setHsfParamType(final String hsfParamType) {
        this.hsfParamType = hsfParamType;
    }

    /**
     * True unless the config held the string false in some letter case.
     */
    public boolean isFailOnError() {
        return failOnError;
    }

    public void setFailOnError(final boolean failOnError) {
        this.failOnError = failOnError;
    }
}
