package org.apache.shenyu;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.shenyu.common.dto.ConditionData;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;

/**
 * Hands plugin data to the running gateway, as the data sync does.
 */
public final class GatewayData {

    private GatewayData() {
    }

    /**
     * Enables a plugin with its config, and gives it a selector on a URI pattern with one rule.
     *
     * @param subscriber     the gateway's plugin data subscriber
     * @param plugin         the plugin's name
     * @param config         the plugin's config JSON
     * @param uriPattern     the selector's URI pattern
     * @param selectorHandle the selector's handle JSON
     * @param ruleHandle     the rule's handle JSON
     */
    public static void publish(final PluginDataSubscriber subscriber, final String plugin, final String config,
                               final String uriPattern, final String selectorHandle, final String ruleHandle) {
        PluginData pluginData = new PluginData();
        pluginData.setId(plugin);
        pluginData.setName(plugin);
        pluginData.setConfig(config);
        pluginData.setEnabled(true);
        subscriber.onSubscribe(pluginData);
        ConditionData uri = new ConditionData();
        uri.setParamType("uri");
        uri.setOperator("match");
        uri.setParamValue(uriPattern);
        SelectorData selector = new SelectorData();
        selector.setId(plugin + uriPattern);
        selector.setPluginName(plugin);
        selector.setEnabled(true);
        selector.setHandle(selectorHandle);
        selector.setConditionList(List.of(uri));
        subscriber.onSelectorSubscribe(selector);
        RuleData rule = new RuleData();
        rule.setId(selector.getId() + "-rule");
        rule.setSelectorId(selector.getId());
        rule.setPluginName(plugin);
        rule.setEnabled(true);
        rule.setHandle(ruleHandle);
        subscriber.onRuleSubscribe(rule);
    }

    /**
     * Forwards the URI pattern to the backend stand-in's echo (divide).
     *
     * @param subscriber the gateway's plugin data subscriber
     * @param uriPattern the URI pattern
     */
    public static void forward(final PluginDataSubscriber subscriber, final String uriPattern) {
        String upstream = BackendStandIn.url().substring("http://".length());
        publish(subscriber, "divide", null, uriPattern, "[{\"upstreamUrl\":\"" + upstream + "\",\"protocol\":\"http://\"}]", null);
    }

    /**
     * AES/ECB/PKCS5 encryption, as the callers of the gateway encrypt.
     *
     * @param text the text
     * @param key  the key
     * @return the Base64 cipher text
     */
    public static String aes(final String text, final String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
