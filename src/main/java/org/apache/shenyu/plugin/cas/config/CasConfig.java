package org.apache.shenyu.plugin.cas.config;

import org.apache.commons.lang3.StringUtils;

/**
 * CAS plugin configuration.
 * Admin pushes values via Plugin.config JSON {@code {"casServerUrl": "http://..."}} → Shenyu Admin DB → plugin sync → Gateway.
 */
public class CasConfig {

    /**
     * CAS Server URL.
     */
    private String casServerUrl;

    /**
     * Internal URL of CAS Server for service validation (Gateway → CAS).
     * When empty, casServerUrl is used.
     */
    private String casServerInternalUrl;

    /**
     * Gateway service URL.
     */
    private String serviceUrl;

    /**
     * URL of the permission API.
     */
    private String permissionApiUrl;

    /**
     * Paths that bypass CAS authentication.
     */
    private String excludePaths;

    /**
     * Logout path. Defaults to /cas/logout.
     */
    private String logoutPath = "/cas/logout";

    /**
     * User info query mode: hsf or http. Defaults to http.
     */
    private String userQueryMode = "http";

    /**
     * HSF provider interface for user detail (e.g. com.example.UserService). HSF mode only.
     */
    private String hsfServiceInterface;

    /**
     * HSF service version. Default 1.0.0. HSF mode only.
     */
    private String hsfServiceVersion = "1.0.0";

    /**
     * HSF service group. HSF mode only.
     */
    private String hsfServiceGroup;

    /**
     * HSF method name. Default selectUserDetailByUserId. HSF mode only.
     */
    private String hsfMethodName = "selectUserDetailByUserId";

    /**
     * HSF method param type. HSF mode only.
     */
    private String hsfParamType;

    /**
     * H5 mobile logout URL.
     */
    private String logoutUrlH5;

    /**
     * H5 homepage URL.
     */
    private String h5HomePage;

    /**
     * PortalWeb URL for the user info API (HTTP mode).
     */
    private String portalWebUrl;

    public String getCasServerUrl() {
        return casServerUrl;
    }

    public void setCasServerUrl(final String casServerUrl) {
        this.casServerUrl = casServerUrl;
    }

    /**
     * Returns the raw value, which may be empty. To get the validation URL with the fallback
     * applied, use getCasServiceValidateUrl.
     */
    public String getCasServerInternalUrl() {
        return casServerInternalUrl;
    }

    public void setCasServerInternalUrl(final String casServerInternalUrl) {
        this.casServerInternalUrl = casServerInternalUrl;
    }

    /**
     * Returns the URL used for CAS service validation (internal URL when set, else casServerUrl).
     *
     * @return effective CAS server URL for validation
     */
    public String getCasServiceValidateUrl() {
        return StringUtils.isNotBlank(casServerInternalUrl) ? casServerInternalUrl : casServerUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(final String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getPermissionApiUrl() {
        return permissionApiUrl;
    }

    public void setPermissionApiUrl(final String permissionApiUrl) {
        this.permissionApiUrl = permissionApiUrl;
    }

    public String getExcludePaths() {
        return excludePaths;
    }

    public void setExcludePaths(final String excludePaths) {
        this.excludePaths = excludePaths;
    }

    /**
     * The "/cas/logout" field default only applies to instances built directly.
     * CasPluginDataHandler applies the same literal when the key is absent, so change both places
     * together.
     */
    public String getLogoutPath() {
        return logoutPath;
    }

    public void setLogoutPath(final String logoutPath) {
        this.logoutPath = logoutPath;
    }

    /**
     * The "http" field default is repeated in CasPluginDataHandler. The two must match, or the
     * mode will depend on how the object was created.
     */
    public String getUserQueryMode() {
        return userQueryMode;
    }

    public void setUserQueryMode(final String userQueryMode) {
        this.userQueryMode = userQueryMode;
    }

    public String getHsfServiceInterface() {
        return hsfServiceInterface;
    }

    public void setHsfServiceInterface(final String hsfServiceInterface) {
        this.hsfServiceInterface = hsfServiceInterface;
    }

    /**
     * The defaults "1.0.0" here and "selectUserDetailByUserId" for hsfMethodName are repeated in
     * CasPluginDataHandler. Keep both places in step.
     */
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

    public String getLogoutUrlH5() {
        return logoutUrlH5;
    }

    public void setLogoutUrlH5(final String logoutUrlH5) {
        this.logoutUrlH5 = logoutUrlH5;
    }

    public String getH5HomePage() {
        return h5HomePage;
    }

    public void setH5HomePage(final String h5HomePage) {
        this.h5HomePage = h5HomePage;
    }

    public String getPortalWebUrl() {
        return portalWebUrl;
    }

    public void setPortalWebUrl(final String portalWebUrl) {
        this.portalWebUrl = portalWebUrl;
    }

    @Override
    public String toString() {
        // This includes every configured URL and HSF setting, so logging it prints the full
        // configuration.
        return "CasConfig{"
                + "casServerUrl='" + casServerUrl + '\''
                + ", casServerInternalUrl='" + casServerInternalUrl + '\''
                + ", serviceUrl='" + serviceUrl + '\''
                + ", permissionApiUrl='" + permissionApiUrl + '\''
                + ", excludePaths='" + excludePaths + '\''
                + ", logoutPath='" + logoutPath + '\''
                + ", userQueryMode='" + userQueryMode + '\''
                + ", hsfServiceInterface='" + hsfServiceInterface + '\''
                + ", hsfServiceVersion='" + hsfServiceVersion + '\''
                + ", hsfServiceGroup='" + hsfServiceGroup + '\''
                + ", hsfMethodName='" + hsfMethodName + '\''
                + ", hsfParamType='" + hsfParamType + '\''
                + ", logoutUrlH5='" + logoutUrlH5 + '\''
                + ", h5HomePage='" + h5HomePage + '\''
                + ", portalWebUrl='" + portalWebUrl + '\''
                + '}';
    }
}
