/*
 * Carries one rule's settings for the token-cache plugin. TokenCachePluginDataHandler.handlerRule
 * parses the rule handle JSON into it and caches it under the key CacheKeyUtils derives from the
 * rule.
 */
package org.apache.shenyu.plugin.tokencache.handle;

/**
 * Rule-level handle for the token-cache plugin.
 */
public class TokenCacheRuleHandle {

    /**
     * This is a primitive flag, so it is false whenever the JSON omits it; injectUserInfo behaves
     * the same way.
     */
    private boolean skipAut;

    private String noLoginPattern = "";

    private String servicePrefix = "/rest/invoke/";

    private boolean injectUserInfo;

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

    public String getServicePrefix() {
        return this.servicePrefix;
    }

    public void setServicePrefix(final String servicePrefix) {
        this.servicePrefix = servicePrefix;
    }

    public boolean isInjectUserInfo() {
        return this.injectUserInfo;
    }

    public void setInjectUserInfo(final boolean injectUserInfo) {
        this.injectUserInfo = injectUserInfo;
    }
}
