/*
 * Authenticates and rewrites incoming gateway requests before passing them down the plugin chain.
 * doExecute reads the shared PortalAuthConfig and may run a menu-permission check, which either
 * ends the request with a 403 or lets it continue. It then sends form-urlencoded requests to
 * handleFormUrlEncodedBody and all other requests to handleJsonBody. Both rewrite the body through
 * ServerWebExchangeUtils.rewriteRequestBody, AES-decrypting a portalReq value when one is present.
 * The JSON path also injects the activeName header as applyPageCode, plus header values mapped by
 * the rule handle's injectUserInfoToBody setting.
 */
package org.apache.shenyu.plugin.portalauth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.common.utils.GsonUtils;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.api.utils.WebFluxResultUtils;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.base.utils.CacheKeyUtils;
import org.apache.shenyu.plugin.base.utils.ServerWebExchangeUtils;
import org.apache.shenyu.plugin.portalauth.config.PortalAuthConfig;
import org.apache.shenyu.plugin.portalauth.handle.PortalAuthPluginDataHandler;
import org.apache.shenyu.plugin.portalauth.handle.PortalAuthRuleHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * PortalAuth 门户鉴权插件.
 * <p>
 * 功能：
 * 1. 校验菜单权限（通过 HSF 泛化调用）
 * 2. 解密请求中的 portalReq 参数
 * 3. 根据规则中的 injectUserInfoToBody 配置，从请求 header 中提取字段，注入到请求 body 中
 * 4. 放行后续插件
 */
