package org.apache.shenyu.admin.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.shenyu.admin.model.entity.IdempotentRetryPO;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface IdempotentRetryMapper {

    int insert(IdempotentRetryPO idempotentRetry);

    int deleteBy(IdempotentRetryPO idempotentRetry);

    @Deprecated
    int updateById(IdempotentRetryPO idempotentRetry);

    int updateBy(@Param("set") IdempotentRetryPO set, @Param("where") IdempotentRetryPO where);

    /**
     * if exists request data.
     *
     * @param idempotentRetry query conditions
     * @return check result
     */
    int getCheckBy(IdempotentRetryPO idempotentRetry);

    /**
     * MyBatis throws TooManyResultsException if the conditions match more than one row.
     */
    IdempotentRetryPO getModelBy(IdempotentRetryPO idempotentRetry);

    List<IdempotentRetryPO> getList(IdempotentRetryPO idempotentRetry);

    void insertBatch(List<IdempotentRetryPO> idempotentRetries);

    /**
     * query retry records by time conditions.
     * @param idempotentRetry params.
     * @return a list of retry request records.
     */
    List<IdempotentRetryPO> getListByTime(IdempotentRetryPO idempotentRetry);
}
