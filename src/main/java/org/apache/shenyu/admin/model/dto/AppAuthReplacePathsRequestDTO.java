/*
 * Request body that replaces the full path list of an existing authorization, identified by
 * namespaceId and authId. Fields are checked by Bean Validation. Unknown JSON properties are
 * rejected during deserialization.
 */
package org.apache.shenyu.admin.model.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.io.Serializable;
import java.util.List;

public class AppAuthReplacePathsRequestDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ASCII_VISIBLE_MAX_64 = "^[\\x21-\\x7E]{1,64}$";

    @NotBlank(message = "namespaceId must not be blank")
    @Pattern(regexp = ASCII_VISIBLE_MAX_64, message = "namespaceId must be 1-64 visible ASCII characters")
    private String namespaceId;

    /**
     * Only non-blank and at most 255 characters; unlike namespaceId, there is no character-range
     * check.
     */
    @NotBlank(message = "authId must not be blank")
    @Size(max = 255, message = "authId length must not exceed 255")
    private String authId;

    /**
     * Null fails validation, while an empty list is valid and means clearing every path.
     */
    @NotNull(message = "pathList must not be null (empty array means clearing all paths)")
    private List<String> pathList;

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(final String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(final String authId) {
        this.authId = authId;
    }

    public List<String> getPathList() {
        return pathList;
    }

    public void setPathList(final List<String> pathList) {
        this.pathList = pathList;
    }

    /**
     * Invoked by Jackson for any property without a setter; throwing makes the whole body fail to
     * bind.
     */
    @JsonAnySetter
    private void rejectUnknownField(final String name, final Object value) {
        throw new IllegalArgumentException("Request body contains an unaccepted field: " + name);
    }
}
