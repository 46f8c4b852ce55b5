/*
 * Carries the outcome of an application authorization request: its state, namespace, request and
 * client ids, app key and secret, enabled and open flags, and authorized paths. There are no
 * setters, so callers chain Builder setters and call build, which copies each collected field into
 * a new instance. Equality and hashing look only at state, id and requestId. toString prints every
 * field except appSecret.
 */
package org.apache.shenyu.admin.model.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Application authorization result.
 */
public final class AppAuthResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String state;

    private String namespaceId;

    private String requestId;

    private String id;

    private String appKey;

    private String appSecret;

    /**
     * Boxed, like open below, so either flag stays null when the builder never set it, and callers
     * must handle null rather than assume false.
     */
    private Boolean enabled;

    private Boolean open;

    /**
     * Holds the same list object that was handed to Builder.pathList, with no copy made, so later
     * changes to that list show through getPathList.
     */
    private List<String> pathList;

    /**
     * Create builder.
     *
     * @return builder
     */
    public static Builder builder() {
        // Each call returns a fresh builder whose fields all start as null.
        return new Builder();
    }

    public String getState() {
        return state;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getId() {
        return id;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getOpen() {
        return open;
    }

    public List<String> getPathList() {
        return pathList;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (Objects.isNull(object) || getClass() != object.getClass()) {
            return false;
        }
        AppAuthResultVO that = (AppAuthResultVO) object;
        // Only these three fields decide equality. Two results with state "A", id "1" and
        // requestId "r" are equal even if one has appKey "k1" and the other "k2", or their path
        // lists differ.
        return Objects.equals(state, that.state)
                && Objects.equals(id, that.id)
                && Objects.equals(requestId, that.requestId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal results always have equal hash
        // codes.
        return Objects.hash(state, id, requestId);
    }

    @Override
    public String toString() {
        // appSecret is left out of this text, while appKey, both flags and the path list are
        // printed, and an unset field prints as null.
        return "AppAuthResultVO{"
                + "state='" + state + '\''
                + ", namespaceId='" + namespaceId + '\''
                + ", requestId='" + requestId + '\''
                + ", id='" + id + '\''
                + ", appKey='" + appKey + '\''
                + ", enabled=" + enabled
                + ", open=" + open
                + ", pathList=" + pathList
                + '}';
    }

    /**
     * Mutable chaining builder: each setter stores its argument as given, with no validation, and
     * returns this.
     */
    public static final class Builder {

        private String state;

        private String namespaceId;

        private String requestId;

        private String id;

        private String appKey;

        private String appSecret;

        private Boolean enabled;

        private Boolean open;

        private List<String> pathList;

        /**
         * Set request state.
         *
         * @param state state
         * @return builder
         */
        public Builder state(final String state) {
            this.state = state;
            return this;
        }

        /**
         * Set namespace id.
         *
         * @param namespaceId namespace id
         * @return builder
         */
        public Builder namespaceId(final String namespaceId) {
            this.namespaceId = namespaceId;
            return this;
        }

        /**
         * Set request id.
         *
         * @param requestId request id
         * @return builder
         */
        public Builder requestId(final String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Set client id.
         *
         * @param id client id
         * @return builder
         */
        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        /**
         * Set app key.
         *
         * @param appKey app key
         * @return builder
         */
        public Builder appKey(final String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * Set app secret.
         *
         * @param appSecret app secret
         * @return builder
         */
        public Builder appSecret(final String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * Set enabled status.
         *
         * @param enabled enabled
         * @return builder
         */
        public Builder enabled(final Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Set open status.
         *
         * @param open open
         * @return builder
         */
        public Builder open(final Boolean open) {
            this.open = open;
            return this;
        }

        /**
         * Set authorized path list.
         *
         * @param pathList path list
         * @return builder
         */
        public Builder pathList(final List<String> pathList) {
            this.pathList = pathList;
            return this;
        }

        /**
         * Build application authorization result.
         *
         * @return result
         */
        public AppAuthResultVO build() {
            // Can be called more than once; each call yields a new instance, but instances built
            // from the same builder share one pathList object.
            AppAuthResultVO result = new AppAuthResultVO();
            // Direct assignment works because a nested class can reach the outer class's private
            // fields.
            result.state = this.state;
            result.namespaceId = this.namespaceId;
            result.requestId = this.requestId;
            result.id = this.id;
            result.appKey = this.appKey;
            result.appSecret = this.appSecret;
            result.enabled = this.enabled;
            result.open = this.open;
            result.pathList = this.pathList;
            return result;
        }
    }
}
