/*
 * Enforces the access checks for the AppAuth lifecycle operations. requireServiceCaller takes the
 * session visitor id, requires it to be on the configured service whitelist and to hold the named
 * Shiro permission, and returns that id as the caller key. requireNamespace and requireOwnedAuth
 * then use that key to confirm namespace membership and ownership of an auth record. Every failed
 * check throws ShenyuAdminException instead of returning a flag.
 */
package org.apache.shenyu.admin.service.impl;

import java.util.Objects;

import org.apache.shenyu.admin.config.AppAuthLifecycleProperties;
import org.apache.shenyu.admin.exception.ShenyuAdminException;
import org.apache.shenyu.admin.mapper.AppAuthMapper;
import org.apache.shenyu.admin.mapper.AppAuthRequestMapper;
import org.apache.shenyu.admin.model.entity.AppAuthDO;
import org.apache.shenyu.admin.model.entity.AppAuthRequestDO;
import org.apache.shenyu.admin.service.AppAuthAccessPolicy;
import org.apache.shenyu.admin.service.NamespaceUserService;
import org.apache.shenyu.admin.utils.SessionUtil;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.subject.Subject;
import org.springframework.stereotype.Service;

/**
 * Permission policy for the AppAuth lifecycle facade.
 */
@Service
public class AppAuthAccessPolicyImpl implements AppAuthAccessPolicy {

    private final AppAuthLifecycleProperties properties;

    private final NamespaceUserService namespaceUserService;

    private final AppAuthRequestMapper requestMapper;

    private final AppAuthMapper appAuthMapper;

    public AppAuthAccessPolicyImpl(final AppAuthLifecycleProperties properties,
                                   final NamespaceUserService namespaceUserService,
                                   final AppAuthRequestMapper requestMapper,
                                   final AppAuthMapper appAuthMapper) {
        this.properties = properties;
        this.namespaceUserService = namespaceUserService;
        this.requestMapper = requestMapper;
        this.appAuthMapper = appAuthMapper;
    }

    @Override
    public String requireServiceCaller(final String permission) {
        String userId = SessionUtil.visitorId();
        // The literal ids "-1" and "unknown" are rejected along with null, before the whitelist is
        // consulted.
        if (Objects.isNull(userId) || "-1".equals(userId) || "unknown".equals(userId)) {
            throw new ShenyuAdminException("Service identity check failed: call with a configured service account");
        }
        if (!properties.getServiceUserIds().contains(userId)) {
            throw new ShenyuAdminException("Service identity check failed: current account is not in the service whitelist");
        }
        // Being on the whitelist is not enough: the current Shiro subject must also hold the
        // action permission, such as "system:authen:lifecycleApply".
        if (!isPermitted(permission)) {
            throw new ShenyuAdminException("Service identity check failed: missing action permission " + permission);
        }
        return userId;
    }

    @Override
    public void requireNamespace(final String callerKey, final String namespaceId) {
        // The namespace must appear exactly in the list of namespace ids returned for the caller
        // key.
        if (!namespaceUserService.listNamespaceIdByUserId(callerKey).contains(namespaceId)) {
            throw new ShenyuAdminException("Namespace ownership check failed");
        }
    }

    @Override
    public AppAuthRequestDO requireOwnedAuth(final String callerKey, final String namespaceId, final String authId) {
        AppAuthRequestDO record = requestMapper.selectByAuthId(authId);
        // All four conditions must hold: the request record exists, was made by this caller,
        // belongs to this namespace, and its state is exactly "CREATED". callerKey is never null
        // here when it comes from requireServiceCaller.
        if (Objects.isNull(record) || !callerKey.equals(record.getCallerKey()) || !namespaceId.equals(record.getNamespaceId()) || !"CREATED".equals(record.getState())) {
            throw new ShenyuAdminException("App auth ownership check failed");
        }
        // The request record alone is not enough: the app auth row with the same id must also
        // exist and sit in the same namespace.
        AppAuthDO auth = appAuthMapper.selectById(authId);
        if (Objects.isNull(auth) || !namespaceId.equals(auth.getNamespaceId())) {
            throw new ShenyuAdminException("App auth ownership check failed");
        }
        return record;
    }

    /**
     * Returns false instead of throwing when no Shiro security manager is available, so
     * requireServiceCaller reports a missing permission.
     */
    private boolean isPermitted(final String permission) {
        try {
            Subject subject = SecurityUtils.getSubject();
            return Objects.nonNull(subject) && subject.isPermitted(permission);
        } catch (UnavailableSecurityManagerException | IllegalStateException e) {
            return false;
        }
    }
}
