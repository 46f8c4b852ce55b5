package org.apache.shenyu.admin.service.fencing;

import org.apache.shenyu.register.common.protocol.RegistrationFencingProtocol;

/**
 * Registration fencing service.
 */
public interface RegistrationFencingService {

    /**
     * Creates a fenced target.
     *
     * @param request request
     * @param root whether the caller is the root principal
     * @return target data
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.TargetData> createTarget(
            RegistrationFencingProtocol.TargetRequest request, boolean root);

    /**
     * Replaces the session of a selector's fenced target.
     *
     * @param targetId target identifier
     * @param request request
     * @param root whether the caller is the root principal
     * @return replacement result
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.SessionData> replace(
            String targetId, RegistrationFencingProtocol.ReplaceRequest request,
            boolean root);

    /**
     * Disables a fenced target.
     *
     * @param targetId target identifier
     * @param root whether the caller is the root principal
     * @return target data
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.TargetData> disable(
            String targetId, boolean root);

    /**
     * Acquires a session for a client.
     *
     * @param request request
     * @param clientIdentity client identity
     * @return acquisition result
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.SessionData> acquire(
            RegistrationFencingProtocol.AcquireRequest request, String clientIdentity);

    /**
     * Applies a mutation authorized by one session.
     *
     * @param request mutation request
     * @param principalId principal identifier
     * @return mutation result
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.MutationData> mutate(
            RegistrationFencingProtocol.MutationRequest request, String principalId);
}
