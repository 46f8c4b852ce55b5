/*
 * Reads the message id, timestamp and sign headers from an HTTP request and bundles them with the
 * request URI and a fixed version tag into SignParameters for signature checking.
 */
package org.apache.shenyu.plugin.sign.extractor;

import java.net.URI;

import org.apache.shenyu.plugin.sign.api.SignParameters;
import org.springframework.http.HttpRequest;

/**
 * Extracts sign parameters from ability headers.
 */
public class AbilityHeaderExtractor implements SignParameterExtractor {

    /**
     * Version tag placed in every SignParameters this extractor builds.
     */
    public static final String ABILITY_VERSION = "ability_v1";

    private static final String HEADER_MESSAGE_ID = "x-sg-message-id";

    private static final String HEADER_TIMESTAMP = "x-sg-timestamp";

    private static final String HEADER_SIGN = "x-sg-sign";

    @Override
    public SignParameters extract(final HttpRequest httpRequest) {
        // The message-id header serves as the app key; getFirst yields null for a missing header,
        // and that null passes into SignParameters unchanged.
        String appKey = httpRequest.getHeaders().getFirst(HEADER_MESSAGE_ID);
        String timestamp = httpRequest.getHeaders().getFirst(HEADER_TIMESTAMP);
        String signature = httpRequest.getHeaders().getFirst(HEADER_SIGN);
        URI uri = httpRequest.getURI();
        return new SignParameters(ABILITY_VERSION, appKey, timestamp, signature, uri);
    }

}
