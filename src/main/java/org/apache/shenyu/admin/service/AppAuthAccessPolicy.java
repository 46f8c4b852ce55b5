package org.apache.shenyu.admin.service;

import org.apache.shenyu.admin.model.entity.AppAuthRequestDO;

/**
 * Application authorization access policy.
 */
public interface AppAuthAccessPolicy {

    /**
     * Require service caller.
     *
     * @param permission permission
     * @return service caller
     */
    String requireServiceCaller(String permission);

    /**
     * Require namespace access.
     *
     * @param callerKey caller key
     * @param namespaceId namespace id
     */
    void requireNamespace(String callerKey, String namespaceId);

    /**
     * Require an authorization request owned by the caller.
     *
     * @param callerKey caller key
     * @param namespaceId namespace id
     * @param authId auth id
     * @return application authorization request
     */
    AppAuthRequestDO requireOwnedAuth(String callerKey, String namespaceId, String authId);
}
