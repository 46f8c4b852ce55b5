/*
 * Requires the pn and auth-token headers on each request this WebFilter sees, posts the token to a
 * configured URL and reads a menu code list from the JSON reply. The request continues down the
 * chain only when that list contains an entry equal to pn. Missing headers, an unusable or empty
 * reply, or no match end the exchange with the PN_IS_NOT_PASS error result instead.
 */
package org.apache.shenyu.web.filter;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shenyu.plugin.api.result.ShenyuResultEnum;
import org.apache.shenyu.plugin.api.result.ShenyuResultWrap;
import org.apache.shenyu.plugin.api.utils.WebFluxResultUtils;
import org.apache.shenyu.web.filter.bo.ShenyuUmcQueryMenuListRspBO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * pn校验逻辑
 *
 */
public class PageNumFilter implements WebFilter {

    private static final Logger LOG = LoggerFactory.getLogger(PageNumFilter.class);

    /**
     * Endpoint queried for the menu code list; the default after the colon applies when
     * query.pn.url is not set.
     */
    @Value("${query.pn.url:http://203.0.113.10:10150/dyc/sassnogateway/auth/getUserInfo}")
    private String url;

    private static final String TOKEN = "auth-token";

    private static final String PN = "pn";


    @Override
    public Mono<Void> filter(final ServerWebExchange exchange, final WebFilterChain chain) {
        final HttpHeaders headers = exchange.getRequest().getHeaders();
        final String token = headers.getFirst(TOKEN);
        final String pn = headers.getFirst(PN);
        LOG.info("获取到pn，{}", pn);
        // Rejects at once if either header is missing or empty, so no remote call is made without
        // both values.
        if (StringUtils.isEmpty(pn) || StringUtils.isEmpty(token)) {
            return WebFluxResultUtils.result(exchange, ShenyuResultWrap.error(exchange, ShenyuResultEnum.PN_IS_NOT_PASS.getCode(), ShenyuResultEnum.PN_IS_NOT_PASS.getMsg(), null));
        }
        LOG.info("开始查询pn列表， 请求地址 ： {}", url);

        // The blocking HTTP post, with an empty body, is wrapped in a callable on boundedElastic
        // so it runs off the request thread; if it throws, the Mono errors and the checks below
        // are skipped.
        return Mono.fromCallable(() -> HttpRequest.post(url).header(TOKEN, token).body("").execute().body())
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(body -> {
                    // A body that is not a JSON object yields null, which the next step turns into
                    // a null list.
                    final ShenyuUmcQueryMenuListRspBO shenyuUmcQueryMenuListRspBO = JSON.isValidObject(body)
                            ? JSON.parseObject(body, ShenyuUmcQueryMenuListRspBO.class) : null;
                    final List<String> menuCodeList = Optional.ofNullable(shenyuUmcQueryMenuListRspBO)
                            .map(ShenyuUmcQueryMenuListRspBO::getData).map(ShenyuUmcQueryMenuListRspBO.MenuData::getMenuCodeList).orElse(null);
                    // A null or empty list rejects the request just as a missing header does.
                    if (CollectionUtils.isEmpty(menuCodeList)) {
                        return WebFluxResultUtils.result(exchange, ShenyuResultWrap.error(exchange, ShenyuResultEnum.PN_IS_NOT_PASS.getCode(), ShenyuResultEnum.PN_IS_NOT_PASS.getMsg(), null));
                    }
                    // Exact, case-sensitive match: list [a, b] with pn b gives [b] and passes,
                    // while pn B gives [] and is rejected.
                    final List<String> resultList = menuCodeList.stream().filter(pn::equals).collect(Collectors.toList());
                    LOG.info("pn过滤结果：{}", resultList);
                    if (CollectionUtils.isEmpty(resultList)) {
                        return WebFluxResultUtils.result(exchange, ShenyuResultWrap.error(exchange, ShenyuResultEnum.PN_IS_NOT_PASS.getCode(), ShenyuResultEnum.PN_IS_NOT_PASS.getMsg(), null));
                    }
                    LOG.info("pn校验通过");
                    // This is the only path that passes the request on to the rest of the chain.
                    return chain.filter(exchange);
                });
    }
}
