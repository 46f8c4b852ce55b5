package org.apache.shenyu.admin.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.shenyu.admin.model.entity.RegistrationFencingTargetDO;

/**
 * Persistence access for the current state of registration fencing targets.
 */
@Mapper
public interface RegistrationFencingTargetMapper {

    /**
     * Select a target by its identifier.
     *
     * @param id target identifier
     * @return target, or {@code null}
     */
    RegistrationFencingTargetDO selectById(String id);

    /**
     * Lock a target by its identifier for mutation.
     *
     * @param id target identifier
     * @return locked target, or {@code null}
     */
    RegistrationFencingTargetDO selectByIdForUpdate(String id);

    /**
     * Select a target by {@code domainId} and {@code sessionId}.
     *
     * @param domainId domain id
     * @param sessionId session id
     * @return current target, or {@code null}
     */
    RegistrationFencingTargetDO selectBySessionId(@Param("domainId") String domainId,
                                                  @Param("sessionId") String sessionId);

    /**
     * Select the current target for one selector address.
     *
     * @param selectorId selector identifier
     * @param host instance host
     * @param port instance port
     * @return current target, or {@code null}
     */
    RegistrationFencingTargetDO selectBySelectorAddress(@Param("selectorId") String selectorId,
                                                        @Param("host") String host,
                                                        @Param("port") Integer port);

    /**
     * Lock the current target for one selector address.
     *
     * @param selectorId selector identifier
     * @param host       instance host
     * @param port       instance port
     * @return locked current target, or {@code null}
     */
    RegistrationFencingTargetDO selectBySelectorAddressForUpdate(@Param("selectorId") String selectorId,
                                                                 @Param("host") String host,
                                                                 @Param("port") Integer port);

    /**
     * Select targets for one selector.
     *
     * @param selectorId selector identifier
     * @return selector targets
     */
    List<RegistrationFencingTargetDO> selectBySelectorId(String selectorId);

    /**
     * Lock targets for one selector.
     *
     * @param selectorId selector identifier
     * @return locked selector targets
     */
    List<RegistrationFencingTargetDO> selectBySelectorIdForUpdate(String selectorId);

    /**
     * Select targets for one namespace address.
     *
     * @param namespaceId namespace identifier
     * @param host        instance host
     * @param port        instance port
     * @return targets with the same address in the namespace
     */
    List<RegistrationFencingTargetDO> selectByNamespaceAddress(@Param("namespaceId") String namespaceId,
                                                               @Param("host") String host,
                                                               @Param("port") Integer port);

    /**
     * Select targets for one namespace.
     *
     * @param namespaceId namespace identifier
     * @return namespace targets
     */
    List<RegistrationFencingTargetDO> selectByNamespaceId(String namespaceId);

    /**
     * Insert a target.
     *
     * @param target target row
     * @return affected rows
     */
    int insert(RegistrationFencingTargetDO target);

    /**
     * Update an existing target.
     *
     * @param target target row
     * @return affected rows
     */
    int update(RegistrationFencingTargetDO target);
}
