/*
 * Writes one call record for an idempotency key to the database, as a Runnable built through the
 * Lombok builder. The record is marked success when failReason is blank and fail otherwise. With
 * no stored call count for the key it inserts the record. With an existing count it updates only
 * when this call succeeded, adding CALL_TIMES to the stored count, so a failing call for a
 * recorded key writes nothing. Database errors are logged and not rethrown.
 */
package org.apache.shenyu.plugin.idempotent.task;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.StrUtil;

import lombok.Builder;

import org.apache.shenyu.plugin.idempotent.constants.IdempotentConstants;
import org.apache.shenyu.plugin.idempotent.database.IdempotentDbClient;
import org.apache.shenyu.plugin.idempotent.database.IdempotentRetryPO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
public class IdempotentRecordTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(IdempotentRecordTask.class);

    private String idempotentKey;

    private String requestIp;

    private String requestPath;

    private String requestBody;

    private String responseBody;

    private String requestUrl;

    private String failReason;

    private IdempotentDbClient dbClient;

    @Override
    public void run() {
        IdempotentRetryPO retryPO = new IdempotentRetryPO();
        retryPO.setIdempotentKey(idempotentKey);
        retryPO.setRequestPath(requestPath);
        retryPO.setRequestIp(requestIp);
        retryPO.setRequestBody(requestBody);
        retryPO.setResponseBody(responseBody);
        retryPO.setStatus(StrUtil.isBlank(failReason)? IdempotentConstants.STATUS_CODE_SUCCESS : IdempotentConstants.STATUS_CODE_FAIL);
        retryPO.setFailReason(failReason);
        retryPO.setRequestTimes(IdempotentConstants.CALL_TIMES);
        // Timestamps are stored as "yyyy-MM-dd HH:mm:ss" strings.
        retryPO.setRequestTime(DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
        try {

            int requestTimes = dbClient.getRequestTimes(idempotentKey);
            // A count of 0 is read as "no record yet for this key", so the row is inserted with
            // CALL_TIMES as its count.
            if(0 == requestTimes){
                dbClient.executeInsert(retryPO);
            }else{
                if(StrUtil.isBlank(failReason)){
                    retryPO.setRequestTimes(requestTimes + IdempotentConstants.CALL_TIMES);
                    retryPO.setUpdateTime(DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
                    dbClient.executeUpdate(retryPO);
                }
            }
        } catch (Exception e) {
            // Errors are swallowed so the worker thread running this task is not ended by a
            // database failure.
            log.error("记录调用信息异常：", e);
        }
    }
}
