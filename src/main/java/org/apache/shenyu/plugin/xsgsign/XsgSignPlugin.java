/*
 * Authenticates each request this plugin handles by checking three x-sg-* headers against an app
 * secret held in SignAuthDataCache. doExecute reads the app key, timestamp and client signature,
 * then rejects with 401 and an empty body if any header is blank, the app key is unknown or has no
 * secret, or the app is not enabled. Otherwise it recomputes the signature from key, secret and
 * timestamp, and only an exact match passes the exchange on to the rest of the chain. Order and
 * name both come from PluginEnum.X_SG_SIGN.
 */
package org.apache.shenyu.plugin.xsgsign;

import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.common.enums.PluginEnum;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.base.AbstractShenyuPlugin;
import org.apache.shenyu.plugin.sign.cache.SignAuthDataCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * X-SG-Sign protocol verification plugin.
 * <p>
 * Protocol: {@code sign = Base64(md5(appKey + appSecret + timestamp))}
 * </p>
 * <p>
 * Headers required:
 * <ul>
 *   <li>x-sg-message-id: appKey (application key)</li>
 *   <li>x-sg-timestamp: timestamp</li>
 *   <li>x-sg-sign: Base64 encoded MD5 signature</li>
 * </ul>
 * </p>
 */
public class XsgSignPlugin extends AbstractShenyuPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(XsgSignPlugin.class);

    private static final String HEADER_MESSAGE_ID = "x-sg-message-id";

    private static final String HEADER_TIMESTAMP = "x-sg-timestamp";

    private static final String HEADER_SIGN = "x-sg-sign";

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final ShenyuPluginChain chain,
                                   final SelectorData selector, final RuleData rule) {
        String appKey = exchange.getRequest().getHeaders().getFirst(HEADER_MESSAGE_ID);
        String timestamp = exchange.getRequest().getHeaders().getFirst(HEADER_TIMESTAMP);
        String clientSign = exchange.getRequest().getHeaders().getFirst(HEADER_SIGN);

        // Blank covers null, empty and whitespace-only values, so a header sent with only spaces
        // fails here before any cache lookup.
        if (StringUtils.isBlank(appKey) || StringUtils.isBlank(timestamp) || StringUtils.isBlank(clientSign)) {
            LOG.warn("[XsgSign] Missing required x-sg-* headers: messageId={}, timestamp={}, sign={}",
                    appKey, timestamp, clientSign);
            exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
            return exchange.getResponse().setComplete();
        }

        LOG.debug("[XsgSign] Verifying sign: appKey={}, timestamp={}", appKey, timestamp);

        // The x-sg-message-id value is used directly as the key for the cached auth data.
        AppAuthData appAuthData = SignAuthDataCache.getInstance().obtainAuthData(appKey);
        if (appAuthData == null || StringUtils.isBlank(appAuthData.getAppSecret())) {
            LOG.warn("[XsgSign] AppAuthData not found for appKey={}", appKey);
            exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
            return exchange.getResponse().setComplete();
        }

        // Boolean.TRUE.equals treats a null enabled flag the same as false, so an app must be
        // explicitly enabled to pass.
        if (!Boolean.TRUE.equals(appAuthData.getEnabled())) {
            LOG.warn("[XsgSign] AppAuth disabled for appKey={}", appKey);
            exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
            return exchange.getResponse().setComplete();
        }

        String appSecret = appAuthData.getAppSecret();

        // sign = Base64(md5(appKey + appSecret + timestamp))
        String plaintext = appKey + appSecret + timestamp;
        // The commons-codec String overload hashes the UTF-8 bytes of the text.
        byte[] md5Bytes = DigestUtils.md5(plaintext);
        String expectedSign = Base64.getEncoder().encodeToString(md5Bytes);

        // Exact, case-sensitive comparison of the standard Base64 text, padding included.
        if (!expectedSign.equals(clientSign)) {
            LOG.warn("[XsgSign] Sign mismatch: appKey={}, actual={}",
                    appKey, clientSign);
            exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
            return exchange.getResponse().setComplete();
        }

        LOG.debug("[XsgSign] Sign verified successfully for appKey={}", appKey);

        // Only reached after every check passes; each failure above ends the response instead of
        // calling the chain.
        return chain.execute(exchange);
    }

    @Override
    public int getOrder() {
        return PluginEnum.X_SG_SIGN.getCode();
    }

    @Override
    public String named() {
        return PluginEnum.X_SG_SIGN.getName();
    }

    @Override
    public boolean skip(final ServerWebExchange exchange) {
        // Always false, so this override never skips the plugin for any exchange.
        return false;
    }
}
