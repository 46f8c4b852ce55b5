/*
 * MyBatis mapper that stores interface call records, either one record per call or a list in one
 * batch.
 */
package org.apache.shenyu.admin.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.shenyu.admin.model.entity.InterfaceCallRecordDO;

@Mapper
public interface InterfaceCallRecordMapper {

    /**
     * 实现插入记录.
     *
     * @param record 要插入的记录.
     */
    int insert(InterfaceCallRecordDO record);

    void insertBatch(List<InterfaceCallRecordDO> records );
}
