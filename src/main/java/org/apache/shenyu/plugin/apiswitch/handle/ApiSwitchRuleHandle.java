package org.apache.shenyu.plugin.apiswitch.handle;

/**
 * API Switch Plugin rule handle.
 * <p>
 * This handle specifies how the switch status is determined for a rule.
 * <p>
 * Configuration example:
 * {
 *   "typeCode": "API_SERVICE_IS_OPEN",
 *   "closedValue": "0",
 *   "servicePrefix": "/api",
 *   "checkRespCode": false
 * }
 */
public class ApiSwitchRuleHandle {

    /**
     * Code table type code for switch query (e.g., API_SERVICE_IS_OPEN).
     */
    private String typeCode = "API_SERVICE_IS_OPEN";

    /**
     * The value that indicates interface is closed (default "0").
     */
    private String closedValue = "0";

    /**
     * The service prefix to strip from the request path before querying
     * the code table (e.g. "/api").
     */
    private String servicePrefix;

    /**
     * Whether to check respCode == "0000" before treating
     * the interface as closed. When false (default), only codeName is checked.
     */
    private boolean checkRespCode;

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Null overwrites the "API_SERVICE_IS_OPEN" default instead of falling back to it.
     * setClosedValue does the same with "0".
     */
    public void setTypeCode(final String typeCode) {
        this.typeCode = typeCode;
    }

    public String getClosedValue() {
        return closedValue;
    }

    public void setClosedValue(final String closedValue) {
        this.closedValue = closedValue;
    }

    public String getServicePrefix() {
        return servicePrefix;
    }

    /**
     * This field has no default, so it stays null until set.
     */
    public void setServicePrefix(final String servicePrefix) {
        this.servicePrefix = servicePrefix;
    }

    public boolean isCheckRespCode() {
        return checkRespCode;
    }

    /**
     * This is a primitive boolean, so an unset handle reads false and cannot express "not
     * configured".
     */
    public void setCheckRespCode(final boolean checkRespCode) {
        this.checkRespCode = checkRespCode;
    }

    @Override
    public String toString() {
        // The boolean is printed without quotes, unlike the string fields.
        return "ApiSwitchRuleHandle{"
                + "typeCode='" + typeCode + '\''
                + ", closedValue='" + closedValue + '\''
                + ", servicePrefix='" + servicePrefix + '\''
                + ", checkRespCode=" + checkRespCode
                + '}';
    }
}
