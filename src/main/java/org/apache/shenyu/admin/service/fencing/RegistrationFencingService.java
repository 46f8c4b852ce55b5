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
     * @param identityTransition identity transition flag
     * @return target data
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.TargetData> createTarget(
            RegistrationFencingProtocol.TargetRequest request, boolean identityTransition);

    /**
     * Replaces the session of a selector's fenced target.
     *
     * @param selectorId selector identifier
     * @param request request
     * @param identityTransition identity transition flag
     * @return replacement result
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.SessionData> replace(
            String selectorId, RegistrationFencingProtocol.ReplaceRequest request,
            boolean identityTransition);

    /**
     * Disables a fenced target.
     *
     * @param selectorId selector identifier
     * @param identityTransition identity transition flag
     * @return target data
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.TargetData> disable(
            String selectorId, boolean identityTransition);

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
     * @param sessionId session identifier
     * @return mutation result
     */
    RegistrationFencingProtocol.Response<RegistrationFencingProtocol.MutationData> mutate(
            RegistrationFencingProtocol.MutationRequest request, String sessionId);
}
