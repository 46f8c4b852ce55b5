/*
 * Computes the ability-style signature from the app key, secret sign key and timestamp; the
 * body-taking overload delegates to the other, so the body never changes the result.
 */
package org.apache.shenyu.plugin.sign.provider;

import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shenyu.plugin.sign.api.SignParameters;

/**
 * Ability sign generator.
 * sign = base64(md5(appKey + signKey + timestamp)), the request body is ignored.
 */
public class AbilitySignProvider implements SignProvider {

    @Override
    public String generateSign(final String signKey, final SignParameters signParameters, final String requestBody) {
        return generateSign(signKey, signParameters);
    }

    @Override
    public String generateSign(final String signKey, final SignParameters signParameters) {
        String appKey = signParameters.getAppKey();
        String timestamp = signParameters.getTimestamp();
        // Java string concatenation turns a null app key or timestamp into the text "null" rather
        // than throwing.
        String signSrc = appKey + signKey + timestamp;
        // md5 of the UTF-8 bytes gives 16 bytes, which Base64 encodes as 24 characters.
        byte[] md5bytes = DigestUtils.md5(signSrc);
        return Base64.getEncoder().encodeToString(md5bytes);
    }
}
