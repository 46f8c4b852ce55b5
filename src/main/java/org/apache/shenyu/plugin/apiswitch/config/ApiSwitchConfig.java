package org.apache.shenyu.plugin.apiswitch.config;

/**
 * API Switch Plugin configuration.
 * <p>
 * Read by the gateway via the Singleton mechanism.
 */
public class ApiSwitchConfig {

    /**
     * HSF service interface name for code table query (required).
     */
    private String hsfServiceInterface;

    /**
     * HSF service version (default "1.0.0").
     */
    private String hsfServiceVersion = "1.0.0";

    /**
     * HSF service group.
     */
    private String hsfServiceGroup;

    /**
     * HSF method name for code table query (default "getValueByCode").
     */
    private String hsfMethodName = "getValueByCode";

    /**
     * HSF parameter type for code table query.
     */
    private String hsfParamType = "com.quanovio.authority.cached.bo.CachedReqBO";

    public String getHsfServiceInterface() {
        return hsfServiceInterface;
    }

    /**
     * This field has no default, so it stays null until set. Every other HSF field except the
     * group starts with a value.
     */
    public void setHsfServiceInterface(final String hsfServiceInterface) {
        this.hsfServiceInterface = hsfServiceInterface;
    }

    public String getHsfServiceVersion() {
        return hsfServiceVersion;
    }

    /**
     * Passing null replaces the "1.0.0" default rather than falling back to it. The method name
     * and parameter type setters behave the same way.
     */
    public void setHsfServiceVersion(final String hsfServiceVersion) {
        this.hsfServiceVersion = hsfServiceVersion;
    }

    /**
     * Returns null when no group was configured, since the field has no default.
     */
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

    @Override
    public String toString() {
        // Every field is printed as stored. An unset field appears as 'null' inside quotes, not as
        // an empty string.
        return "ApiSwitchConfig{"
                + "hsfServiceInterface='" + hsfServiceInterface + '\''
                + ", hsfServiceVersion='" + hsfServiceVersion + '\''
                + ", hsfServiceGroup='" + hsfServiceGroup + '\''
                + ", hsfMethodName='" + hsfMethodName + '\''
                + ", hsfParamType='" + hsfParamType + '\''
                + '}';
    }
}
