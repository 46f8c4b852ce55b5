package org.apache.shenyu.admin.service;

import org.apache.shenyu.admin.model.entity.AppAuthRequestDO;

/**
 * Application authorization access policy.
 */
public interface AppAuthAccessPolicy {

    /**
     * Require service caller.
     *
     * @param moduleName module name
     * @return service caller
     */
    String requireServiceCaller(String moduleName);

    /**
     * Require namespace access.
     *
     * @param namespaceId namespace id
     * @param serviceModuleName service module name
     */
    void requireNamespace(String namespaceId, String serviceModuleName);

    /**
     * Require an authorization request owned by the caller.
     *
     * @param requestId request id
     * @param namespaceId namespace id
     * @param serviceModuleName service module name
     * @return application authorization request
     */
    AppAuthRequestDO requireOwnedAuth(String requestId, String namespaceId, String serviceModuleName);
}
