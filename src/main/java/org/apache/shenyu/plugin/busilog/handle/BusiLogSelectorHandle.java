/*
 * Mutable bean of string settings for one selector of the business-log plugin, which
 * BusiLogPluginDataHandler parses from the selector's handle JSON and caches by selector id.
 */
package org.apache.shenyu.plugin.busilog.handle;

/**
 * BusiLog Selector Handle.
 */
public class BusiLogSelectorHandle {

    /** Log type identifier */
    private String logType;

    /** Service URI prefix */
    private String servicePrefix;

    /** System code */
    private String systemCode = "EX_SYS_0";

    /** Call type */
    private String callType = "00";

    /** System identifier */
    private String system;

    public String getLogType() {
        return logType;
    }

    public void setLogType(final String logType) {
        this.logType = logType;
    }

    public String getServicePrefix() {
        return servicePrefix;
    }

    public void setServicePrefix(final String servicePrefix) {
        this.servicePrefix = servicePrefix;
    }

    /**
     * Returns "EX_SYS_0" until a setter or the JSON parser assigns another value, and callType
     * works the same way with "00", so a handle that omits these keys still yields usable codes.
     */
    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(final String systemCode) {
        this.systemCode = systemCode;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(final String callType) {
        this.callType = callType;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(final String system) {
        this.system = system;
    }
}
