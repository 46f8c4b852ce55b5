package org.apache.shenyu.admin.service.impl;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.admin.mapper.DataPermissionMapper;
import org.apache.shenyu.admin.service.DataPermissionChecker;
import org.apache.shenyu.admin.service.NamespaceUserService;
import org.apache.shenyu.admin.utils.SessionUtil;
import org.apache.shenyu.common.constant.AdminConstants;
import org.apache.shiro.authz.UnauthorizedException;
import org.springframework.stereotype.Service;

/**
 * Read checks for selectors and rules. Each check returns normally when access is allowed and
 * throws UnauthorizedException otherwise.
 */
@Service
public class DataPermissionCheckerImpl implements DataPermissionChecker {

    /** dashboard anonymous visitor id. */
    private static final String ANONYMOUS_USER_ID = "-1";

    private final DataPermissionMapper dataPermissionMapper;

    private final NamespaceUserService namespaceUserService;

    public DataPermissionCheckerImpl(final DataPermissionMapper dataPermissionMapper,
                                     final NamespaceUserService namespaceUserService) {
        this.dataPermissionMapper = dataPermissionMapper;
        this.namespaceUserService = namespaceUserService;
    }

    @Override
    public void requireSelectorReadable(final String selectorId, final String namespaceId) {
        requireReadable(selectorId, namespaceId, AdminConstants.SELECTOR_DATA_TYPE);
    }

    @Override
    public void requireRuleReadable(final String ruleId, final String namespaceId) {
        requireReadable(ruleId, namespaceId, AdminConstants.RULE_DATA_TYPE);
    }

    /**
     * Requires the resource be readable by the caller.
     * <ol>
     *     <li>ADMIN bypasses the data permission check;</li>
     *     <li>callers without a user id or with the anonymous id are rejected;</li>
     *     <li>the caller must belong to the resource's namespace, then hold a data_permission
     *     row for this exact resource.</li>
     * </ol>
     *
     * @param dataId data (selector/rule) id
     * @param namespaceId namespace id of the resource
     * @param dataType {@link AdminConstants#SELECTOR_DATA_TYPE} or {@link AdminConstants#RULE_DATA_TYPE}
     */
    private void requireReadable(final String dataId, final String namespaceId, final Integer dataType) {
        if (SessionUtil.isAdmin()) {
            return;
        }
        String userId = SessionUtil.visitorId();
        // A blank id and the anonymous visitor id "-1" are both refused before any lookup.
        if (StringUtils.isBlank(userId) || ANONYMOUS_USER_ID.equals(userId)) {
            throw new UnauthorizedException("Data permission check failed: the caller is not an authenticated dashboard user");
        }
        // A blank namespaceId always fails. Membership is checked first, and the short-circuit
        // means the permission row is looked up only for members.
        boolean belongsToNamespace = StringUtils.isNotBlank(namespaceId)
                && namespaceUserService.listNamespaceIdByUserId(userId).contains(namespaceId);
        // Both a missing membership and a missing permission row produce the same message, so the
        // caller cannot tell which check failed.
        if (!belongsToNamespace || Objects.isNull(dataPermissionMapper.findOneByUniqueKey(dataId, userId, dataType))) {
            throw new UnauthorizedException("Data permission check failed: the resource is not accessible to the caller");
        }
    }
}
