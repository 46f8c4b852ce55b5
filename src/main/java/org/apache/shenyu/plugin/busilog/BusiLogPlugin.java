/*
 * Records call logs and business operation logs for requests passing through the plugin chain.
 * doExecute reads the plugin config, the selector handle (whose logType picks CALL_LOG or
 * BUSI_LOG) and the rule handle, then either skips logging or wraps the rest of the chain in one
 * of two modes. RPC mode applies when a param_transform attribute holds the request text; HTTP
 * mode applies otherwise and buffers and replays the request body. When the chain finishes, or a
 * stored response callback runs, dispatchLog hands the collected data to a lazily built fixed-size
 * daemon pool, where writeLog builds DTOs and sends them through a lazily built LogServiceClient.
 * A static configChanged flag, set by markConfigChanged, makes the next write drop the cached
 * client and shut down the pool so both are rebuilt from the current config.
 */
package org.apache.shenyu.plugin.busilog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.MetaData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.utils.SpringBeanUtils;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.apache.shenyu.plugin.busilog.capture.ResponseBodyCapture;
import org.apache.shenyu.plugin.busilog.client.LogServiceClient;
import org.apache.shenyu.plugin.busilog.config.BusiLogPluginConfig;
import org.apache.shenyu.plugin.busilog.dto.BusiLogDTO;
import org.apache.shenyu.plugin.busilog.dto.ButtonLogDTO;
import org.apache.shenyu.plugin.busilog.dto.CallLogDTO;
import org.apache.shenyu.plugin.busilog.handle.BusiLogRuleHandle;
import org.apache.shenyu.plugin.busilog.handle.BusiLogSelectorHandle;
import org.apache.shenyu.plugin.busilog.handler.BusiLogPluginDataHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Business log plugin.
 * Supports two log modes selected by the selector handle's logType:
 * - CALL_LOG: call log records
 * - BUSI_LOG: business operation logs, plus button logs when a buttonId is configured
 *
 * Log records are written asynchronously on a bounded thread pool.
 */
