package org.apache.shenyu.plugin.xsgauth;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.xsgauth.config.XsgAuthConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * XSG User Auth Plugin: looks up user info over HSF by the x-sg-login-name header
 * and injects the user fields as X-xxx request headers for downstream services.
 */
public class XsgAuthPlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(XsgAuthPlugin.class);

    private static final String HEADER_LOGIN_NAME = "x-sg-login-name";

    private static final String RESP_CODE = "respCode";

    private static final String RESP_DESC = "respDesc";

    private static final String GATEWAY_ERROR_CODE = "9999";

    /**
     * HSF service address retry count.
     * Only retries on HSFServiceAddressNotFoundException.
     */
    private static final int HSF_RETRY_COUNT = 3;

    /**
     * HSF service address retry interval (ms).
     */
    private static final long HSF_RETRY_DELAY_MS = 2000L;

    /**
     * Cached HSF generic proxy, shared across requests.
     */
    private final AtomicReference<Object> cachedHsfProxy = new AtomicReference<>();

    /**
     * Cached HSF consumer bean, used for destroy when config changes.
     */
    private final AtomicReference<Object> cachedConsumerBean = new AtomicReference<>();

    /**
     * Cached HSF config key fingerprint.
     * If current config differs from the cached one, the proxy is rebuilt.
     */
    private final AtomicReference<String> cachedHsfConfigKey = new AtomicReference<>();

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                    final SelectorData selector, final RuleData rule) {
        // Config is read per request, so changes apply to the next request. getOrCreateHsfProxy
        // rebuilds the proxy when the interface, version or group differs.
        final XsgAuthConfig config = Singleton.INST.get(XsgAuthConfig.class);
        if (Objects.isNull(config) || StringUtils.isBlank(config.getHsfServiceInterface())) {
            LOG.warn("[XsgAuth] Config not found or HSF interface is blank, skipping");
            return chain.execute(exchange);
        }

        final String loginName = exchange.getRequest().getHeaders().getFirst(HEADER_LOGIN_NAME);
        if (StringUtils.isBlank(loginName)) {
            LOG.debug("[XsgAuth] No x-sg-login-name header, skipping user lookup");
            return chain.execute(exchange);
        }

        LOG.debug("[XsgAuth] Processing user lookup for loginName={}", loginName);

        // Read once so the not-found and error branches both use the same setting.
        final boolean failOnError = config.isFailOnError();
        // The HSF call and the retry sleeps block, so they run on boundedElastic rather than the
        // event-loop thread.
        return Mono.fromCallable(() -> fetchUserInfoByHsf(loginName, config))
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(userInfo -> {
                    // Only a non-Map HSF result (including null) gives an empty map here.
                    // extractUserFields always returns at least 19 keys, so a Map result counts as
                    // a found user even when every value is blank.
                    if (userInfo.isEmpty()) {
                        LOG.warn("[XsgAuth] User not found for loginName={}", loginName);
                        if (failOnError) {
                            return errorResponse(exchange, "用户不存在");
                        }
                        LOG.warn("[XsgAuth] User not found (failOnError=false), continuing");
                        return chain.execute(exchange);
                    }
                    // Blank values are left out of the log summary, matching which headers are
                    // actually set.
                    final String userSummary = userInfo.entrySet().stream()
                            .filter(e -> StringUtils.isNotBlank(e.getValue()))
                            .map(e -> e.getKey() + "=" + e.getValue())
                            .reduce((a, b) -> a + ", " + b)
                            .orElse("(empty)");
                    LOG.info("[XsgAuth] User found for loginName={}: {}", loginName, userSummary);
                    final ServerWebExchange mutatedExchange = injectUserHeaders(exchange, userInfo);
                    return chain.execute(mutatedExchange);
                })
                .onErrorResume(e -> {
                    // Some exceptions carry no message, so a fixed text is used instead of "null".
                    final String errMsg = e.getMessage() != null ? e.getMessage() : "未知错误";
                    LOG.error("[XsgAuth] HSF user lookup exception: {}", errMsg, e);
                    if (failOnError) {
                        return errorResponse(exchange, "查询用户信息异常: " + errMsg);
                    }
                    LOG.warn("[XsgAuth] User lookup failed (failOnError=false), continuing");
                    return chain.execute(exchange);
                });
    }

    @Override
    public int getOrder() {
        return PluginEnum.X_SG_AUTH.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.X_SG_AUTH.getName();
    }

    @Override
    public boolean skip(final ServerWebExchange exchange) {
        // Returns false for every exchange, so this check never excludes a request.
        return false;
    }

    /**
     * Inject user info fields as X-xxx request headers.
     * Downstream services can read via request.getHeaders().getFirst("X-xxx").
     * Only non-empty values are injected.
     *
     * @param exchange original ServerWebExchange
     * @param userInfo map of field name to value (X- prefix is added here)
     * @return mutated ServerWebExchange with injected headers
     */
    private ServerWebExchange injectUserHeaders(final ServerWebExchange exchange,
                                                 final Map<String, String> userInfo) {
        ServerHttpRequest.Builder mutate = exchange.getRequest().mutate();
        for (Map.Entry<String, String> entry : userInfo.entrySet()) {
            String value = entry.getValue();
            // The old header is removed for every key, even when the new value is blank, so a
            // client-sent X-mUserId or similar never reaches downstream next to or instead of the
            // looked-up value.
            mutate.headers(headers -> headers.remove("X-" + entry.getKey()));
            if (StringUtils.isNotBlank(value)) {
                mutate.header("X-" + entry.getKey(), value);
            }
        }
        // The count is the number of map entries, including blank ones that were only removed.
        LOG.info("[XsgAuth] Injected {} user info headers", userInfo.size());
        return exchange.mutate().request(mutate.build()).build();
    }

    /**
     * Call the configured HSF method generically with the login name.
     * Built-in retry for HSFServiceAddressNotFoundException only.
     * The HSF proxy is cached and reused across requests; it is rebuilt when config changes.
     *
     * @param loginName login name
     * @param config    XSG auth config
     * @return mapped user info field map, empty map if the result is not a map
     */
    private Map<String, String> fetchUserInfoByHsf(final String loginName, final XsgAuthConfig config) {
        String lastError = null;

        for (int attempt = 1; attempt <= HSF_RETRY_COUNT; attempt++) {
            // Declared outside the try so each catch clears exactly the proxy this attempt used,
            // not one another thread has since cached.
            Object hsfProxy = null;
            try {
                hsfProxy = getOrCreateHsfProxy(config);
                if (Objects.isNull(hsfProxy)) {
                    throw new RuntimeException("无法创建HSF代理: " + config.getHsfServiceInterface());
                }

                // Use $invoke via reflection, no compile-time dependency on GenericService
                final Class<?> gsClass = Class.forName("com.taobao.hsf.remoting.service.GenericService");
                // This map is the single argument. Its declared type is the configured
                // hsfParamType name, so the remote side sees an object with one loginName field.
                final Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("loginName", loginName);

                LOG.debug("[XsgAuth] HSF invoking {}#{} with loginName={}, attempt={}",
                        config.getHsfServiceInterface(), config.getHsfMethodName(), loginName, attempt);

                final Method invokeMethod = gsClass.getMethod("$invoke",
                        String.class, String[].class, Object[].class);
                final Object result = invokeMethod.invoke(hsfProxy,
                        config.getHsfMethodName(),
                        new String[]{config.getHsfParamType()},
                        new Object[]{paramMap});

                if (result instanceof Map) {
                    return extractUserFields((Map<String, Object>) result);
                }

                LOG.warn("[XsgAuth] HSF invoke returned unexpected type: {}",
                        result != null ? result.getClass().getName() : "null");
                return Collections.emptyMap();

            } catch (InvocationTargetException e) {
                // $invoke failures arrive wrapped by reflection. The real exception class name
                // decides whether to retry.
                final Throwable cause = e.getCause() != null ? e.getCause() : e;
                lastError = cause.getMessage();
                final String causeClassName = cause.getClass().getName();
                final String causeMsg = cause.getMessage();

                // Only an address-not-found cause on attempts 1 and 2 sleeps and loops. On attempt
                // 3 it falls to the else branch and throws. That is at most two sleeps, 4000 ms,
                // per request.
                if (causeClassName.contains("HSFServiceAddressNotFoundException") && attempt < HSF_RETRY_COUNT) {
                    LOG.warn("[XsgAuth] HSF address not found (attempt {}/{}): {}, retrying in {}ms...",
                            attempt, HSF_RETRY_COUNT, causeMsg, HSF_RETRY_DELAY_MS);
                    try {
                        Thread.sleep(HSF_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before giving up, so the caller can still
                        // see it.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("HSF查询被中断: " + causeMsg);
                    }
                } else {
                    LOG.error("[XsgAuth] HSF invoke failed: {}", causeMsg, cause);
                    // Clear stale proxy on non-retryable exceptions
                    if (!causeClassName.contains("HSFServiceAddressNotFoundException")) {
                        clearCachedHsfProxy(hsfProxy);
                    }
                    throw new RuntimeException("HSF调用失败: " + causeMsg);
                }
            } catch (Exception e) {
                lastError = e.getMessage();
                final String errMsg = e.getMessage();
                LOG.error("[XsgAuth] HSF invoke failed: {}", errMsg, e);
                clearCachedHsfProxy(hsfProxy);
                throw new RuntimeException("HSF调用异常: " + errMsg);
            }
        }

        throw new RuntimeException("HSF服务地址未找到(重试" + HSF_RETRY_COUNT + "次失败): "
                + lastError);
    }

    /**
     * Get or create the HSF generic proxy.
     * Rebuilds the proxy if config has changed.
     *
     * @param config current XSG auth config
     * @return HSF proxy object, null if creation failed
     */
    private Object getOrCreateHsfProxy(final XsgAuthConfig config) {
        Object proxy = cachedHsfProxy.get();
        final String currentKey = buildHsfConfigKey(config);
        final String previousKey = cachedHsfConfigKey.get();

        // clearCachedHsfProxy drops only this exact proxy, so if another thread has already
        // swapped it, nothing is destroyed twice.
        if (Objects.nonNull(proxy) && !currentKey.equals(previousKey)) {
            LOG.info("[XsgAuth] HSF config changed, recreating proxy");
            // Clean up old consumer bean; failure must not block new proxy creation
            clearCachedHsfProxy(proxy);
            proxy = null;
        }

        if (Objects.nonNull(proxy)) {
            return proxy;
        }

        // This is the same monitor as clearCachedHsfProxy, so a clear and a create never
        // interleave. The second read stops two threads from each building a consumer bean.
        synchronized (cachedHsfProxy) {
            Object retryProxy = cachedHsfProxy.get();
            if (Objects.nonNull(retryProxy)) {
                return retryProxy;
            }
            return createHsfProxy(config);
        }
    }

    /**
     * Create a new HSF generic proxy with consumer bean cached for later cleanup.
     *
     * @param config XSG auth config
     * @return HSF proxy object, null if creation failed
     */
    private Object createHsfProxy(final XsgAuthConfig config) {
        try {
            // HSFApiConsumerBean loaded by reflection
            final Class<?> consumerBeanClass = Class.forName("com.taobao.hsf.app.api.util.HSFApiConsumerBean");
            final Object consumerBean = consumerBeanClass.newInstance();

            consumerBeanClass.getMethod("setInterfaceName", String.class)
                    .invoke(consumerBean, config.getHsfServiceInterface());
            consumerBeanClass.getMethod("setVersion", String.class)
                    .invoke(consumerBean, config.getHsfServiceVersion());

            // Group fallback: config > system property > no group
            String resolvedGroup = config.getHsfServiceGroup();
            // A blank config group falls back to the shenyu.hsf.default-group system property. If
            // both are blank, setGroup is never called.
            if (StringUtils.isBlank(resolvedGroup)) {
                resolvedGroup = System.getProperty("shenyu.hsf.default-group", "");
            }
            if (StringUtils.isNotBlank(resolvedGroup)) {
                consumerBeanClass.getMethod("setGroup", String.class)
                        .invoke(consumerBean, resolvedGroup);
            }

            // Generic mode is what makes the returned proxy usable through GenericService.$invoke
            // below.
            consumerBeanClass.getMethod("setGeneric", String.class).invoke(consumerBean, "true");
            consumerBeanClass.getMethod("init", boolean.class).invoke(consumerBean, true);

            final Object proxy = consumerBeanClass.getMethod("getObject").invoke(consumerBean);

            // A null proxy is not cached, so every later request tries to create it again.
            if (Objects.nonNull(proxy)) {
                cachedHsfProxy.set(proxy);
                cachedConsumerBean.set(consumerBean);
                cachedHsfConfigKey.set(buildHsfConfigKey(config));
                LOG.info("[XsgAuth] HSF consumer initialized, configKey={}", buildHsfConfigKey(config));
            }
            return proxy;
        } catch (Exception e) {
            final Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null)
                    ? e.getCause() : e;
            LOG.error("[XsgAuth] Failed to init HSF consumer: {}", cause.getMessage(), cause);
            return null;
        }
    }

    /**
     * Drop the cached HSF proxy and destroy its consumer bean,
     * unless another thread has already replaced it.
     *
     * @param staleProxy the proxy to drop
     */
    private void clearCachedHsfProxy(final Object staleProxy) {
        synchronized (cachedHsfProxy) {
            // Identity compare: the bean is destroyed only if staleProxy is still the cached one.
            // Passing null clears nothing while a proxy is cached.
            if (cachedHsfProxy.compareAndSet(staleProxy, null)) {
                destroyCachedConsumerBean();
            }
        }
    }

    /**
     * Destroy the cached HSF consumer bean.
     * A failure is only logged.
     */
    private void destroyCachedConsumerBean() {
        // getAndSet lets only one caller get the bean, so destroy runs at most once per bean.
        final Object oldBean = cachedConsumerBean.getAndSet(null);
        if (Objects.nonNull(oldBean)) {
            try {
                oldBean.getClass().getMethod("destroy").invoke(oldBean);
            } catch (Exception e) {
                LOG.warn("[XsgAuth] Failed to destroy HSF consumer bean: {}", e.getMessage());
            }
        }
    }

    /**
     * Build a fingerprint string from the three HSF config fields
     * for change detection.
     *
     * @param config current XSG auth config
     * @return config fingerprint
     */
    private String buildHsfConfigKey(final XsgAuthConfig config) {
        // Fields are trimmed, so whitespace-only edits do not trigger a rebuild. The
        // system-property group fallback is not part of the key. Interface "a.UserService",
        // version "1.0.0" and a blank group give "a.UserService:1.0.0:".
        return StringUtils.trimToEmpty(config.getHsfServiceInterface())
                + ":" + StringUtils.trimToEmpty(config.getHsfServiceVersion())
                + ":" + StringUtils.trimToEmpty(config.getHsfServiceGroup());
    }

    /**
     * Extract user info fields from HSF result.
     * Keys are header names without the X- prefix.
     *
     * @param result HSF returned User object (Map)
     * @return field name to value mapping
     */
    private Map<String, String> extractUserFields(final Map<String, Object> result) {
        final Map<String, String> userInfo = new HashMap<>();

        // Basic fields
        userInfo.put("mUserId", safeStr(result.get("userId")));
        userInfo.put("mLoginName", safeStr(result.get("loginName")));
        userInfo.put("mEmpId", safeStr(result.get("empId")));
        userInfo.put("mTenantId", safeStr(result.get("tenantId")));
        userInfo.put("mName", safeStr(result.get("name")));
        userInfo.put("mTitle", safeStr(result.get("title")));

        // Territory fields
        userInfo.put("mProvince", safeStr(result.get("provinceCode")));
        userInfo.put("mCity", safeStr(result.get("cityCode")));
        userInfo.put("mDistrict", safeStr(result.get("districtCode")));
        // Header names do not always match source keys: mShopId comes from field2, mProvince from
        // provinceCode, and mManageOrgId from mOrgId.
        userInfo.put("mShopId", safeStr(result.get("field2")));

        // Other fields
        userInfo.put("mUserLevel", safeStr(result.get("userLevel")));
        userInfo.put("mBusiPosition", safeStr(result.get("busiPosition")));
        userInfo.put("mType", safeStr(result.get("type")));
        userInfo.put("mOrgPath", safeStr(result.get("orgPath")));
        userInfo.put("mOrgId", safeStr(result.get("orgId")));
        userInfo.put("mManageOrgId", safeStr(result.get("mOrgId")));
        userInfo.put("mSndBizId", safeStr(result.get("sndBizId")));
        userInfo.put("mSndBizName", safeStr(result.get("sndBizName")));
        userInfo.put("mIsSndBiz", safeStr(result.get("isSndBiz")));

        // Role list: authIdentity values (comma-separated), visiCost (any "1"), lookPhoneNum (any "1")
        Object rolesObj = result.get("userRoles");
        if (rolesObj instanceof List) {
            List<?> rolesList = (List<?>) rolesObj;
            StringBuilder roleStr = new StringBuilder();
            // mVisiCost defaults to blank, so its header is dropped unless a role has isVisiCost
            // "1". mLookPhoneNum defaults to "0", so it is always sent. Roles [{authIdentity:A,
            // isVisiCost:1}, {authIdentity:B}] give mRole "A,B", mVisiCost "1" and mLookPhoneNum
            // "0". A numeric 1 matches too, through safeStr.
            String visiCost = "";
            String lookPhoneNum = "0";
            for (Object roleItem : rolesList) {
                if (roleItem instanceof Map) {
                    Map<String, Object> roleMap = (Map<String, Object>) roleItem;
                    String authIdentity = safeStr(roleMap.get("authIdentity"));
                    if (StringUtils.isNotBlank(authIdentity)) {
                        if (roleStr.length() > 0) {
                            roleStr.append(",");
                        }
                        roleStr.append(authIdentity);
                    }
                    if ("1".equals(safeStr(roleMap.get("isVisiCost")))) {
                        visiCost = "1";
                    }
                    if ("1".equals(safeStr(roleMap.get("lookPhoneNum")))) {
                        lookPhoneNum = "1";
                    }
                }
            }
            userInfo.put("mRole", roleStr.toString());
            userInfo.put("mVisiCost", visiCost);
            userInfo.put("mLookPhoneNum", lookPhoneNum);
        }

        return userInfo;
    }

    /**
     * Return a JSON error response.
     * Used when fail-on-error is true and user is not found or HSF lookup fails.
     *
     * @param exchange  ServerWebExchange
     * @param message   error message
     * @return error response
     */
    private Mono<Void> errorResponse(final ServerWebExchange exchange, final String message) {
        final ServerHttpResponse response = exchange.getResponse();
        // Errors are reported with HTTP 200. Callers must read respCode "9999" in the body.
        response.setStatusCode(HttpStatus.OK);
        try {
            response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        } catch (UnsupportedOperationException ignored) {
            LOG.warn("[XsgAuth] Cannot set Content-Type header, response may already be committed");
        }
        // Escape the message so it cannot break out of the JSON string
        final String safeMessage = message.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Backslashes are escaped before quotes and line breaks, so the backslashes those
        // replacements add are not doubled. Example body: {"respCode":"9999","respDesc":"用户不存在"}.
        final String body = "{\"" + RESP_CODE + "\":\"" + GATEWAY_ERROR_CODE + "\","
                + "\"" + RESP_DESC + "\":\"" + safeMessage + "\"}";
        final DataBufferFactory bufferFactory = response.bufferFactory();
        return response.writeWith(Mono.just(
                bufferFactory.wrap(body.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Safely convert an object to string, returning empty string for null.
     *
     * @param obj source object (may be null)
     * @return string representation, empty string if obj is null
     */
    private String safeStr(final Object obj) {
        return obj == null ? "" : String.valueOf(obj);
    }
}