public class PortalAuthPlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(PortalAuthPlugin.class);

    /**
     * Cipher transformation used by aesDecrypt. The key is the raw UTF-8 bytes of the configured
     * aesKey string, with no derivation step.
     */
    private static final String AES_ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * HTTP status passed to WebFluxResultUtils.failedResult for every rejection produced by
     * checkMenuAccess.
     */
    private static final int FORBIDDEN_CODE = 403;

    /**
     * Codecs passed to rewriteRequestBody on both body paths so that it can read the original
     * request body.
     */
    private final List<HttpMessageReader<?>> messageReaders;

    public PortalAuthPlugin(final List<HttpMessageReader<?>> messageReaders) {
        this.messageReaders = messageReaders;
    }

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                   final SelectorData selector, final RuleData rule) {
        // 从 Singleton 获取插件配置
        PortalAuthConfig config = Singleton.INST.get(PortalAuthConfig.class);
        // A missing config or blank aesKey turns off the whole plugin, including the menu check,
        // and forwards the request unchanged.
        if (Objects.isNull(config) || StringUtils.isBlank(config.getAesKey())) {
            LOG.warn("[ShenYu PortalAuth Plugin] config not found or aesKey is empty, skipping");
            return chain.execute(exchange);
        }

        // 1. 校验菜单权限（需在 Header 中提取 activeName，作为 menuCode）
        Mono<Void> menuDenied = checkMenuAccess(exchange, config);
        // checkMenuAccess returns null to mean continue. A non-null value is already a finished
        // 403 response, so the chain is not called.
        if (menuDenied != null) {
            return menuDenied;
        }

        // 2. 根据请求 Content-Type 分别处理（form-data 需单独处理，json 走通用路径）
        MediaType contentType = exchange.getRequest().getHeaders().getContentType();
        // Spring's isCompatibleWith returns false for a null content type, so requests without a
        // Content-Type header take the JSON path.
        if (MediaType.APPLICATION_FORM_URLENCODED.isCompatibleWith(contentType)) {
            return handleFormUrlEncodedBody(exchange, chain, config);
        }

        // 3. JSON/其他 Body 请求 - 注入 Header 字段并解密 portalReq 参数
        return handleJsonBody(exchange, chain, rule, config);
    }

    /**
     * 校验菜单权限.
     *
     * @param exchange 服务端 Web 交换对象
     * @param config   插件配置
     * @return 如果无权限返回拒绝响应，否则返回 null
     */
    private Mono<Void> checkMenuAccess(final ServerWebExchange exchange, final PortalAuthConfig config) {
        // Returning null tells doExecute to carry on, which is the same result as a successful
        // check.
        if (!config.isMenuCheckEnabled()) {
            return null;
        }

        String activeName = exchange.getRequest().getHeaders().getFirst("activeName");
        // This rejection runs before the skip comparison, so even requests carrying the skip code
        // must send an activeName header.
        if (StringUtils.isBlank(activeName)) {
            LOG.warn("[ShenYu PortalAuth Plugin] activeName header is missing, rejecting request");
            return WebFluxResultUtils.failedResult(FORBIDDEN_CODE, "您无权访问", exchange);
        }

        // 如果配置了跳过菜单校验的 code，且当前请求的 activeName 匹配，则跳过校验
        String skipValue = config.getSkipMenuCheckValue();
        // If skipValue is null, equals is false and nothing is skipped; otherwise only an exact,
        // case-sensitive match bypasses the check.
        if (activeName.equals(skipValue)) {
            return null;
        }

        String userId = exchange.getRequest().getHeaders().getFirst("X-mUserId");
        if (StringUtils.isBlank(userId)) {
            LOG.warn("[ShenYu PortalAuth Plugin] X-mUserId header is missing, rejecting request");
            return WebFluxResultUtils.failedResult(FORBIDDEN_CODE, "您无权访问", exchange);
        }

        // The remote permission call runs synchronously inside doExecute, before any Mono is
        // returned to the gateway.
        boolean hasAccess = checkMenuPermission(userId, activeName, config);
        if (!hasAccess) {
            LOG.info("[ShenYu PortalAuth Plugin] User {} has no access to menu {}", userId, activeName);
            return WebFluxResultUtils.failedResult(FORBIDDEN_CODE, "您无权访问", exchange);
        }

        return null;
    }

    /**
     * 处理 form-urlencoded 类型请求.
     *
     * @param exchange 服务端 Web 交换对象
     * @param chain    插件链
     * @param config   插件配置
     * @return 网关响应
     */
    private Mono<Void> handleFormUrlEncodedBody(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                                final PortalAuthConfig config) {
        // The body is parsed with getFormData, and the rewrite callback ignores its originalBody
        // argument, building the new body from the parsed formData instead.
        return exchange.getFormData().flatMap(formData -> {
            // 闭包中直接捕获 formData，无需存为成员变量
            String aesKey = config.getAesKey();
            return ServerWebExchangeUtils.rewriteRequestBody(exchange, messageReaders, originalBody -> {
                String portalReqValue = formData.getFirst("portalReq");
                if (StringUtils.isBlank(portalReqValue)) {
                    LOG.debug("[ShenYu PortalAuth Plugin] No portalReq in form data, reconstructing original body");
                    // The body is re-encoded from the parsed map, so field order follows the map's
                    // iteration and values are URL-encoded again.
                    return Mono.just(reconstructFormBody(formData));
                }
                try {
                    // 解密 portalReq（Base64 格式，解密后格式为 key=value&key2=value2）
                    String decrypted = aesDecrypt(portalReqValue, aesKey);
                    // 将解密结果解析为 form 格式并重新构建（过滤掉空值和 "-" 值）
                    String newFormBody = reconstructDecryptedFormBody(decrypted);
                    LOG.debug("[ShenYu PortalAuth Plugin] Form portalReq decrypted successfully");
                    return Mono.just(newFormBody);
                } catch (Exception e) {
                    // On any decryption or parsing error, the original fields are sent again,
                    // including the still-encrypted portalReq.
                    LOG.warn("[ShenYu PortalAuth Plugin] Form portalReq AES decryption failed, using original form data", e);
                    return Mono.just(reconstructFormBody(formData));
                }
            });
        }).flatMap(chain::execute);
    }

    /**
     * 处理 JSON/其他 Body 请求.
     *
     * @param exchange 服务端 Web 交换对象
     * @param chain    插件链
     * @param rule     插件规则数据
     * @param config   插件配置
     * @return 网关响应
     */
    private Mono<Void> handleJsonBody(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                      final RuleData rule, final PortalAuthConfig config) {
        // 1. 在闭包外部预先解析本次请求需要的 Header 列表
        String top1000Code = exchange.getRequest().getHeaders().getFirst("activeName");
        // The rule handle is looked up by the rule's cache key. Header values are read here,
        // outside the rewrite callback, and captured by it.
        PortalAuthRuleHandle ruleHandle = PortalAuthPluginDataHandler.CACHED_HANDLE.get().obtainHandle(CacheKeyUtils.INST.getKey(rule));
        Map<String, String> headerToBodyMapping = parseHeaderToBodyMapping(ruleHandle);

        Map<String, String> headerValues = new HashMap<>();
        if (!headerToBodyMapping.isEmpty()) {
            for (String headerName : headerToBodyMapping.keySet()) {
                String val = exchange.getRequest().getHeaders().getFirst(headerName);
                // Blank header values are left out, so injectHeaderValues never writes empty
                // strings into the body.
                if (StringUtils.isNotBlank(val)) {
                    headerValues.put(headerName, val);
                }
            }
        }

        return ServerWebExchangeUtils.rewriteRequestBody(exchange, messageReaders, originalBody -> {
            // 空 body 也要进来，以便 applyPageCode 注入能兜底执行
            boolean needInject = !headerToBodyMapping.isEmpty() || StringUtils.isNotBlank(top1000Code);
            
            // 处理空 body：注入需要时初始化为 {}，否则透传原始值
            String workingBody;
            if (StringUtils.isBlank(originalBody)) {
                // A null body with nothing to inject is turned into "", not passed on as null.
                workingBody = needInject ? "{}" : (originalBody != null ? originalBody : "");
            } else {
                workingBody = originalBody;
            }

            // 没有 body 且不需要注入，直接透传
            if (StringUtils.isBlank(originalBody) && !needInject) {
                return Mono.just(workingBody);
            }

            try {
                // 2. 使用 Gson 解密 body 的 portalReq 字段
                String decrypted = decryptPortalReq(workingBody, config.getAesKey());
                if (decrypted != null) {
                    workingBody = decrypted;
                    LOG.debug("[ShenYu PortalAuth Plugin] Body decrypted successfully");
                } else {
                    LOG.debug("[ShenYu PortalAuth Plugin] No portalReq in body, skipping AES decryption");
                }
            } catch (Exception e) {
                LOG.warn("[ShenYu PortalAuth Plugin] AES decryption failed, proceeding with original body", e);
            }

            // 3. 注入 top1000Code 到 Body
            if (StringUtils.isNotBlank(top1000Code)) {
                workingBody = injectApplyPageCode(workingBody, top1000Code);
            }

            // 4. 将解析好的 Header 映射注入到 Body 中
            if (!headerToBodyMapping.isEmpty()) {
                workingBody = injectHeaderValues(workingBody, headerToBodyMapping, headerValues);
            }

            return Mono.just(workingBody);
        }).flatMap(chain::execute);
    }

    @Override
    public int getOrder() {
        // The plugin's position in the chain comes from PluginEnum.PORTAL_AUTH.
        return PluginEnum.PORTAL_AUTH.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.PORTAL_AUTH.getName();
    }

    // ==================== 注入 Header 到 Body ==================== //

    /**
     * 将 top1000Code 注入到请求 Body 的 applyPageCode 字段中.
     * 若 body 已存在 applyPageCode，会被覆盖（单值字段，非数组）。
     *
     * @param body           请求 body（JSON 或空字符串）
     * @param activeNameValue activeName Header 的值
     * @return 处理后的 body
     */
    private String injectApplyPageCode(final String body, final String activeNameValue) {
        try {
            // A JSON array or primitive body is returned unchanged. A parse failure is logged and
            // also returns the original body.
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return body;
            }
            JsonObject json = element.getAsJsonObject();
            json.addProperty("applyPageCode", activeNameValue);
            return json.toString();
        } catch (Exception e) {
            LOG.warn("[ShenYu PortalAuth Plugin] Failed to inject applyPageCode into body", e);
            return body;
        }
    }

    /**
     * Parses a JSON object of header name to body field, for example {"X-mUserId":"userId"}. It
     * returns an empty map for a null handle, a blank setting or invalid JSON.
     */
    private Map<String, String> parseHeaderToBodyMapping(final PortalAuthRuleHandle ruleHandle) {
        if (ruleHandle == null || StringUtils.isBlank(ruleHandle.getInjectUserInfoToBody())) {
            return Collections.emptyMap();
        }
        try {
            return GsonUtils.getInstance().toObjectMap(ruleHandle.getInjectUserInfoToBody(), String.class);
        } catch (Exception e) {
            LOG.warn("[ShenYu PortalAuth Plugin] Failed to parse injectUserInfoToBody: {}", ruleHandle.getInjectUserInfoToBody(), e);
            return Collections.emptyMap();
        }
    }

    /**
     * 将 headerToBodyMapping 中配置的字段值注入到 body 对象中。
     * 格式：{"Header名称": "Body字段名"}
     *
     * @param body                请求 body
     * @param headerToBodyMapping 映射关系
     * @param headerValues        提前提取好的 Header 值字典
     * @return 处理后的 body
     */
    private String injectHeaderValues(final String body,
                                      final Map<String, String> headerToBodyMapping,
                                      final Map<String, String> headerValues) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return body;
            }
            JsonObject json = element.getAsJsonObject();

            // A header with no captured value leaves that body field as it was, including any
            // value the client sent.
            for (Map.Entry<String, String> entry : headerToBodyMapping.entrySet()) {
                String headerName = entry.getKey();
                String bodyField = entry.getValue();
                String value = headerValues.get(headerName);
                if (StringUtils.isNotBlank(value)) {
                    json.addProperty(bodyField, value);
                }
            }
            LOG.debug("[ShenYu PortalAuth Plugin] Injected header values into body: {}", headerToBodyMapping);
            return json.toString();
        } catch (Exception e) {
            LOG.warn("[ShenYu PortalAuth Plugin] Failed to inject header values into body", e);
            return body;
        }
    }

    // ==================== 表单编解码 ==================== //

    /**
     * 从 MultiValueMap 重新构建 form-urlencoded 格式的字符串.
     *
     * @param formData 原始表单数据
     * @return form-urlencoded 格式的字符串
     */
    private String reconstructFormBody(final MultiValueMap<String, String> formData) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : formData.entrySet()) {
            for (String value : entry.getValue()) {
                // Adds '&' only between pairs, so the result has no leading or trailing separator.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                try {
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                      .append('=')
                      .append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(entry.getKey()).append('=').append(value);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 重新构建解密后的 form body，过滤掉空值和 "-".
     *
     * @param decryptedContent 解密后的 form body 字符串
     * @return 过滤后重新构建的 form body 字符串
     */
    private String reconstructDecryptedFormBody(final String decryptedContent) {
        StringBuilder sb = new StringBuilder();
        // 用 & 分割参数对
        String[] pairs = decryptedContent.split("&");
        // Keys are copied as they are while values are URL-encoded. For example, "k=a b" becomes
        // "k=a+b".
        for (String pair : pairs) {
            // 用左侧第一个 '=' 分割键值（以避免值中包含 '=' 导致错误）
            String[] kv = pair.split("=", 2);
            // 过滤空值和 "-" 占位符
            if (kv.length > 1 && StringUtils.isNotBlank(kv[1]) && !"-".equals(kv[1])) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                try {
                    sb.append(kv[0])
                      .append('=')
                      .append(URLEncoder.encode(kv[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(kv[0]).append('=').append(kv[1]);
                }
            }
        }
        return sb.toString();
    }

    // ==================== AES 解密 ==================== //

    /**
     * 解密 JSON Body 中的 portalReq 字段.
     */
    private String decryptPortalReq(final String body, final String aesKey) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                LOG.warn("[ShenYu PortalAuth Plugin] Body is not a JSON object");
                return null;
            }
            JsonObject json = element.getAsJsonObject();
            // Returns null when the body is not an object or when portalReq is missing, JSON null
            // or blank. If getAsString throws on an object or array value, the catch also returns
            // null.
            JsonElement portalReqElement = json.get("portalReq");
            if (portalReqElement == null || portalReqElement.isJsonNull()) {
                LOG.warn("[ShenYu PortalAuth Plugin] portalReq field not found in body");
                return null;
            }
            String encryptedStr = portalReqElement.getAsString();
            if (StringUtils.isBlank(encryptedStr)) {
                LOG.warn("[ShenYu PortalAuth Plugin] portalReq field is empty");
                return null;
            }
            return aesDecrypt(encryptedStr, aesKey);
        } catch (Exception e) {
            LOG.error("[ShenYu PortalAuth Plugin] Error parsing body JSON or decrypting", e);
            return null;
        }
    }

    /**
     * AES 解密（ECB/PKCS5Padding）.
     * 先 Base64 解码，再 AES 解密，最后转换为 UTF-8 字符串
     *
     * @param encryptStr Base64 编码的密文
     * @param key        AES 密钥
     * @return 解密后的明文
     */
    private String aesDecrypt(final String encryptStr, final String key) throws Exception {
        // Uses the basic Base64 decoder, which rejects URL-safe characters and throws
        // IllegalArgumentException to the caller.
        byte[] encryptBytes = Base64.getDecoder().decode(encryptStr);
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        // The key string must encode to 16, 24 or 32 bytes, or init throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] decryptBytes = cipher.doFinal(encryptBytes);
        return new String(decryptBytes, StandardCharsets.UTF_8);
    }

    // ==================== HSF 菜单权限校验 ==================== //

    /**
     * 调用 HSF 接口校验用户是否有指定菜单权限.
     * 使用 HSF 泛化调用方式.
     *
     * @param userId    用户 ID
     * @param menuCode  菜单编码
     * @param config    插件配置（提供 menuHsfServiceInterface 等）
     * @return 是否有权限
     */
    private boolean checkMenuPermission(final String userId, final String menuCode, final PortalAuthConfig config) {
        // A blank service interface allows every user, so a missing interface setting turns the
        // check off instead of denying access.
        if (StringUtils.isBlank(config.getMenuHsfServiceInterface())) {
            LOG.warn("[ShenYu PortalAuth Plugin] menuHsfServiceInterface is empty, skipping menu check");
            return true;
        }
        try {
            // The client classes are loaded by name, so a missing class fails here and is caught
            // below as a denial. A new consumer bean is built and initialized on every call.
            Class<?> consumerBeanClass = Class.forName("com.taobao.hsf.app.api.util.HSFApiConsumerBean");
            Object consumerBean = consumerBeanClass.newInstance();
            
            consumerBeanClass.getMethod("setInterfaceName", String.class).invoke(consumerBean, config.getMenuHsfServiceInterface());
            consumerBeanClass.getMethod("setVersion", String.class).invoke(consumerBean, config.getMenuHsfServiceVersion());
            
            if (StringUtils.isNotBlank(config.getMenuHsfServiceGroup())) {
                consumerBeanClass.getMethod("setGroup", String.class).invoke(consumerBean, config.getMenuHsfServiceGroup());
            }
            consumerBeanClass.getMethod("setGeneric", String.class).invoke(consumerBean, "true");
            consumerBeanClass.getMethod("init", boolean.class).invoke(consumerBean, true);
            
            Object hsfProxy = consumerBeanClass.getMethod("getObject").invoke(consumerBean);
            
            Class<?> gsClass = Class.forName("com.taobao.hsf.remoting.service.GenericService");
            if (gsClass.isInstance(hsfProxy)) {
                Map<String, Object> paramMap = new HashMap<>();
                // userId must parse as a long. A value such as "abc" throws NumberFormatException,
                // which the dedicated catch turns into false.
                paramMap.put("userId", Long.parseLong(userId));
                paramMap.put("menuCode", menuCode);
                
                Method invokeMethod = gsClass.getMethod("$invoke", String.class, String[].class, Object[].class);
                Object result = invokeMethod.invoke(hsfProxy, 
                    config.getMenuHsfMethodName(), 
                    new String[]{config.getMenuHsfParamType()}, 
                    new Object[]{paramMap});
                
                // Grants access only if the map's hasAccessMenu entry is Boolean true or a value
                // whose toString is "true", ignoring case.
                if (result instanceof Map) {
                    Map<String, Object> resultMap = (Map<String, Object>) result;
                    Object hasAccess = resultMap.get("hasAccessMenu");
                    if (hasAccess instanceof Boolean) {
                        return (Boolean) hasAccess;
                    } else if (hasAccess != null) {
                        return Boolean.parseBoolean(hasAccess.toString());
                    }
                }
                LOG.warn("[ShenYu PortalAuth Plugin] HSF menu check returned unexpected result: {}", 
                    result != null ? result.getClass().getName() : "null");
            }
            
            // Denies access in every other case, including a proxy that is not a GenericService,
            // which returns false without logging a warning.
            return false;
        } catch (NumberFormatException e) {
            LOG.error("[ShenYu PortalAuth Plugin] userId is not a valid number: {}", userId);
            return false;
        } catch (Exception e) {
            LOG.error("[ShenYu PortalAuth Plugin] HSF menu permission check failed", e);
            return false;
        }
    }
}
