package org.apache.shenyu.plugin.xsgsign;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.common.dto.AppAuthData;
import org.apache.shenyu.common.dto.ConditionData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.sync.data.api.AuthDataSubscriber;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * x-sg-sign through the running gateway, with its data handed to the subscribers.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class XsgSignPluginTest {

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber pluginDataSubscriber;

    /**
     * Every AuthDataSubscriber bean gets the app data, so any one of them that keeps its own copy
     * sees both apps.
     */
    @Autowired
    private List<AuthDataSubscriber> authDataSubscribers;

    @BeforeEach
    void publish() {
        PluginData plugin = new PluginData();
        plugin.setId("10");
        plugin.setName("xSgSign");
        plugin.setEnabled(true);
        // The plugin, selector and rule are subscribed in that order. The rule points at the
        // selector by the id s10, and all three name xSgSign.
        pluginDataSubscriber.onSubscribe(plugin);
        ConditionData uri = new ConditionData();
        uri.setParamType("uri");
        uri.setOperator("match");
        uri.setParamValue("/signed/**");
        SelectorData selector = new SelectorData();
        selector.setId("s10");
        selector.setPluginName("xSgSign");
        selector.setEnabled(true);
        selector.setConditionList(List.of(uri));
        pluginDataSubscriber.onSelectorSubscribe(selector);
        RuleData rule = new RuleData();
        rule.setId("r10");
        rule.setSelectorId("s10");
        rule.setPluginName("xSgSign");
        rule.setEnabled(true);
        pluginDataSubscriber.onRuleSubscribe(rule);
        // app1 is enabled and app2 is disabled. Each secret is "secret-" followed by the app key.
        authDataSubscribers.forEach(s -> s.onSubscribe(auth("app1", true)));
        authDataSubscribers.forEach(s -> s.onSubscribe(auth("app2", false)));
    }

    @Test
    void checksTheSignOfMatchedRequests() {
        // The right secret with a timestamp passes with 200.
        status("app1", sign("app1", "secret-app1", "1700"), "1700", 200);
        // A signature built with the wrong secret fails with 401.
        status("app1", sign("app1", "wrong", "1700"), "1700", 401);
        // Leaving out x-sg-timestamp fails even with a signature that would otherwise match.
        status("app1", sign("app1", "secret-app1", "1700"), null, 401);
        // An app key without auth data fails, and so does the disabled app with its right secret.
        status("nobody", sign("nobody", "secret-nobody", "1700"), "1700", 401);
        status("app2", sign("app2", "secret-app2", "1700"), "1700", 401);
        // /open/a matches no xSgSign selector and is expected to answer 200 without any sign
        // headers.
        client.get().uri("/open/a").exchange().expectStatus().isOk();
    }

    /**
     * The message id header carries the app key. A null timestamp leaves that header out.
     */
    private void status(final String appKey, final String sign, final String timestamp, final int status) {
        client.get().uri("/signed/a").headers(h -> {
            h.add("x-sg-message-id", appKey);
            h.add("x-sg-sign", sign);
            if (timestamp != null) {
                h.add("x-sg-timestamp", timestamp);
            }
        }).exchange().expectStatus().isEqualTo(status);
    }

    /**
     * Returns the 24-character Base64 of the 16-byte raw MD5 of appKey, secret and timestamp
     * concatenated, for example the MD5 of "app1secret-app11700".
     */
    private static String sign(final String appKey, final String secret, final String timestamp) {
        return Base64.getEncoder().encodeToString(DigestUtils.md5((appKey + secret + timestamp).getBytes(StandardCharsets.UTF_8)));
    }

    private static AppAuthData auth(final String appKey, final boolean enabled) {
        AppAuthData data = new AppAuthData();
        data.setAppKey(appKey);
        data.setAppSecret("secret-" + appKey);
        data.setEnabled(enabled);
        return data;
    }
}