public class BusiLogPlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(BusiLogPlugin.class);

    /**
     * Compared with the selector handle's logType; CALL_LOG selects buildCallLogDTO in writeLog
     * and is never filtered by shouldSkipBusiLog.
     */
    private static final String LOG_TYPE_CALL_LOG = "CALL_LOG";

    /**
     * BUSI_LOG enables the operatType skip rules, the business log DTO and the optional button
     * log; any logType other than these two passes doExecute, but writeLog then sends nothing.
     */
    private static final String LOG_TYPE_BUSI_LOG = "BUSI_LOG";

    /**
     * Built lazily by getOrCreateLogServiceClient on pool threads; volatile so the unsynchronized
     * first null check of the double-checked lock sees a fully published client.
     */
    private volatile LogServiceClient logServiceClient;

    /**
     * Created on first dispatch by getAsyncExecutor and set back to null on a config change, so
     * the pool size is read from the config only when the pool is built or rebuilt.
     */
    private volatile ExecutorService asyncExecutor;

    /**
     * Static, so markConfigChanged affects every instance of this plugin; it is cleared only
     * inside getOrCreateLogServiceClient, so a reset takes effect at the next log write, not at
     * once.
     */
    private static volatile boolean configChanged = false;

    /**
     * Returns the order of the plugin.
     *
     * @return order
     */
    @Override
    public int getOrder() {
        return PluginEnum.BUSI_LOG.getCode();
    }

    /**
     * Returns the name of the plugin.
     *
     * @return name of plugin
     */
    @Override
    public String named() {
        return PluginEnum.BUSI_LOG.getName();
    }

    /**
     * Whether to skip the plugin.
     *
     * @param exchange the current server exchange
     * @return if true, skip this plugin execution
     */
    @Override
    public boolean skip(final ServerWebExchange exchange) {
        // Always false: every opt-out decision is made inside doExecute from the config, selector
        // handle, rule handle and rpcExt fields.
        return false;
    }

    /**
     * Decides whether and how to log one request. A missing plugin config, a missing selector
     * handle or a blank logType passes the exchange straight down the chain unlogged. A missing
     * rule handle is replaced by an empty BusiLogRuleHandle, so later getters return its defaults
     * instead of failing on null. After shouldSkipBusiLog, a non-blank param_transform attribute
     * selects RPC mode, and that text is logged as the request; otherwise HTTP mode reads the body
     * itself.
     */
    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                   final SelectorData selector, final RuleData rule) {
        BusiLogPluginConfig pluginConfig = Singleton.INST.get(BusiLogPluginConfig.class);
        if (Objects.isNull(pluginConfig)) {
            LOG.warn("[BusiLogPlugin] Config not found, skipping");
            return chain.execute(exchange);
        }

        // The selector handle supplies logType, servicePrefix and the call-log system fields, and
        // is looked up by selector id.
        BusiLogSelectorHandle selectorHandle = BusiLogPluginDataHandler.CACHED_SELECTOR_HANDLE.get()
                .obtainHandle(selector.getId());
        if (Objects.isNull(selectorHandle) || StringUtils.isBlank(selectorHandle.getLogType())) {
            LOG.debug("[BusiLogPlugin] Selector handle not found or logType empty, skipping");
            return chain.execute(exchange);
        }

        // Rule handles are cached per rule key rather than per rule id.
        String ruleKey = CacheKeyUtils.INST.getKey(rule);
        BusiLogRuleHandle ruleHandleRaw = BusiLogPluginDataHandler.CACHED_HANDLE.get()
                .obtainHandle(ruleKey);
        BusiLogRuleHandle ruleHandle = Objects.isNull(ruleHandleRaw) ? new BusiLogRuleHandle() : ruleHandleRaw;
        LOG.debug("[BusiLogPlugin] rule key={}, handleRaw={}, buttonId={}",
                ruleKey, ruleHandleRaw != null ? "cached" : "null", ruleHandle.getButtonId());

        String requestPath = exchange.getRequest().getURI().getRawPath();
        if (shouldSkipBusiLog(exchange, selectorHandle, ruleHandle)) {
            LOG.debug("[BusiLogPlugin] SKIP path={}, logType={}, operatType={}, isSensitive={}",
                    requestPath, selectorHandle.getLogType(),
                    extractRpcExtField(exchange, "operatType"),
                    extractRpcExtField(exchange, "isSensitive"));
            return chain.execute(exchange);
        }

        // Taken before the chain runs, and in HTTP mode before the body is read; each mode
        // subtracts it when logging, so elapsed covers body buffering, the downstream call and the
        // plugins after this one.
        long startTime = System.currentTimeMillis();
        String cachedParam = exchange.getAttribute("param_transform");

        LOG.debug("[BusiLogPlugin] ENTER path={}, logType={}, cachedParam={}",
                requestPath, selectorHandle.getLogType(),
                StringUtils.isNotBlank(cachedParam) ? "present(" + cachedParam.length() + " chars)" : "absent");

        // Non-blank param_transform text means the raw body stream is never touched here; blank or
        // absent routes to HTTP mode, which buffers the body.
        if (StringUtils.isNotBlank(cachedParam)) {
            return executeWithRpcLog(exchange, chain, pluginConfig, selectorHandle, ruleHandle,
                    cachedParam, startTime);
        }

        return executeWithHttpLog(exchange, chain, pluginConfig, selectorHandle, ruleHandle, startTime);
    }

    /**
     * Skip business log writing when operatType indicates no logging needed.
     * Only applies to BUSI_LOG; CALL_LOG is always written.
     * - operatType=="no": skip
     * - select non-sensitive: skip
     */
    private boolean shouldSkipBusiLog(final ServerWebExchange exchange,
                                      final BusiLogSelectorHandle selectorHandle,
                                      final BusiLogRuleHandle ruleHandle) {
        // operatType and isSensitive come from the metadata's rpcExt JSON first and fall back to
        // the rule handle, so a runtime value overrides configuration. Example: rpcExt
        // {"operatType":"select"} with rule isSensitive "1" is logged; with isSensitive "0" it is
        // skipped.
        String operatType = resolveOperatType(exchange, ruleHandle);

        if (LOG_TYPE_BUSI_LOG.equals(selectorHandle.getLogType())
                && "no".equals(operatType)) {
            LOG.debug("[BusiLogPlugin] BUSI_LOG operatType=no, skipping log");
            return true;
        }

        // A sensitive select (isSensitive "1") is kept, and buildBusiLogDTO later withholds its
        // response body; any other isSensitive value, including null, skips a select.
        String isSensitive = resolveIsSensitive(exchange, ruleHandle);
        if (LOG_TYPE_BUSI_LOG.equals(selectorHandle.getLogType())
                && "select".equals(operatType)
                && !"1".equals(isSensitive)) {
            LOG.debug("[BusiLogPlugin] BUSI_LOG select non-sensitive, skipping log");
            return true;
        }

        return false;
    }

    /**
     * Resolve operatType from rpcExt (runtime) or ruleHandle (config fallback).
     */
    private String resolveOperatType(final ServerWebExchange exchange,
                                     final BusiLogRuleHandle ruleHandle) {
        // A blank rpcExt value counts as absent, so the rule's operat is used; both may be null,
        // which matches neither skip rule.
        String value = extractRpcExtField(exchange, "operatType");
        return StringUtils.isNotBlank(value) ? value : ruleHandle.getOperat();
    }

    /**
     * Resolve isSensitive from rpcExt (runtime) or ruleHandle (config fallback).
     */
    private String resolveIsSensitive(final ServerWebExchange exchange,
                                      final BusiLogRuleHandle ruleHandle) {
        // Same precedence as resolveOperatType; it is called in the skip check and again when
        // building the DTO, and rpcExt is reparsed each time.
        String value = extractRpcExtField(exchange, "isSensitive");
        return StringUtils.isNotBlank(value) ? value : ruleHandle.getIsSensitive();
    }

    /**
     * RPC log mode: logs the cached request parameter and the RPC result once the chain finishes.
     */
    private Mono<Void> executeWithRpcLog(final ServerWebExchange exchange,
                                         final ShenyuPluginChain chain,
                                         final BusiLogPluginConfig config,
                                         final BusiLogSelectorHandle selectorHandle,
                                         final BusiLogRuleHandle ruleHandle,
                                         final String requestBody,
                                         final long startTime) {
        // doFinally fires on completion, error or cancellation, so a log is dispatched even when
        // the downstream call fails or the subscription is cancelled.
        return chain.execute(exchange).doFinally(signal -> {
            long elapsed = System.currentTimeMillis() - startTime;
            Object rpcResult = exchange.getAttribute("rpc_result");
            // The RPC result stored on the exchange is serialized to JSON for the log; when it is
            // absent the response is empty and the status null, which buildCallLogDTO still
            // reports as "0000".
            String responseBody = Objects.nonNull(rpcResult)
                    ? GsonUtils.getInstance().toJson(rpcResult) : "";
            HttpStatus status = Objects.nonNull(rpcResult) ? HttpStatus.OK : null;
            String clientIp = resolveClientIp(exchange);
            dispatchLog(config, exchange, selectorHandle, ruleHandle,
                    requestBody, responseBody, elapsed, clientIp, status);
        });
    }

    /**
     * HTTP log mode: read and re-wrap the request body so downstream plugins can still consume it.
     * Multipart requests are not read; the query string is logged instead.
     */
    private Mono<Void> executeWithHttpLog(final ServerWebExchange exchange,
                                          final ShenyuPluginChain chain,
                                          final BusiLogPluginConfig config,
                                          final BusiLogSelectorHandle selectorHandle,
                                          final BusiLogRuleHandle ruleHandle,
                                          final long startTime) {
        // Multipart bodies are not buffered, so the query string stands in as the logged request
        // and the original body stream reaches downstream untouched; a null query becomes an empty
        // string.
        MediaType contentType = exchange.getRequest().getHeaders().getContentType();
        if (Objects.nonNull(contentType)
                && contentType.isCompatibleWith(MediaType.MULTIPART_FORM_DATA)) {
            String requestBody = exchange.getRequest().getURI().getQuery();
            LOG.debug("[BusiLogPlugin] Multipart request, skipping body read, using query: {}",
                    requestBody);
            return executeHttpLogWithBody(exchange, chain, config, selectorHandle,
                    ruleHandle, StringUtils.defaultString(requestBody, ""), startTime);
        }

        // join merges all body chunks into one buffer; a request with no body yields an empty
        // Mono, replaced here by a zero-length buffer so flatMap still runs and the chain is still
        // executed.
        return DataBufferUtils.join(exchange.getRequest().getBody())
                .defaultIfEmpty(exchange.getResponse().bufferFactory().wrap(new byte[0]))
                .onErrorResume(e -> {
                    LOG.warn("[BusiLogPlugin] Cannot read request body (already consumed): {}",
                            e.getMessage());
                    return Mono.just(exchange.getResponse().bufferFactory().wrap(new byte[0]));
                })
                .flatMap(dataBuffer -> {
                    // Bytes are copied out before release; the joined buffer may be pooled, and
                    // releasing it here avoids holding it for the rest of the request.
                    byte[] requestBytes = new byte[dataBuffer.readableByteCount()];
                    dataBuffer.read(requestBytes);
                    DataBufferUtils.release(dataBuffer);
                    // Decoded as UTF-8 for the log whatever charset the Content-Type names.
                    String bodyText = new String(requestBytes, StandardCharsets.UTF_8);
                    // The original body Flux has been drained by join, so the decorator replays
                    // the copied bytes; each getBody call wraps the same array in a new buffer,
                    // which lets downstream plugins read the body again.
                    ServerHttpRequest mutatedRequest = new ServerHttpRequestDecorator(
                            exchange.getRequest()) {
                        @Override
                        public Flux<DataBuffer> getBody() {
                            return Flux.just(exchange.getResponse().bufferFactory().wrap(requestBytes));
                        }
                    };
                    // The mutated exchange is the one passed down the chain and captured by the
                    // log callbacks, so later reads see the replayable request.
                    ServerWebExchange mutatedExchange = exchange.mutate()
                            .request(mutatedRequest).build();
                    return executeHttpLogWithBody(mutatedExchange, chain, config,
                            selectorHandle, ruleHandle, bodyText, startTime);
                });
    }

    /**
     * Registers a callback that logs once the captured response is available;
     * without a capture, logs on completion with an empty response body.
     */
    private Mono<Void> executeHttpLogWithBody(final ServerWebExchange exchange,
                                              final ShenyuPluginChain chain,
                                              final BusiLogPluginConfig config,
                                              final BusiLogSelectorHandle selectorHandle,
                                              final BusiLogRuleHandle ruleHandle,
                                              final String requestBody,
                                              final long startTime) {
        // A ResponseBodyCapture under this attribute means the response body and status can be
        // recorded; its captured values are read only when the callback runs.
        ResponseBodyCapture capture = (ResponseBodyCapture) exchange.getAttributes()
                .get("BUSI_LOG_RESPONSE_CAPTURE");
        if (Objects.nonNull(capture)) {
            // The callback is only stored on the exchange here; logging happens when whatever
            // holds that attribute runs it, so elapsed is measured at that moment rather than when
            // the chain's Mono completes.
            exchange.getAttributes().put("BUSI_LOG_AFTER_RESPONSE_CALLBACK",
                    (Runnable) () -> {
                        long elapsed = System.currentTimeMillis() - startTime;
                        String responseBody = capture.getCapturedBody();
                        HttpStatus status = capture.getCapturedStatus();
                        String clientIp = resolveClientIp(exchange);
                        dispatchLog(config, exchange, selectorHandle, ruleHandle,
                                requestBody, responseBody, elapsed, clientIp, status);
                    });
            return chain.execute(exchange);
        }

        LOG.warn("[BusiLogPlugin] ResponseCapture not available, response body will be empty");
        // Without a capture the log is sent from doFinally with an empty response and a null
        // status, which buildCallLogDTO records as success and extractRspCode as "-1".
        return chain.execute(exchange).doFinally(signal -> {
            long elapsed = System.currentTimeMillis() - startTime;
            String clientIp = resolveClientIp(exchange);
            dispatchLog(config, exchange, selectorHandle, ruleHandle,
                    requestBody, "", elapsed, clientIp, null);
        });
    }

    /**
     * Submit log task to the bounded async thread pool; drops the log when the pool rejects it.
     */
    private void dispatchLog(final BusiLogPluginConfig config,
                             final ServerWebExchange exchange,
                             final BusiLogSelectorHandle selectorHandle,
                             final BusiLogRuleHandle ruleHandle,
                             final String requestBody,
                             final String responseBody,
                             final long elapsed,
                             final String clientIp,
                             final HttpStatus status) {
        LOG.debug("[BusiLogPlugin] dispatchLog path={}, logType={}, elapsed={}ms, responseLen={}",
                exchange.getRequest().getURI().getRawPath(), selectorHandle.getLogType(),
                elapsed, StringUtils.length(responseBody));
        try {
            // The pool is fetched on each dispatch and may be created here; the task captures the
            // exchange and reads its path, headers and attributes later on a pool thread, possibly
            // after the request has finished.
            getAsyncExecutor(config).execute(() ->
                    writeLog(exchange, selectorHandle, ruleHandle, requestBody, responseBody,
                            elapsed, clientIp, status));
        } catch (RejectedExecutionException e) {
            LOG.warn("[BusiLogPlugin] Async queue full, dropping log for: {}",
                    exchange.getRequest().getURI().getRawPath());
        }
    }

    /**
     * Write log through the LogServiceClient.
     * Runs on the async thread pool so it does not block upstream request threads.
     */
    private void writeLog(final ServerWebExchange exchange,
                          final BusiLogSelectorHandle selectorHandle,
                          final BusiLogRuleHandle ruleHandle,
                          final String requestBody,
                          final String responseBody,
                          final long elapsed,
                          final String clientIp,
                          final HttpStatus status) {
        try {
            // Runs on the pool thread; if markConfigChanged was called, this resets the client and
            // shuts down the current pool, and it returns null when no BusiLogPluginConfig is
            // registered.
            LogServiceClient client = getOrCreateLogServiceClient();
            if (Objects.isNull(client)) {
                LOG.error("[BusiLogPlugin] LogServiceClient is null, cannot write log");
                return;
            }

            String path = exchange.getRequest().getURI().getRawPath();
            // The service name is the path minus the selector's servicePrefix; it becomes busiCode
            // for call logs and service for business logs.
            String serviceName = extractServiceName(path, selectorHandle.getServicePrefix());
            LOG.debug("[BusiLogPlugin] writeLog path={}, logType={}, serviceName={}",
                    path, selectorHandle.getLogType(), serviceName);

            // Only the two known logType values produce a write; a selector with any other logType
            // reaches this point and nothing is sent.
            if (LOG_TYPE_CALL_LOG.equals(selectorHandle.getLogType())) {
                CallLogDTO dto = buildCallLogDTO(selectorHandle, serviceName,
                        requestBody, responseBody, elapsed, clientIp, status);
                client.addCallLog(dto);
            } else if (LOG_TYPE_BUSI_LOG.equals(selectorHandle.getLogType())) {
                BusiLogDTO dto = buildBusiLogDTO(exchange, selectorHandle, ruleHandle,
                        serviceName, requestBody, responseBody, elapsed, clientIp);
                client.addBusiLog(dto);

                LOG.debug("[BusiLogPlugin] buttonId check: buttonId={}", ruleHandle.getButtonId());
                // The button log follows the business log and is sent only when a buttonId is
                // configured and X-mUserId parses as a long; otherwise buildButtonLogDTO returns
                // null and nothing more is sent.
                if (StringUtils.isNotBlank(ruleHandle.getButtonId())) {
                    ButtonLogDTO buttonDto = buildButtonLogDTO(exchange, ruleHandle);
                    LOG.debug("[BusiLogPlugin] buttonLog: buttonId={}, dto={}",
                            ruleHandle.getButtonId(), buttonDto != null ? "built" : "null(no userId)");
                    if (Objects.nonNull(buttonDto)) {
                        client.addButtonLog(buttonDto);
                    }
                }
            }
        } catch (Exception e) {
            // Catching everything keeps a failing DTO build or client call from escaping as an
            // uncaught exception on the pool thread; the record is dropped after this message.
            LOG.error("[BusiLogPlugin] Write log failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Maps the collected data onto a call log record. Blank systemCode and callType fall back to
     * "EX_SYS_0" and "00"; protoType and reqType are fixed constants whatever the real scheme or
     * method. Any 2xx status gives "0000" with the success description, while 500, for example,
     * gives "500" with the other description; a null status is treated like success. The client IP
     * goes to primaryField5 and the selector's system to primaryField4.
     */
    private CallLogDTO buildCallLogDTO(final BusiLogSelectorHandle selectorHandle,
                                       final String serviceName,
                                       final String requestBody,
                                       final String responseBody,
                                       final long elapsed,
                                       final String clientIp,
                                       final HttpStatus status) {
        CallLogDTO dto = new CallLogDTO();
        dto.setSystemCode(StringUtils.defaultIfBlank(selectorHandle.getSystemCode(),
                "EX_SYS_0"));
        dto.setBusiCode(serviceName);
        dto.setCallType(StringUtils.defaultIfBlank(selectorHandle.getCallType(),
                "00"));
        dto.setProtoType("HTTPS");
        dto.setReqType("POST");
        dto.setRespTime(elapsed);
        dto.setInputParams(requestBody);
        dto.setOutputParams(responseBody);
        dto.setIsValid("1");
        dto.setPrimaryField5(clientIp);
        dto.setPrimaryField4(selectorHandle.getSystem());

        if (Objects.nonNull(status)) {
            dto.setRespStatus(status.is2xxSuccessful()
                    ? "0000"
                    : String.valueOf(status.value()));
            dto.setRespStatusDesc(status.is2xxSuccessful() ? "成功" : "失败");
        } else {
            dto.setRespStatus("0000");
            dto.setRespStatusDesc("成功");
        }
        return dto;
    }

    /**
     * Build BusiLogDTO for business operation logging.
     */
    private BusiLogDTO buildBusiLogDTO(final ServerWebExchange exchange,
                                       final BusiLogSelectorHandle selectorHandle,
                                       final BusiLogRuleHandle ruleHandle,
                                       final String serviceName,
                                       final String requestBody,
                                       final String responseBody,
                                       final long elapsed,
                                       final String clientIp) {
        BusiLogDTO dto = new BusiLogDTO();
        HttpHeaders headers = exchange.getRequest().getHeaders();

        // The module name comes from the activeName request header and also forms part of the
        // Redis key checked by checkIsDesensitized.
        dto.setModuleName(headers.getFirst("activeName"));

        // Resolved with the same precedence as the skip check, so the recorded operat matches the
        // value that let this request through.
        String operatType = resolveOperatType(exchange, ruleHandle);
        String isSensitive = resolveIsSensitive(exchange, ruleHandle);

        dto.setOperat(operatType);
        dto.setOperatTime(new Date());
        dto.setIp(clientIp);
        dto.setConsuming(elapsed);
        dto.setService(serviceName);
        dto.setIsSensitive(isSensitive);
        // A blank operatObj defaults to "1".
        dto.setOperatObj(StringUtils.defaultIfBlank(ruleHandle.getOperatObj(),
                "1"));

        MetaData metaData = exchange.getAttribute("metaData");
        // className prefers a non-blank rule value, then the metadata service name; with neither
        // it stays unset.
        if (StringUtils.isNotBlank(ruleHandle.getClassName())) {
            dto.setClassName(ruleHandle.getClassName());
        } else if (Objects.nonNull(metaData)) {
            dto.setClassName(metaData.getServiceName());
        }

        // Unlike className, busiName is tested only for null, so an empty string configured on the
        // rule is kept; the fallbacks are the metadata method name, then the derived service name.
        if (Objects.nonNull(ruleHandle.getBusiName())) {
            dto.setBusiName(ruleHandle.getBusiName());
        } else if (Objects.nonNull(metaData)) {
            dto.setBusiName(metaData.getMethodName());
        } else {
            dto.setBusiName(serviceName);
        }

        // A non-blank configured message wins; otherwise it comes from rpcExt and may be null.
        String message = StringUtils.isNotBlank(ruleHandle.getMessage())
                ? ruleHandle.getMessage()
                : extractRpcExtField(exchange, "message");
        dto.setMessage(message);

        // With an extract field set and a non-blank response, reqData is taken from the response
        // JSON, not the request. Example: response {"orderId":12} with field orderId gives "12"; a
        // missing field or unparsable body gives null rather than the request body.
        if (StringUtils.isNotBlank(ruleHandle.getReqDataExtractField())
                && StringUtils.isNotBlank(responseBody)) {
            dto.setReqData(extractFieldFromJson(responseBody, ruleHandle.getReqDataExtractField()));
        } else {
            dto.setReqData(requestBody);
        }

        // Must run before the sensitivity check below, which reads the operater set here.
        populateUserInfo(dto, headers);

        // For a sensitive select the response body is withheld and isDesensitize is looked up in
        // Redis for this user and module; every other case logs the full response.
        if ("select".equals(operatType)
                && "1".equals(isSensitive)) {
            dto.setRspData(null);
            dto.setIsDesensitize(checkIsDesensitized(dto.getOperater(), dto.getModuleName()));
        } else {
            dto.setRspData(responseBody);
        }

        // rspCode is parsed from the response even when rspData was withheld.
        dto.setRspCode(extractRspCode(responseBody));
        return dto;
    }

    /**
     * Copies identity headers onto the DTO. X-mUserId and X-mTenantId must parse as long; a
     * non-numeric value is logged and left unset rather than failing the log. X-mName is copied as
     * text. Browser and OS are classified from User-Agent, and both are "unknown" when that header
     * is blank.
     */
    private void populateUserInfo(final BusiLogDTO dto, final HttpHeaders headers) {
        String userIdStr = headers.getFirst("X-mUserId");
        if (StringUtils.isNotBlank(userIdStr)) {
            try {
                dto.setOperater(Long.valueOf(userIdStr));
            } catch (NumberFormatException e) {
                LOG.warn("[BusiLogPlugin] Invalid X-mUserId: {}", userIdStr);
            }
        }

        String realName = headers.getFirst("X-mName");
        if (StringUtils.isNotBlank(realName)) {
            dto.setLoginUserName(realName);
        }

        String tenantIdStr = headers.getFirst("X-mTenantId");
        if (StringUtils.isNotBlank(tenantIdStr)) {
            try {
                dto.setTenantId(Long.valueOf(tenantIdStr));
            } catch (NumberFormatException e) {
                LOG.warn("[BusiLogPlugin] Invalid X-mTenantId: {}", tenantIdStr);
            }
        }

        LOG.debug("[BusiLogPlugin] user headers: X-mUserId={}, X-mName={}, X-mTenantId={}",
                headers.getFirst("X-mUserId"),
                headers.getFirst("X-mName"),
                headers.getFirst("X-mTenantId"));

        String userAgent = headers.getFirst(HttpHeaders.USER_AGENT);
        dto.setBrowser(parseBrowser(userAgent));
        dto.setMacOs(parseOs(userAgent));
    }

    /**
     * Reads one top-level field of a JSON object. A primitive returns its plain text, so a string
     * loses its quotes; an object or array returns its JSON text; a JSON null element returns
     * "null". A missing field returns null. A body that is not a JSON object, or not JSON at all,
     * is caught and also returns null.
     */
    private String extractFieldFromJson(final String json, final String fieldName) {
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            if (!obj.has(fieldName)) {
                return null;
            }
            JsonElement element = obj.get(fieldName);
            return element.isJsonPrimitive() ? element.getAsString() : element.toString();
        } catch (Exception e) {
            LOG.warn("[BusiLogPlugin] Failed to extract field '{}' from response: {}",
                    fieldName, e.getMessage());
            return null;
        }
    }

    /**
     * Builds a button log only for a numeric X-mUserId; a blank or non-numeric header returns
     * null, which writeLog treats as no button log. The button code is the rule's buttonId.
     */
    private ButtonLogDTO buildButtonLogDTO(final ServerWebExchange exchange,
                                           final BusiLogRuleHandle ruleHandle) {
        String userIdStr = exchange.getRequest().getHeaders().getFirst("X-mUserId");
        Long userId = null;
        if (StringUtils.isNotBlank(userIdStr)) {
            try {
                userId = Long.valueOf(userIdStr);
            } catch (NumberFormatException e) {
                LOG.debug("[BusiLogPlugin] Invalid X-mUserId for button log: {}", userIdStr);
            }
        }
        if (Objects.isNull(userId)) {
            LOG.debug("[BusiLogPlugin] No userId available, skipping button log for buttonId={}",
                    ruleHandle.getButtonId());
            return null;
        }
        ButtonLogDTO dto = new ButtonLogDTO();
        dto.setButtonCode(ruleHandle.getButtonId());
        dto.setOperater(userId);
        return dto;
    }

    /**
     * Extract service name from request path by stripping the servicePrefix.
     * Example: path="/logapi/log", servicePrefix="/logapi/" → serviceName="log"
     */
    private String extractServiceName(final String path, final String prefix) {
        // With no prefix configured, the full raw path is used, leading slash included.
        if (StringUtils.isBlank(prefix)) {
            return path;
        }
        // Example: path "/logapi/log/" with prefix "/logapi/" gives "log"; only one trailing slash
        // is removed.
        if (path.startsWith(prefix)) {
            String name = path.substring(prefix.length());
            return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        }
        // A path outside the prefix keeps everything but its leading slash: "/other/x" gives
        // "other/x".
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Checks proxy headers in a fixed order, X-Forwarded-For, Proxy-Client-IP, then
     * WL-Proxy-Client-IP, skipping blank values and the literal "unknown" in any case. It then
     * falls back to the socket's remote address and finally to "unknown".
     */
    private String resolveClientIp(final ServerWebExchange exchange) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        String ip = headers.getFirst("X-Forwarded-For");
        if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
            // X-Forwarded-For can list several hops; only the text before the first comma,
            // trimmed, is kept. A comma at index 0 is not split on, so the whole trimmed value is
            // returned.
            int comma = ip.indexOf(',');
            return comma > 0 ? ip.substring(0, comma).trim() : ip.trim();
        }
        ip = headers.getFirst("Proxy-Client-IP");
        if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
            return ip;
        }
        ip = headers.getFirst("WL-Proxy-Client-IP");
        if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
            return ip;
        }
        if (Objects.nonNull(exchange.getRequest().getRemoteAddress())) {
            String ipAddr = exchange.getRequest().getRemoteAddress().getAddress().getHostAddress();
            // An IPv6 host address may carry a %scope suffix, and only the part before % is kept;
            // index 0 is not cut, which avoids returning an empty string.
            int scopeIdx = ipAddr.indexOf('%');
            return scopeIdx > 0 ? ipAddr.substring(0, scopeIdx) : ipAddr;
        }
        return "unknown";
    }

    /**
     * Reports whether Redis holds a value under APPLY_PAGE_CODE_ plus user id plus module name;
     * for example, user 42 and module "orders" give APPLY_PAGE_CODE_42orders, and a null module
     * adds nothing. hasElements is true only when GET returns a value. block() waits for Redis on
     * the pool thread, not the request thread. A null user id, a missing template bean or any
     * Redis error yields false.
     */
    private Boolean checkIsDesensitized(final Long userId, final String activeName) {
        if (Objects.isNull(userId)) {
            return false;
        }
        try {
            ReactiveStringRedisTemplate redisTemplate = SpringBeanUtils
                    .getInstance().getBean(ReactiveStringRedisTemplate.class);
            String key = "APPLY_PAGE_CODE_" + userId
                    + (activeName != null ? activeName : "");
            Boolean exists = redisTemplate.execute(connection ->
                    connection.stringCommands().get(ByteBuffer.wrap(key.getBytes(StandardCharsets.UTF_8)))
            ).hasElements().block();
            LOG.debug("[BusiLogPlugin] isDesensitized check: key={}, exists={}", key, exists);
            return Boolean.TRUE.equals(exists);
        } catch (Exception e) {
            LOG.warn("[BusiLogPlugin] Failed to check isDesensitized: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Returns the respCode field, else rspCode, as text from a JSON response body; respCode wins
     * when both exist. Blank bodies, bodies not starting with { or [, bodies with neither key and
     * any parse failure all give "-1". A key present with a null value gives "null" through
     * String.valueOf.
     */
    private String extractRspCode(final String responseBody) {
        if (StringUtils.isBlank(responseBody)) {
            return "-1";
        }
        if (!responseBody.startsWith("{") && !responseBody.startsWith("[")) {
            return "-1";
        }
        try {
            Map<String, Object> map = GsonUtils.getInstance().toObjectMap(responseBody, Object.class);
            if (map.containsKey("respCode")) {
                return String.valueOf(map.get("respCode"));
            }
            if (map.containsKey("rspCode")) {
                return String.valueOf(map.get("rspCode"));
            }
            return "-1";
        } catch (Exception e) {
            LOG.debug("[BusiLogPlugin] Failed to parse rspCode from response: {}", e.getMessage());
            return "-1";
        }
    }

    /**
     * Uses substring checks in a fixed order. Chrome comes first because Chrome user agents also
     * contain "Safari", so testing Safari earlier would misclassify them. Blank gives "unknown"
     * and no match gives "other".
     */
    private String parseBrowser(final String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return "unknown";
        }
        if (userAgent.contains("Chrome")) {
            return "Chrome";
        }
        if (userAgent.contains("Firefox")) {
            return "Firefox";
        }
        if (userAgent.contains("Safari")) {
            return "Safari";
        }
        if (userAgent.contains("MSIE") || userAgent.contains("Trident")) {
            return "IE";
        }
        return "other";
    }

    /**
     * Order matters here: iPhone and iPad user agents contain "like Mac OS X", so they are tested
     * before macOS, and Android agents contain "Linux", so Android precedes Linux.
     */
    private String parseOs(final String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return "unknown";
        }
        if (userAgent.contains("Windows")) {
            return "Windows";
        }
        if (userAgent.contains("iPhone") || userAgent.contains("iPad")) {
            return "iOS";
        }
        if (userAgent.contains("Mac OS X")) {
            return "macOS";
        }
        if (userAgent.contains("Android")) {
            return "Android";
        }
        if (userAgent.contains("Linux")) {
            return "Linux";
        }
        return "other";
    }

    /**
     * Synchronized lazy creation of a fixed pool. Core and max sizes are equal, a non-positive
     * configured size becomes 16, and the queue holds at most 1000 waiting tasks. The size is read
     * on every call but used only while the pool is null, so a new size applies only after a
     * config change resets the pool. When the pool is saturated, onLogTaskRejected logs and drops
     * the task instead of throwing.
     */
    private synchronized ExecutorService getAsyncExecutor(final BusiLogPluginConfig config) {
        int poolSize = config.getAsyncThreadPoolSize() > 0
                ? config.getAsyncThreadPoolSize()
                : 16;
        if (Objects.isNull(asyncExecutor)) {
            asyncExecutor = new ThreadPoolExecutor(
                    poolSize, poolSize,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(1000),
                    this::createDaemonThread,
                    this::onLogTaskRejected);
        }
        return asyncExecutor;
    }

    /**
     * Daemon threads keep the pool from holding the JVM open; the name suffix is the first task's
     * hash code, so names are not guaranteed to be unique.
     */
    private Thread createDaemonThread(final Runnable r) {
        Thread t = new Thread(r, "busi-log-async-" + r.hashCode());
        t.setDaemon(true);
        return t;
    }

    /**
     * Logs the current queue length and discards the task, so execute returns normally and that
     * log is lost.
     */
    private void onLogTaskRejected(final Runnable r, final ThreadPoolExecutor executor) {
        LOG.warn("[BusiLogPlugin] HSF async log queue is full (size={}), dropping log task",
                executor.getQueue().size());
    }

    /**
     * Mark configuration as changed. Next log write will rebuild logServiceClient.
     */
    public static void markConfigChanged() {
        // Only sets the flag; the next writeLog rebuilds the client and pool lazily on a pool
        // thread.
        configChanged = true;
    }

    /**
     * Double-checked locking on this instance covers two steps. First, a pending config change
     * clears the cached client, calls shutdown on the pool so queued tasks still run but new ones
     * are refused, then nulls the pool so the next dispatch builds one with the current size.
     * Next, a missing client is built from the current config with a fresh WebClient; with no
     * config registered it stays null and writeLog drops the log.
     */
    private LogServiceClient getOrCreateLogServiceClient() {
        if (configChanged) {
            synchronized (this) {
                if (configChanged) {
                    logServiceClient = null;
                    if (Objects.nonNull(asyncExecutor)) {
                        asyncExecutor.shutdown();
                    }
                    asyncExecutor = null;
                    configChanged = false;
                    LOG.debug("[BusiLogPlugin] Config changed, reset cached client");
                }
            }
        }
        if (Objects.isNull(logServiceClient)) {
            synchronized (this) {
                if (Objects.isNull(logServiceClient)) {
                    BusiLogPluginConfig config = Singleton.INST.get(BusiLogPluginConfig.class);
                    if (Objects.nonNull(config)) {
                        logServiceClient = new LogServiceClient(config, WebClient.create());
                    }
                }
            }
        }
        return logServiceClient;
    }

    /**
     * Parses the metadata's rpcExt JSON on every call and returns the field's toString. No
     * metadata, a blank rpcExt, a missing key or unparsable JSON all give null.
     */
    private String extractRpcExtField(final ServerWebExchange exchange, final String fieldName) {
        MetaData metaData = exchange.getAttribute("metaData");
        if (Objects.nonNull(metaData) && StringUtils.isNotBlank(metaData.getRpcExt())) {
            try {
                Map<String, Object> extMap = GsonUtils.getInstance()
                        .toObjectMap(metaData.getRpcExt(), Object.class);
                Object val = extMap.get(fieldName);
                return Objects.nonNull(val) ? val.toString() : null;
            } catch (Exception e) {
                LOG.debug("[BusiLogPlugin] Failed to parse {} from rpcExt: {}", fieldName, e.getMessage());
                return null;
            }
        }
        return null;
    }
}
