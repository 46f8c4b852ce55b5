/*
 * Carries one selector's settings for the token-cache plugin. handlerSelector parses the selector
 * handle JSON into it and caches it under the bare selector id, and fields the JSON omits keep the
 * defaults set here.
 */
package org.apache.shenyu.plugin.tokencache.handle;

/**
 * Selector-level handle for the token-cache plugin.
 */
public class TokenCacheSelectorHandle {

    private boolean skipAut;

    private String noLoginPattern = "";

    private String tokenSource = "HEADER";

    public boolean isSkipAut() {
        return this.skipAut;
    }

    public void setSkipAut(final boolean skipAut) {
        this.skipAut = skipAut;
    }

    public String getNoLoginPattern() {
        return this.noLoginPattern;
    }

    public void setNoLoginPattern(final String noLoginPattern) {
        this.noLoginPattern = noLoginPattern;
    }

    public String getTokenSource() {
        return this.tokenSource;
    }

    public void setTokenSource(final String tokenSource) {
        this.tokenSource = tokenSource;
    }
}
