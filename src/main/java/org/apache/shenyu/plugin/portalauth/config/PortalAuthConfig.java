/*
 * Holds the plugin-wide portal-auth settings: an AES key, the parameters for calling a remote
 * menu-access check, and a value tied to skipping that check. It is a plain mutable bean that the
 * plugin data handler fills and registers as a singleton. Its toString masks the key, so logging
 * the config does not print it.
 */
package org.apache.shenyu.plugin.portalauth.config;

public class PortalAuthConfig {

    private String aesKey;

    /**
     * Defaults to true. The handler sets it to false only when the configured value is "false", in
     * any letter case.
     */
    private boolean menuCheckEnabled = true;

    private String menuHsfServiceInterface;

    /**
     * This default and the two below match the fallbacks the data handler uses for missing keys,
     * so an unset key gives the same value either way.
     */
    private String menuHsfServiceVersion = "1.0.0";

    private String menuHsfServiceGroup;

    private String menuHsfMethodName = "hasAccessMenuService";

    private String menuHsfParamType = "com.quanovio.authority.menu.bo.HasAccessMenuReqBO";

    /**
     * Empty by default. The handler also falls back to an empty string when this key is absent.
     */
    private String skipMenuCheckValue = "";

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(final String aesKey) {
        this.aesKey = aesKey;
    }

    public boolean isMenuCheckEnabled() {
        return menuCheckEnabled;
    }

    public void setMenuCheckEnabled(final boolean menuCheckEnabled) {
        this.menuCheckEnabled = menuCheckEnabled;
    }

    public String getMenuHsfServiceInterface() {
        return menuHsfServiceInterface;
    }

    public void setMenuHsfServiceInterface(final String menuHsfServiceInterface) {
        this.menuHsfServiceInterface = menuHsfServiceInterface;
    }

    public String getMenuHsfServiceVersion() {
        return menuHsfServiceVersion;
    }

    public void setMenuHsfServiceVersion(final String menuHsfServiceVersion) {
        this.menuHsfServiceVersion = menuHsfServiceVersion;
    }

    public String getMenuHsfServiceGroup() {
        return menuHsfServiceGroup;
    }

    public void setMenuHsfServiceGroup(final String menuHsfServiceGroup) {
        this.menuHsfServiceGroup = menuHsfServiceGroup;
    }

    public String getMenuHsfMethodName() {
        return menuHsfMethodName;
    }

    public void setMenuHsfMethodName(final String menuHsfMethodName) {
        this.menuHsfMethodName = menuHsfMethodName;
    }

    public String getMenuHsfParamType() {
        return menuHsfParamType;
    }

    public void setMenuHsfParamType(final String menuHsfParamType) {
        this.menuHsfParamType = menuHsfParamType;
    }

    public String getSkipMenuCheckValue() {
        return skipMenuCheckValue;
    }

    public void setSkipMenuCheckValue(final String skipMenuCheckValue) {
        this.skipMenuCheckValue = skipMenuCheckValue;
    }

    @Override
    public String toString() {
        // Shows only whether aesKey is set, as *** or null, which keeps the key out of output such
        // as the handler's debug log line.
        return "PortalAuthConfig{"
                + "aesKey='" + (aesKey != null ? "***" : "null") + '\''
                + ", menuCheckEnabled=" + menuCheckEnabled
                + ", menuHsfServiceInterface='" + menuHsfServiceInterface + '\''
                + ", menuHsfServiceVersion='" + menuHsfServiceVersion + '\''
                + ", menuHsfServiceGroup='" + menuHsfServiceGroup + '\''
                + ", menuHsfMethodName='" + menuHsfMethodName + '\''
                + ", menuHsfParamType='" + menuHsfParamType + '\''
                + ", skipMenuCheckValue='" + skipMenuCheckValue + '\''
                + '}';
    }
}
