/*
 * Mutable holder for seven string settings: an AES key, the name of the request header field to
 * read, and the HSF interface, version, group, method name and parameter type. Each field starts
 * with a default. Getters return the field as is, and setters store their argument without any
 * check. toString prints every setting but the key.
 */
package org.apache.shenyu.plugin.headerdecryptauth.config;

/**
 * Header解密恢复登录态插件配置
 *
 * 包含请求Header中AES加密登录名的解密配置，以及用于查询用户信息的HSF服务配置。
 */
public class HeaderDecryptAuthConfig {

    /**
     * AES加密密钥
     */
    private String aesKey = "";

    /**
     * 请求Header中存储加密登录名的字段名
     */
    private String headerFieldName = "login_name";

    /**
     * HSF服务接口名
     */
    private String hsfServiceInterface = "";

    /**
     * HSF服务版本
     */
    private String hsfServiceVersion = "1.0.0";

    /**
     * HSF服务分组
     */
    private String hsfServiceGroup = "";

    /**
     * HSF方法名
     */
    private String hsfMethodName = "selectUserByLoginName";

    /**
     * HSF方法参数类型
     */
    private String hsfParamType = "com.quanovio.authority.user.bo.UserIdBO";

    public String getAesKey() {
        return aesKey;
    }

    /**
     * No null or format check is made here, so a null argument replaces the default and later
     * readers get null back.
     */
    public void setAesKey(final String aesKey) {
        this.aesKey = aesKey;
    }

    public String getHeaderFieldName() {
        return headerFieldName;
    }

    /**
     * This replaces the default header field name, login_name, which is the value used when
     * nothing is set.
     */
    public void setHeaderFieldName(final String headerFieldName) {
        this.headerFieldName = headerFieldName;
    }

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

    /**
     * The parameter type is a fully qualified class name kept as plain text; this class never
     * loads or checks it.
     */
    public String getHsfParamType() {
        return hsfParamType;
    }

    public void setHsfParamType(final String hsfParamType) {
        this.hsfParamType = hsfParamType;
    }

    @Override
    public String toString() {
        // The AES key is always printed as three asterisks, whatever its value, so logging this
        // object never shows the key; every other field is printed raw.
        return "HeaderDecryptAuthConfig{"
                + "aesKey='***"
                + "', headerFieldName='" + headerFieldName + '\''
                + ", hsfServiceInterface='" + hsfServiceInterface + '\''
                + ", hsfServiceVersion='" + hsfServiceVersion + '\''
                + ", hsfServiceGroup='" + hsfServiceGroup + '\''
                + ", hsfMethodName='" + hsfMethodName + '\''
                + ", hsfParamType='" + hsfParamType + '\''
                + '}';
    }
}
