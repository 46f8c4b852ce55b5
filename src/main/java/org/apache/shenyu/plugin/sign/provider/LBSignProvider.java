/*
 * Builds a request signature as the upper-case hex MD5 of app key, secret, timestamp and body
 * joined by ampersands; only the variant given a body computes one.
 */
package org.apache.shenyu.plugin.sign.provider;

import org.apache.shenyu.common.utils.DigestUtils;
import org.apache.shenyu.plugin.sign.api.SignParameters;

/**
 * The type sign provider.
 */
public class LBSignProvider implements SignProvider {
    @Override
    public String generateSign(final String signKey, final SignParameters signParameters, final String requestBody) {
        String appKey = signParameters.getAppKey();
        String timestamp = signParameters.getTimestamp();
        // sign source: appKey&appSecret&timestamp&requestBody, MD5 in upper case
        String signSource = appKey + "&" + signKey + "&" + timestamp + "&" + requestBody;
        // Upper-casing matters because callers compare the result as an exact, case-sensitive
        // string.
        return DigestUtils.md5Hex(signSource).toUpperCase();
    }

    @Override
    public String generateSign(final String signKey, final SignParameters signParameters) {
        return null;
    }

}
