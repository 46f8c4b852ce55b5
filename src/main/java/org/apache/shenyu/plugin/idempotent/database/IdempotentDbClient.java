/*
 * Runs the plugin's reads and writes on the idempotent_retry table through Spring's JdbcTemplate.
 * Each method puts its values into a map keyed by placeholder name, asks a DynamicSqlEnum constant
 * for the prepared SQL and the matching argument array, and executes them together. Except in
 * executeDynamicSqlForMap, SQL errors are logged and swallowed, so callers get 0 or no effect
 * rather than an exception.
 */
package org.apache.shenyu.plugin.idempotent.database;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.shenyu.plugin.idempotent.enums.DynamicSqlEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Declared to start after the dataSource and jdbcTemplate beans, since every method needs the
 * injected template.
 */
@Component
@DependsOn({"dataSource", "jdbcTemplate"})
public class IdempotentDbClient {

    private static final Logger log = LoggerFactory.getLogger(IdempotentDbClient.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    // Returns request_times of the first row matching the key, or 0 when no row exists or the
    // query throws; a NULL column also ends as 0, because unboxing it throws inside the try.
    public int getRequestTimes(String idempotentKey) {
        log.info("根据幂等键【{}】查询调用记录。", idempotentKey);
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("idempotentKey", idempotentKey);
        String dynamicSql = DynamicSqlEnum.QUERY_BY_IDEMPOTENT_KEY_EXIST.getPreparedSql();
        Object[] args = DynamicSqlEnum.QUERY_BY_IDEMPOTENT_KEY_EXIST.getSqlArgs(paramMap);
        int request_times = 0;
        try {
            List<Integer> results = jdbcTemplate.queryForList(dynamicSql, Integer.class, args);
            request_times = results.isEmpty() ? 0 : results.get(0);
        } catch (Exception e) {
            log.error("执行获取数量sql异常：", e);
        }
        return request_times;
    }

    // Unlike the other methods, this one lets SQL errors propagate to the caller.
    public String executeDynamicSqlForMap(String idempotentKey) {
        log.info("根据幂等键【{}】获取存储的调用结果。", idempotentKey);
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("idempotentKey", idempotentKey);
        String dynamicSql = DynamicSqlEnum.QUERY_BY_IDEMPOTENT_KEY.getPreparedSql();
        Object[] args = DynamicSqlEnum.QUERY_BY_IDEMPOTENT_KEY.getSqlArgs(paramMap);
        log.info("执行动态sql:{}", dynamicSql);
        List<Map<String, Object>> resultList = jdbcTemplate.queryForList(dynamicSql, args);
        // The column alias makes the JSON key responseBody, e.g. {"responseBody":"..."}; null
        // means no row is stored for the key.
        return resultList.isEmpty() ? null : JSON.toJSONString(resultList.get(0));
    }

    public void executeInsert(IdempotentRetryPO retryPO) {
        log.info("幂等重放调用记录入库：{}", JSON.toJSONString(retryPO));
        // Round-trips the PO through fastjson so its property names become map keys matching the
        // placeholders; null properties are left out of the JSON by default, so their quoted
        // placeholders are bound as the text null.
        Map<String, Object> paramMap = JSON.parseObject(JSON.toJSONString(retryPO), Map.class);
        String dynamicSql = DynamicSqlEnum.INSERT.getPreparedSql();
        Object[] args = DynamicSqlEnum.INSERT.getSqlArgs(paramMap);
        log.info("执行幂等重放调用记录入库sql:{}", dynamicSql);
        try {
            jdbcTemplate.update(dynamicSql, args);
        } catch (Exception e) {
            log.error("幂等重放调用记录入库，执行SQL异常：", e);
        }
    }

    public void executeUpdate(IdempotentRetryPO retryPO) {
        log.info("幂等重放调用记录更新：{}", JSON.toJSONString(retryPO));
        Map<String, Object> paramMap = JSON.parseObject(JSON.toJSONString(retryPO), Map.class);
        String dynamicSql = DynamicSqlEnum.UPDATE.getPreparedSql();
        Object[] args = DynamicSqlEnum.UPDATE.getSqlArgs(paramMap);
        log.info("执行幂等重放调用记录更新sql:{}", dynamicSql);
        try {
            jdbcTemplate.update(dynamicSql, args);
        } catch (Exception e) {
            log.error("幂等重放调用记录入库，执行SQL异常：", e);
        }
    }

    // Same as executeUpdate except that the SQL leaves request_times untouched.
    public void executeUpdateForRetry(IdempotentRetryPO retryPO) {
        log.info("幂等重放调用记录更新：{}", JSON.toJSONString(retryPO));
        Map<String, Object> paramMap = JSON.parseObject(JSON.toJSONString(retryPO), Map.class);
        String dynamicSql = DynamicSqlEnum.UPDATE_FOR_RETRY.getPreparedSql();
        Object[] args = DynamicSqlEnum.UPDATE_FOR_RETRY.getSqlArgs(paramMap);
        log.info("执行幂等重放调用记录更新sql:{}", dynamicSql);
        try {
            jdbcTemplate.update(dynamicSql, args);
        } catch (Exception e) {
            log.error("幂等重放调用记录入库，执行SQL异常：", e);
        }
    }

}
