/*
 * Request body for applying for app authorization, checked by Jakarta Bean Validation annotations
 * once bound. namespaceId and requestId must each be 1 to 64 printable non-space ASCII characters.
 * appName is required. Any JSON property without a matching setter aborts deserialization with an
 * error naming that property.
 */
package org.apache.shenyu.admin.model.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.List;

public class AppAuthApplyRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Matches characters 0x21 to 0x7E only, so spaces, control characters and non-ASCII are
     * rejected, and length is held to 1 to 64.
     */
    private static final String ASCII_VISIBLE_MAX_64 = "^[\\x21-\\x7E]{1,64}$";

    @NotBlank(message = "namespaceId must not be blank")
    @Pattern(regexp = ASCII_VISIBLE_MAX_64, message = "namespaceId must be 1-64 visible ASCII characters")
    private String namespaceId;

    @NotBlank(message = "requestId must not be blank")
    @Pattern(regexp = ASCII_VISIBLE_MAX_64, message = "requestId must be 1-64 visible ASCII characters")
    private String requestId;

    @NotBlank(message = "appName must not be blank")
    @Size(max = 255, message = "appName length must not exceed 255")
    private String appName;

    @Size(max = 64, message = "userId length must not exceed 64")
    private String userId;

    @Size(max = 32, message = "phone length must not exceed 32")
    private String phone;

    /**
     * appParam and extInfo carry no constraints and accept null or any length.
     */
    private String appParam;

    private String extInfo;

    /**
     * Null is rejected but an empty list passes; the list entries themselves are not validated
     * here.
     */
    @NotNull(message = "pathList must not be null (empty array allowed)")
    private List<String> pathList;

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(final String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public String getAppParam() {
        return appParam;
    }

    public void setAppParam(final String appParam) {
        this.appParam = appParam;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(final String extInfo) {
        this.extInfo = extInfo;
    }

    public List<String> getPathList() {
        return pathList;
    }

    public void setPathList(final List<String> pathList) {
        this.pathList = pathList;
    }

    /**
     * Jackson calls this for every unrecognized property, so the exception stops binding at the
     * first extra field instead of silently ignoring it.
     */
    @JsonAnySetter
    private void rejectUnknownField(final String name, final Object value) {
        throw new IllegalArgumentException("Request body contains an unaccepted field: " + name);
    }
}
