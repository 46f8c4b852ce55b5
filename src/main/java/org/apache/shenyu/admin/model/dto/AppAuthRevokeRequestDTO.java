/*
 * Revocation request naming an earlier apply by namespaceId and requestId, plus a required reason.
 * Bean Validation enforces the limits. Unknown JSON properties make deserialization fail.
 */
package org.apache.shenyu.admin.model.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.io.Serializable;

public class AppAuthRevokeRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Same rule as the other app-auth request bodies: 1 to 64 characters, each between 0x21 and
     * 0x7E.
     */
    private static final String ASCII_VISIBLE_MAX_64 = "^[\\x21-\\x7E]{1,64}$";

    @NotBlank(message = "namespaceId must not be blank")
    @Pattern(regexp = ASCII_VISIBLE_MAX_64, message = "namespaceId must be 1-64 visible ASCII characters")
    private String namespaceId;

    @NotBlank(message = "requestId must not be blank")
    @Pattern(regexp = ASCII_VISIBLE_MAX_64, message = "requestId must be 1-64 visible ASCII characters")
    private String requestId;

    @NotBlank(message = "reason must not be blank")
    @Size(min = 1, max = 500, message = "reason length must be between 1 and 500")
    private String reason;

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

    public String getReason() {
        return reason;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    /**
     * Jackson calls this for each property lacking a setter, so any unlisted field throws and the
     * body is not bound.
     */
    @JsonAnySetter
    private void rejectUnknownField(final String name, final Object value) {
        throw new IllegalArgumentException("Request body contains an unaccepted field: " + name);
    }
}
