/*
 * Verifies a request's signature for the lb outer platform by looking up the app's secret through
 * the appKey header, extracting the sign parameters from the request, recomputing the signature
 * with the provider and comparing it to the one sent. A missing or unknown key fails before any
 * hashing. The verification that takes no body always fails, so a request can pass only through
 * the body-taking path.
 */
package org.apache.shenyu.plugin.sign.service;

import java.util.Objects;
import java.util.Optional;

import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.enums.OpenOuterPlatformEnum;
import org.apache.shenyu.plugin.sign.api.SignParameters;
import org.apache.shenyu.plugin.sign.api.VerifyResult;
import org.apache.shenyu.plugin.sign.cache.SignAuthDataCache;
import org.apache.shenyu.plugin.sign.extractor.DefaultExtractor;
import org.apache.shenyu.plugin.sign.provider.LBSignProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

/**
 * The type sign service.
 */
public class LBSignService implements SignService {

    private static final Logger LOG = LoggerFactory.getLogger(LBSignService.class);

    private final DefaultExtractor defaultExtractor;

    private final LBSignProvider lbSignProvider;

    public LBSignService(final DefaultExtractor defaultExtractor, final LBSignProvider lbSignProvider) {
        this.defaultExtractor = defaultExtractor;
        this.lbSignProvider = lbSignProvider;
    }

    @Override
    public VerifyResult signatureVerify(final ServerWebExchange exchange, final String requestBody) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        final String appKey = headers.getFirst("appKey");
        // A missing appKey header and a key absent from the cache both end as null, so both share
        // one failure result.
        AppAuthData appAuthData = Optional.ofNullable(appKey).map(key -> SignAuthDataCache.getInstance().obtainAuthData(key)).orElse(null);
        if (Objects.isNull(appAuthData)) {
            return VerifyResult.fail("sign appKey does not exist.");
        }
        // The lookup key comes from the header while the provider signs with the extracted app
        // key, so a signature matches only when the sender used the same key value in both.
        SignParameters signParameters = defaultExtractor.extract(exchange.getRequest());
        final String sign = lbSignProvider.generateSign(appAuthData.getAppSecret(), signParameters, requestBody);
        // The provider's result is never null here, so a request that sends no signature never
        // matches.
        final boolean result = Objects.equals(sign, signParameters.getSignature());
        if (!result) {
            LOG.error("the SignUtils generated signature value is:{},the accepted value is:{}", sign, signParameters.getSignature());
            return VerifyResult.fail("signature value is error!");
        }
        return VerifyResult.success();
    }

    @Override
    public VerifyResult signatureVerify(final ServerWebExchange exchange) {
        // Fails regardless of the request because this service only signs with the request body.
        return VerifyResult.fail("sign version does not exist or is wrong!");
    }

    @Override
    public String getOuterPlatform() {
        return OpenOuterPlatformEnum.lb.name();
    }

}
