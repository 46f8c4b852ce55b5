/*
 * Replays a stored POST request against domain plus requestUrl until the target reports success,
 * then writes the outcome for the idempotency key. run makes up to MAX_RETRY_TIMES calls through
 * callTargetApi. A 2xx reply counts as success unless specialStatusCodeHandling finds the HANDLING
 * busiCode/busiMsg pair, and in that case that method records a fail status itself. Failed
 * attempts are followed by a growing sleep, and an interrupt ends the loop and restores the
 * thread's interrupt flag. Only a success reaches recordFinalResult, while a final failure is just
 * logged.
 */
package org.apache.shenyu.plugin.idempotent.task;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.TimeUnit;

import lombok.Builder;

import org.apache.shenyu.plugin.api.result.ShenyuResultEnum;
import org.apache.shenyu.plugin.divide.util.ParamStructureConvertUtil;
import org.apache.shenyu.plugin.idempotent.constants.IdempotentConstants;
import org.apache.shenyu.plugin.idempotent.database.IdempotentDbClient;
import org.apache.shenyu.plugin.idempotent.database.IdempotentRetryPO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;

/**
 * 幂等重试任务
 */
@Builder
public class IdempotentRetryTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(IdempotentRetryTask.class);

    private String idempotentKey;
    private String domain;
    private String requestBody;
    private String requestUrl;
    private HttpHeaders requestHeaders;

    private final IdempotentDbClient dbClient;

    private static final int MAX_RETRY_TIMES = 3;
    private static final long RETRY_INTERVAL_SECONDS = 5;

    @Override
    public void run() {
        log.info("start retry task, idempotentKey: {}, domain: {},requestBody: {}, requestUrl: {}", idempotentKey,domain,requestBody,requestUrl);

        // Holds the last response so recordFinalResult can read the successful body after the
        // loop.
        HttpResponse httpResponse = null;
        boolean success = false;

        // Runs attempts 0, 1 and 2 and stops as soon as one succeeds.
        for (int retryCount = 0; retryCount < MAX_RETRY_TIMES && !success; retryCount++) {
            try {
                // 执行接口调用
                httpResponse = callTargetApi();

                // A non-2xx status leaves success false and the attempt is retried. A body that
                // fails JSON parsing throws into the generic catch below and is retried the same
                // way.
                if(httpResponse.isOk() && ObjectUtil.isNotNull(httpResponse)){
                    String responseBody = httpResponse.body();
                    JSONObject resultObj = JSON.parseObject(responseBody);
                    log.error("ResponseBody: {}", resultObj.toString());
                    // 业务方返回处理中的特殊状态（busiCode/busiMsg）时，不视为成功
                    success = specialStatusCodeHandling(resultObj);
                }

                if (success) {
                    log.info("Retry task success, idempotentKey: {}, retryCount: {}", idempotentKey, retryCount + 1);
                } else {
                    log.warn("Retry task failed, idempotentKey: {}, retryCount: {}, will retry after {} seconds",
                            idempotentKey, retryCount + 1, RETRY_INTERVAL_SECONDS);

                    // 如果不是最后一次重试，则等待一段时间后重试
                    if (retryCount < MAX_RETRY_TIMES - 1) {
                        // The backoff grows linearly: 5 s after the first failure and 10 s after
                        // the second. There is no sleep after the third, since the loop ends then.
                        TimeUnit.SECONDS.sleep(RETRY_INTERVAL_SECONDS * (retryCount + 1));
                    }
                }

            } catch (InterruptedException e) {
                log.error("Retry task interrupted, idempotentKey: {}", idempotentKey, e);
                // Re-sets the interrupt flag for the thread's owner. The break skips further
                // attempts, and since success is still false, nothing is recorded.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("Retry task exception, idempotentKey: {}, retryCount: {}", idempotentKey, retryCount + 1, e);

                // Exceptions from the call itself, such as connection errors, use the same linear
                // backoff.
                if (retryCount < MAX_RETRY_TIMES - 1) {
                    try {
                        TimeUnit.SECONDS.sleep(RETRY_INTERVAL_SECONDS * (retryCount + 1));
                    } catch (InterruptedException ie) {
                        log.error("Retry sleep interrupted, idempotentKey: {}", idempotentKey, ie);
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        if (success) {
            recordFinalResult(httpResponse);
        } else {
            log.error("Retry task failed, idempotentKey: {}", idempotentKey);
        }
    }

    /**
     * Returns false only when busiCode equals HANDLING's code and busiMsg matches its message
     * ignoring case. A reply missing either field returns true, and so does one whose busiCode
     * cannot be read as an integer, because that error is caught below.
     */
    private boolean specialStatusCodeHandling(JSONObject resultObj){
        if(resultObj.containsKey("busiCode") && resultObj.containsKey("busiMsg")) {
            try {
                if(ShenyuResultEnum.HANDLING.getCode() == resultObj.getInteger("busiCode").intValue() && ShenyuResultEnum.HANDLING.getMsg().equalsIgnoreCase(resultObj.getString("busiMsg"))){
                    log.warn("接口返回特殊响应码，接口调用失败。");
                    try {
                        IdempotentRetryPO retryPO = new IdempotentRetryPO();
                        retryPO.setIdempotentKey(idempotentKey);
                        retryPO.setResponseBody(ParamStructureConvertUtil.toJSONString(resultObj));
                        retryPO.setStatus(IdempotentConstants.STATUS_CODE_FAIL);
                        retryPO.setUpdateTime(DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
                        // A failed write is only logged, and the method still returns false so run
                        // keeps retrying.
                        dbClient.executeUpdateForRetry(retryPO);
                    } catch (Exception e) {
                        log.error("Failed to record idempotent recall result, idempotentKey: {}", idempotentKey, e);
                    }
                    return false;
                }
            } catch (Exception e) {
                log.warn("获取特殊返回字段失败，但获取到了返回，成功");
                return true;
            }
        }
        return true;
    }


    private HttpResponse callTargetApi() {
        String callUrl = domain+requestUrl;
        log.info("Calling target API: {}, idempotentKey: {}", callUrl, idempotentKey);

        HttpRequest request = HttpRequest.post(callUrl)
                .body(requestBody)
                .header(requestHeaders);

        // A synchronous call. A network failure throws here and is handled by run's generic catch.
        HttpResponse response = request.execute();
        if (response.isOk()) {
            log.info("Call target API success, callUrl: {}, statusCode: {}", callUrl, response.getStatus());
        } else {
            log.error("Call target API failed, callUrl: {}, statusCode: {}", callUrl, response.getStatus());
        }

        return response;
    }

    /**
     * 记录最终结果
     */
    private void recordFinalResult(HttpResponse httpResponse) {
        try {
            // 记录重试成功结果
            IdempotentRetryPO retryPO = new IdempotentRetryPO();
            retryPO.setIdempotentKey(idempotentKey);
            // The body is parsed and re-serialized through ParamStructureConvertUtil before
            // storing.
            retryPO.setResponseBody(ParamStructureConvertUtil.toJSONString(JSON.parseObject(httpResponse.body())));
            // run only calls this after a 2xx response, so the success branch is the one taken
            // from there.
            retryPO.setStatus( httpResponse.isOk()? IdempotentConstants.STATUS_CODE_SUCCESS : IdempotentConstants.STATUS_CODE_FAIL );
            retryPO.setUpdateTime(DateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
            dbClient.executeUpdateForRetry(retryPO);

        } catch (Exception e) {
            // Failure to record the result is logged only, so the successful call is not repeated.
            log.error("Failed to record idempotent recall result, idempotentKey: {}", idempotentKey, e);
        }
    }

}
