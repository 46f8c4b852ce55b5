/*
 * Query body that looks up an apply result by namespaceId and requestId. Both fields must be 1 to
 * 64 printable non-space ASCII characters. Any other JSON property aborts deserialization.
 */
package org.apache.shenyu.admin.model.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

public class AppAuthResultQueryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Character class 0x21 to 0x7E with a 1 to 64 repeat: a 65-character value or one containing a
     * space fails.
     */
    private static final String ASCII_VISIBLE_MAX_64 = "^[\\x21-\\x7E]{1,64}$";

    @NotBlank(message = "namespaceId must not be blank")
    @Pattern(regexp = ASCII_VISIBLE_MAX_64, message = "namespaceId must be 1-64 visible ASCII characters")
    private String namespaceId;

    @NotBlank(message = "requestId must not be blank")
    @Pattern(regexp = ASCII_VISIBLE_MAX_64, message = "requestId must be 1-64 visible ASCII characters")
    private String requestId;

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

    /**
     * Jackson routes unknown properties here, so an extra field throws instead of being ignored.
     */
    @JsonAnySetter
    private void rejectUnknownField(final String name, final Object value) {
        throw new IllegalArgumentException("Request body contains an unaccepted field: " + name);
    }
}
