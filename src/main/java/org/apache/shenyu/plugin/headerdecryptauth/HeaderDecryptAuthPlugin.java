/*
 * Authenticates each request from one encrypted header: doExecute reads it, decrypts it with AES,
 * then looks up the user through an HSF generic-service call and adds the user's fields as X-
 * request headers before passing the request down the plugin chain. The lookup runs on Reactor's
 * boundedElastic scheduler because it blocks, including retry sleeps. A single HSF proxy and its
 * consumer bean are cached in three atomic references shared by all requests. The proxy is rebuilt
 * when the interface:version:group key changes or when a call fails. Any failure along the way
 * ends the request with a JSON error body instead of calling the chain.
 */
package org.apache.shenyu.plugin.headerdecryptauth;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.headerdecryptauth.config.HeaderDecryptAuthConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Header 字段解密 + 用户信息查询插件。
 * <p>
 * 从请求 Header 提取加密字段，AES/ECB 解密后通过 HSF 泛化调用
 * 查询用户详细信息，将结果注入为请求 Header 继续处理。
 */
public class HeaderDecryptAuthPlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(HeaderDecryptAuthPlugin.class);

    private static final String AES_ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * JSON keys and error code used by errorResponse, so every failure body has the form
     * {"respCode":"9999","respDesc":message}.
     */
    private static final String RESP_CODE = "respCode";
    private static final String RESP_DESC = "respDesc";
    private static final String GATEWAY_ERROR_CODE = "9999";

    /**
     * Header names written by injectUserHeaders, each sent with an "X-" prefix; the order has no
     * effect, but a key produced by extractUserFields is only injected if it is listed here.
     */
    private static final String[] USER_FIELDS = {
            "mUserId", "mLoginName", "mEmpId",
            "mTenantId", "mName", "mTitle",
            "mProvince", "mCity", "mDistrict",
            "mShopId", "mUserLevel", "mBusiPosition",
            "mType", "mOrgPath", "mOrgId",
            "mManageOrgId", "mSndBizId",
            "mSndBizName", "mIsSndBiz",
            "mRole", "mVisiCost", "mLookPhoneNum"
    };

    // 缓存 HSF 代理、consumer bean 及其配置标识，配置变更时重建
    private final AtomicReference<Object> cachedHsfProxy = new AtomicReference<>();
    /**
     * Holds the bean that produced cachedHsfProxy; it is kept separately because
     * destroyCachedConsumerBean needs the bean, not the proxy, to call destroy.
     */
    private final AtomicReference<Object> cachedConsumerBean = new AtomicReference<>();
    /**
     * Key from buildHsfConfigKey that was in effect when the cached proxy was built;
     * getOrCreateHsfProxy compares it with the current config to detect changes.
     */
    private final AtomicReference<String> cachedHsfConfigKey = new AtomicReference<>();

    // 网络地址获取重试配置
    private static final int HSF_RETRY_COUNT = 3;
    /**
     * With three attempts, at most two sleeps happen, so address-lookup retries add up to 4000 ms
     * of waiting for one request.
     */
    private static final long HSF_RETRY_DELAY_MS = 2000;

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                   final SelectorData selector, final RuleData rule) {
        // Without config or a key the plugin lets the request through unauthenticated rather than
        // rejecting it.
        HeaderDecryptAuthConfig config = Singleton.INST.get(HeaderDecryptAuthConfig.class);
        if (Objects.isNull(config) || StringUtils.isBlank(config.getAesKey())) {
            LOG.warn("[HeaderDecryptAuth] Config not found or aesKey is blank, skipping");
            return chain.execute(exchange);
        }

        // Step 1: 提取加密字段
        String headerFieldName = StringUtils.isNotBlank(config.getHeaderFieldName())
                ? config.getHeaderFieldName() : "login_name";
        // Only the first value of the header is used; with no header configured the name defaults
        // to "login_name".
        String encryptedLoginName = exchange.getRequest().getHeaders()
                .getFirst(headerFieldName);
        if (StringUtils.isBlank(encryptedLoginName)) {
            return errorResponse(exchange, "\u7528\u6237\u767b\u5f55\u540d\u4e3a\u7a7a");
        }

        // Step 2: AES 解密
        String loginName;
        try {
            // Base64 errors, a wrong key length and padding failures all throw here and become the
            // same decrypt-failure error response.
            loginName = aesEcbDecrypt(encryptedLoginName, config.getAesKey());
        } catch (Exception e) {
            LOG.error("[HeaderDecryptAuth] AES decrypt failed: {}", e.getMessage());
            return errorResponse(exchange, "\u7528\u6237\u767b\u5f55\u540d\u89e3\u5bc6\u5931\u8d25");
        }

        if (StringUtils.isBlank(loginName)) {
            return errorResponse(exchange, "\u7528\u6237\u767b\u5f55\u540d\u89e3\u5bc6\u7ed3\u679c\u4e3a\u7a7a");
        }

        LOG.debug("[HeaderDecryptAuth] Decrypted loginName={}", loginName);

        // Step 3: HSF 泛化调用查询用户信息
        if (StringUtils.isBlank(config.getHsfServiceInterface())) {
            LOG.warn("[HeaderDecryptAuth] HSF interface not configured, skipping user query");
            // Like a missing key, a missing service interface passes the request on, but without
            // any X- user headers added.
            return chain.execute(exchange);
        }

        // Deferring makes the blocking lookup run only at subscription, and subscribeOn moves it
        // to boundedElastic so the sleep and remote call do not hold a request-handling thread.
        return Mono.defer(() -> {
            Map<String, String> userInfo;
            try {
                userInfo = fetchUserInfoByHsf(loginName, config);
            } catch (Exception e) {
                LOG.error("[HeaderDecryptAuth] User query failed: {}", e.getMessage(), e);
                return errorResponse(exchange, "\u67e5\u8be2\u7528\u6237\u4fe1\u606f\u5f02\u5e38");
            }

            // Only a null result reaches this branch in practice, because extractUserFields always
            // fills at least 19 keys; null comes from a missing proxy, a non-Map result or an
            // interrupted retry sleep.
            if (userInfo == null || userInfo.isEmpty()) {
                LOG.warn("[HeaderDecryptAuth] User not found for loginName={}", loginName);
                return errorResponse(exchange,
                        "\u6839\u636e\u7528\u6237\u767b\u5f55\u540d\u67e5\u8be2\u7528\u6237\u4e3a\u7a7a");
            }

            LOG.info("[HeaderDecryptAuth] User found, injecting {} headers for loginName={}", userInfo.size(), loginName);
            ServerWebExchange mutatedExchange = injectUserHeaders(exchange, userInfo);
            return chain.execute(mutatedExchange);
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public int getOrder() {
        return PluginEnum.HEADER_DECRYPT_AUTH.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.HEADER_DECRYPT_AUTH.getName();
    }

    @Override
    public boolean skip(final ServerWebExchange exchange) {
        // Never asks to be skipped, so doExecute decides on its own whether a request proceeds.
        return false;
    }

    /**
     * AES/ECB 解密: Base64 decode -> AES/ECB decrypt -> UTF-8 string
     */
    private String aesEcbDecrypt(final String encryptStr, final String key) throws Exception {
        // The MIME decoder ignores characters outside the Base64 alphabet, such as line breaks, so
        // wrapped ciphertext still decodes.
        byte[] encryptBytes = Base64.getMimeDecoder().decode(encryptStr);
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        // AES accepts only 16, 24 or 32 key bytes; any other length makes init throw, which the
        // caller treats as a decrypt failure.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        byte[] decryptBytes = cipher.doFinal(encryptBytes);
        return new String(decryptBytes, StandardCharsets.UTF_8);
    }

    /**
     * 通过 HSF 泛化调用查询用户信息，支持地址获取失败重试
     */
    private Map<String, String> fetchUserInfoByHsf(final String loginName,
                                                   final HeaderDecryptAuthConfig config) {
        // Only an address-not-found cause is retried; every other failure returns or throws on the
        // first attempt.
        for (int attempt = 1; attempt <= HSF_RETRY_COUNT; attempt++) {
            Object hsfProxy = null;
            try {
                hsfProxy = getOrCreateHsfProxy(config);
                if (Objects.isNull(hsfProxy)) {
                    LOG.error("[HeaderDecryptAuth] HSF proxy is null, cannot query user info");
                    return null;
                }

                // The generic service is reached only through reflection, so the HSF classes need
                // to be present only at run time.
                Class<?> gsClass = Class.forName("com.taobao.hsf.remoting.service.GenericService");
                String paramType = StringUtils.isNotBlank(config.getHsfParamType())
                        ? config.getHsfParamType()
                        : "com.quanovio.authority.user.bo.UserIdBO";
                // The service receives a single map argument whose only entry is loginName,
                // declared with the configured parameter type or the built-in default type name.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("loginName", loginName);

                LOG.info("[HeaderDecryptAuth] HSF invoking {}#{} with loginName={}, attempt={}",
                        config.getHsfServiceInterface(), config.getHsfMethodName(), loginName, attempt);

                Method invokeMethod = gsClass.getMethod("$invoke",
                        String.class, String[].class, Object[].class);
                Object result = invokeMethod.invoke(hsfProxy,
                        config.getHsfMethodName(),
                        new String[]{paramType},
                        new Object[]{paramMap});

                // A Map result is the generic form of the returned object; extractUserFields maps
                // its properties to header names.
                if (result instanceof Map) {
                    return extractUserFields((Map<String, Object>) result);
                }

                LOG.warn("[HeaderDecryptAuth] HSF invoke returned unexpected type: {}",
                        result != null ? result.getClass().getName() : "null");
                return null;

            } catch (InvocationTargetException e) {
                // Reflection wraps the remote exception, so the cause is unwrapped before its
                // class name is checked.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause.getClass().getName().contains("HSFServiceAddressNotFoundException")
                        && attempt < HSF_RETRY_COUNT) {
                    LOG.warn("[HeaderDecryptAuth] HSF address not found (attempt {}/{}), "
                            + "retrying in {}ms...", attempt, HSF_RETRY_COUNT, HSF_RETRY_DELAY_MS);
                    try {
                        Thread.sleep(HSF_RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                    // The proxy is kept across a retry, since the service may simply have no
                    // registered address yet.
                    continue;
                }
                LOG.error("[HeaderDecryptAuth] HSF invoke failed: {}", cause.getMessage(), cause);
                // An address-not-found failure on the last attempt keeps the proxy; other invoke
                // failures drop it so the next request builds a new one.
                if (!cause.getClass().getName().contains("HSFServiceAddressNotFoundException")) {
                    clearCachedHsfProxy(hsfProxy);
                }
                throw new IllegalStateException(cause.getMessage(), cause);
            } catch (Exception e) {
                LOG.error("[HeaderDecryptAuth] HSF invoke failed: {}", e.getMessage(), e);
                // Reflection or class-loading failures also drop the proxy; hsfProxy is null here
                // if getOrCreateHsfProxy itself threw, and then the compare-and-set in
                // clearCachedHsfProxy only succeeds when nothing is cached.
                clearCachedHsfProxy(hsfProxy);
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * 获取或创建缓存的 HSF 泛化代理对象。
     * 配置变更时自动销毁旧 consumer bean 并重新创建。
     */
    private Object getOrCreateHsfProxy(final HeaderDecryptAuthConfig config) {
        Object proxy = cachedHsfProxy.get();
        String currentKey = buildHsfConfigKey(config);
        String previousKey = cachedHsfConfigKey.get();

        // 配置变更时清理旧资源，强制重建
        if (Objects.nonNull(proxy) && !currentKey.equals(previousKey)) {
            LOG.info("[HeaderDecryptAuth] HSF config changed, recreating proxy");
            clearCachedHsfProxy(proxy);
            proxy = null;
        }

        if (Objects.nonNull(proxy)) {
            return proxy;
        }

        // Building happens under the lock so that concurrent requests create at most one consumer
        // bean; the re-read inside lets waiting threads reuse the proxy built first.
        synchronized (cachedHsfProxy) {
            // double-check
            proxy = cachedHsfProxy.get();
            if (Objects.nonNull(proxy)) {
                return proxy;
            }

            try {
                Class<?> consumerBeanClass =
                        Class.forName("com.taobao.hsf.app.api.util.HSFApiConsumerBean");
                Object consumerBean = consumerBeanClass.newInstance();
                // The bean is stored before init so that, if any later step fails,
                // destroyCachedConsumerBean can still release it.
                cachedConsumerBean.set(consumerBean);

                Method setInterfaceName = consumerBeanClass.getMethod(
                        "setInterfaceName", String.class);
                setInterfaceName.invoke(consumerBean, config.getHsfServiceInterface());

                Method setVersion = consumerBeanClass.getMethod("setVersion", String.class);
                setVersion.invoke(consumerBean, config.getHsfServiceVersion());

                String resolvedGroup = config.getHsfServiceGroup();
                if (StringUtils.isBlank(resolvedGroup)) {
                    // A blank configured group falls back to the shenyu.hsf.default-group system
                    // property; if that is also blank, setGroup is never called.
                    resolvedGroup = System.getProperty("shenyu.hsf.default-group", "");
                }
                if (StringUtils.isNotBlank(resolvedGroup)) {
                    Method setGroup = consumerBeanClass.getMethod("setGroup", String.class);
                    setGroup.invoke(consumerBean, resolvedGroup);
                }

                Method setGeneric = consumerBeanClass.getMethod("setGeneric", String.class);
                // Generic mode is what lets fetchUserInfoByHsf call $invoke without the service's
                // own interface classes.
                setGeneric.invoke(consumerBean, "true");

                Method init = consumerBeanClass.getMethod("init", boolean.class);
                init.invoke(consumerBean, true);

                Method getObject = consumerBeanClass.getMethod("getObject");
                proxy = getObject.invoke(consumerBean);

                // The key is saved together with the proxy, so a later config change is detected
                // only against a proxy that actually exists.
                if (Objects.nonNull(proxy)) {
                    cachedHsfProxy.set(proxy);
                    cachedHsfConfigKey.set(currentKey);
                    LOG.info("[HeaderDecryptAuth] HSF consumer initialized, configKey={}", currentKey);
                }

            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException
                        && e.getCause() != null ? e.getCause() : e;
                LOG.error("[HeaderDecryptAuth] Failed to init HSF consumer: {}",
                        cause.getMessage(), cause);
            }
            // A failed build leaves nothing cached and returns null, which fetchUserInfoByHsf
            // turns into a user-not-found error.
            if (Objects.isNull(proxy)) {
                destroyCachedConsumerBean();
            }
            return proxy;
        }
    }

    /**
     * 丢弃缓存的 HSF 代理并销毁其 consumer bean；若已被其他线程替换则不动。
     */
    private void clearCachedHsfProxy(final Object staleProxy) {
        synchronized (cachedHsfProxy) {
            // The bean is destroyed only when the cached proxy is still the stale one, so a proxy
            // that another thread has already rebuilt survives.
            if (cachedHsfProxy.compareAndSet(staleProxy, null)) {
                destroyCachedConsumerBean();
            }
        }
    }

    /**
     * 销毁缓存的 HSF consumer bean。
     */
    private void destroyCachedConsumerBean() {
        // getAndSet clears the reference first, so a bean is destroyed at most once even if two
        // cleanups race.
        Object oldBean = cachedConsumerBean.getAndSet(null);
        if (Objects.nonNull(oldBean)) {
            try {
                Method destroy = oldBean.getClass().getMethod("destroy");
                destroy.invoke(oldBean);
            } catch (Exception e) {
                LOG.warn("[HeaderDecryptAuth] Failed to destroy HSF consumer bean: {}",
                        e.getMessage());
            }
        }
    }

    /**
     * 构建 HSF 配置标识 key，用于检测配置变更。
     */
    private String buildHsfConfigKey(final HeaderDecryptAuthConfig config) {
        // Blank or null parts become empty strings; for example, interface "a.B", version "1.0.0"
        // and no group give "a.B:1.0.0:".
        return (StringUtils.trimToEmpty(config.getHsfServiceInterface())) + ":"
                + (StringUtils.trimToEmpty(config.getHsfServiceVersion())) + ":"
                + (StringUtils.trimToEmpty(config.getHsfServiceGroup()));
    }

    /**
     * 从 HSF 返回结果中提取 user 相关字段，转换为 Header 注入格式
     */
    private Map<String, String> extractUserFields(final Map<String, Object> result) {
        Map<String, String> userInfo = new HashMap<>();
        // The 19 fixed keys are always present, and a missing source property becomes an empty
        // string.
        userInfo.put("mUserId", safeStr(result.get("userId")));
        userInfo.put("mLoginName", safeStr(result.get("loginName")));
        userInfo.put("mEmpId", safeStr(result.get("empId")));
        userInfo.put("mTenantId", safeStr(result.get("tenantId")));
        userInfo.put("mName", safeStr(result.get("name")));
        userInfo.put("mTitle", safeStr(result.get("title")));
        userInfo.put("mProvince", safeStr(result.get("provinceCode")));
        userInfo.put("mCity", safeStr(result.get("cityCode")));
        userInfo.put("mDistrict", safeStr(result.get("districtCode")));
        // The header name and the result property differ in several lines, such as mShopId from
        // field2 and mManageOrgId from mOrgId; the mapping is taken as written.
        userInfo.put("mShopId", safeStr(result.get("field2")));
        userInfo.put("mUserLevel", safeStr(result.get("userLevel")));
        userInfo.put("mBusiPosition", safeStr(result.get("busiPosition")));
        userInfo.put("mType", safeStr(result.get("type")));
        userInfo.put("mOrgPath", safeStr(result.get("orgPath")));
        userInfo.put("mOrgId", safeStr(result.get("orgId")));
        userInfo.put("mManageOrgId", safeStr(result.get("mOrgId")));
        userInfo.put("mSndBizId", safeStr(result.get("sndBizId")));
        userInfo.put("mSndBizName", safeStr(result.get("sndBizName")));
        userInfo.put("mIsSndBiz", safeStr(result.get("isSndBiz")));

        Object rolesObj = result.get("userRoles");
        // The three role-derived keys are set only when userRoles is a list; otherwise they are
        // absent and those headers are not injected.
        if (rolesObj instanceof List) {
            List<?> rolesList = (List<?>) rolesObj;
            StringBuilder roleStr = new StringBuilder();
            String visiCost = "";
            String lookPhoneNum = "0";

            // For example, roles [{authIdentity A, isVisiCost 1}, {authIdentity blank},
            // {authIdentity B, lookPhoneNum 0}] give mRole "A,B", mVisiCost "1" and mLookPhoneNum
            // "0"; non-map items are ignored.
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
                    // Each flag becomes "1" if any role has it set to "1"; otherwise mVisiCost
                    // stays empty and so is not injected, while mLookPhoneNum stays "0".
                    if ("1".equals(
                            safeStr(roleMap.get("isVisiCost")))) {
                        visiCost = "1";
                    }
                    if ("1".equals(
                            safeStr(roleMap.get("lookPhoneNum")))) {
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
     * 将用户信息注入为请求 Header
     */
    private ServerWebExchange injectUserHeaders(final ServerWebExchange exchange,
                                                 final Map<String, String> userInfo) {
        ServerHttpRequest.Builder mutate = exchange.getRequest().mutate();
        for (String field : USER_FIELDS) {
            String value = userInfo.get(field);
            // Every listed X- header is removed first, so a value sent by the client never reaches
            // later plugins; a field with a blank value is left absent, not empty.
            mutate.headers(headers -> headers.remove("X-" + field));
            if (StringUtils.isNotBlank(value)) {
                mutate.header("X-" + field, value);
            }
        }
        return exchange.mutate().request(mutate.build()).build();
    }

    /**
     * 返回网关错误响应
     */
    private Mono<Void> errorResponse(final ServerWebExchange exchange, final String message) {
        ServerHttpResponse response = exchange.getResponse();
        // Errors are reported with HTTP 200, and the failure is carried in the JSON body's
        // respCode; the chain is not called, so the request ends here.
        response.setStatusCode(HttpStatus.OK);
        response.getHeaders().set("Content-Type", "application/json;charset=UTF-8");
        String body = "{\"" + RESP_CODE + "\":\"" + GATEWAY_ERROR_CODE + "\",\"" + RESP_DESC + "\":\"" + message + "\"}";
        DataBufferFactory bufferFactory = response.bufferFactory();
        DataBuffer dataBuffer = bufferFactory.wrap(body.getBytes(StandardCharsets.UTF_8));
        return response.writeWith(Mono.just(dataBuffer));
    }

    private String safeStr(final Object obj) {
        // Mapping null to an empty string lets injectUserHeaders drop the field instead of sending
        // the text "null".
        if (obj == null) {
            return "";
        }
        return String.valueOf(obj);
    }
}
