package org.apache.shenyu.admin.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.shenyu.admin.model.entity.AppAuthRequestDO;

/**
 * Mapper for three-tuple apply idempotency rows.
 */
@Mapper
public interface AppAuthRequestMapper {

    /**
     * Insert a reserved row only if the three-tuple does not already exist.
     */
    int reserveIfAbsent(AppAuthRequestDO row);

    /**
     * Lock a three-tuple row for state transition.
     */
    AppAuthRequestDO selectByKeyForUpdate(
            @Param("callerKey") String callerKey,
            @Param("namespaceId") String namespaceId,
            @Param("requestId") String requestId);

    /**
     * Read a three-tuple row.
     */
    AppAuthRequestDO selectByKey(
            @Param("callerKey") String callerKey,
            @Param("namespaceId") String namespaceId,
            @Param("requestId") String requestId);

    /**
     * Lookup the apply row that produced an authId.
     */
    AppAuthRequestDO selectByAuthId(@Param("authId") String authId);

    /**
     * Batch lookup apply rows by authId.
     */
    List<AppAuthRequestDO> selectKeysByAuthIds(@Param("authIds") List<String> authIds);

    /**
     * Complete a reserved apply after the auth row has been created.
     */
    int completeCreated(
            @Param("id") String id,
            @Param("authId") String authId,
            @Param("state") String state);

    /**
     * Mark a completed apply as revoked.
     */
    int markRevoked(
            @Param("id") String id,
            @Param("reason") String reason,
            @Param("state") String state);
}
