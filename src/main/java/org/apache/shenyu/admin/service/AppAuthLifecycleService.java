package org.apache.shenyu.admin.service;

import org.apache.shenyu.admin.model.dto.AppAuthApplyRequestDTO;
import org.apache.shenyu.admin.model.dto.AppAuthReplacePathsRequestDTO;
import org.apache.shenyu.admin.model.dto.AppAuthResultQueryDTO;
import org.apache.shenyu.admin.model.dto.AppAuthRevokeRequestDTO;
import org.apache.shenyu.admin.model.result.ShenyuAdminResult;

/**
 * Application authorization lifecycle service.
 */
public interface AppAuthLifecycleService {

    /**
     * Apply for authorization.
     *
     * @param request request
     * @return apply result
     */
    ShenyuAdminResult apply(AppAuthApplyRequestDTO request);

    /**
     * Query authorization request.
     *
     * @param request request
     * @return query result
     */
    ShenyuAdminResult result(AppAuthResultQueryDTO request);

    /**
     * Revoke authorization request.
     *
     * @param request request
     * @return revoke result
     */
    ShenyuAdminResult revoke(AppAuthRevokeRequestDTO request);

    /**
     * Replace authorized paths of a request.
     *
     * @param request request
     * @return replace result
     */
    ShenyuAdminResult replacePaths(AppAuthReplacePathsRequestDTO request);
}
