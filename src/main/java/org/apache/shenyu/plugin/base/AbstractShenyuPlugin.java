package org.apache.shenyu.plugin.base;

import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.api.ShenyuPluginChain;
import org.apache.shenyu.plugin.base.cache.BaseDataCache;
import org.apache.shenyu.plugin.base.condition.ConditionMatcher;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * A plugin that runs only when its plugin data is enabled and one of its selectors
 * and one of that selector's rules match the request; otherwise it passes the request on.
 */
public abstract class AbstractShenyuPlugin implements ShenyuPlugin {

    /**
     * Handles a request that the selector and the rule matched.
     *
     * @param exchange the exchange
     * @param chain    the chain
     * @param selector the selector
     * @param rule     the rule
     * @return the end of the handling
     */
    protected abstract Mono<Void> doExecute(ServerWebExchange exchange, ShenyuPluginChain chain, SelectorData selector, RuleData rule);

    /**
     * The plugin must be enabled, then selectors are tried in sort order, then their rules in sort
     * order. A null enabled flag counts as disabled. The first matching enabled rule wins, so
     * doExecute runs at most once per request.
     */
    @Override
    public Mono<Void> execute(final ServerWebExchange exchange, final ShenyuPluginChain chain) {
        BaseDataCache cache = BaseDataCache.getInstance();
        PluginData pluginData = cache.obtainPluginData(named());
        if (pluginData == null || !Boolean.TRUE.equals(pluginData.getEnabled())) {
            return chain.execute(exchange);
        }
        for (SelectorData selector : cache.obtainSelectorData(named())) {
            if (!Boolean.TRUE.equals(selector.getEnabled())
                    || !ConditionMatcher.match(selector.getMatchMode(), selector.getConditionList(), exchange)) {
                continue;
            }
            // A matching selector with no matching rule does not stop the search. Later selectors
            // are still tried.
            for (RuleData rule : cache.obtainRuleData(selector.getId())) {
                if (Boolean.TRUE.equals(rule.getEnabled())
                        && ConditionMatcher.match(rule.getMatchMode(), rule.getConditionDataList(), exchange)) {
                    return doExecute(exchange, chain, selector, rule);
                }
            }
        }
        return chain.execute(exchange);
    }
}
