/*
 * Mutable bean of string settings for one rule of the business-log plugin.
 * BusiLogPluginDataHandler fills it by parsing the rule's handle JSON and caches it under the
 * rule's cache key, replacing any earlier instance for that key. No field has an initial value, so
 * any key the JSON omits stays null and readers must expect nulls.
 */
package org.apache.shenyu.plugin.busilog.handle;

/**
 * BusiLog Rule Handle.
 */
public class BusiLogRuleHandle {

    /** Business button / operation ID */
    private String buttonId;

    /** Operation type */
    private String operat;

    /** Class name */
    private String className;

    /** Business operation name */
    private String busiName;

    /** Log message */
    private String message;

    /** Sensitive data flag */
    private String isSensitive;

    /** Operated object description */
    private String operatObj;

    /** Field to extract from the request data */
    private String reqDataExtractField;

    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(final String buttonId) {
        this.buttonId = buttonId;
    }

    public String getOperat() {
        return operat;
    }

    public void setOperat(final String operat) {
        this.operat = operat;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    public String getBusiName() {
        return busiName;
    }

    public void setBusiName(final String busiName) {
        this.busiName = busiName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * The flag is kept as a string rather than a boolean, so it is returned exactly as given in
     * the handle JSON, with no parsing or normalisation here.
     */
    public String getIsSensitive() {
        return isSensitive;
    }

    public void setIsSensitive(final String isSensitive) {
        this.isSensitive = isSensitive;
    }

    public String getOperatObj() {
        return operatObj;
    }

    public void setOperatObj(final String operatObj) {
        this.operatObj = operatObj;
    }

    /**
     * The value is returned as stored; nothing in this class checks that the named field exists in
     * any request.
     */
    public String getReqDataExtractField() {
        return reqDataExtractField;
    }

    public void setReqDataExtractField(final String reqDataExtractField) {
        this.reqDataExtractField = reqDataExtractField;
    }
}
