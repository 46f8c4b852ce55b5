package org.apache.shenyu.springboot.starter.plugin.xsgsign;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.sign.subscriber.SignAuthDataSubscriber;
import org.apache.shenyu.plugin.xsgsign.XsgSignPlugin;
import org.apache.shenyu.plugin.xsgsign.handler.XsgSignPluginDataHandler;
import org.apache.shenyu.sync.data.api.AuthDataSubscriber;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The type of x-sg-sign plugin configuration.
 *
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.x-sg-sign.enabled"}, havingValue = "true", matchIfMissing = true)
public class XsgSignPluginConfiguration {

    /**
     * X-sg-sign plugin.
     *
     * @return the x-sg-sign plugin
     */
    @Bean
    public ShenyuPlugin xsgSignPlugin() {
        return new XsgSignPlugin();
    }

    /**
     * X-sg-sign plugin data handler.
     *
     * @return the plugin data handler
     */
    @Bean
    public PluginDataHandler xsgSignPluginDataHandler() {
        return new XsgSignPluginDataHandler();
    }

    /**
     * The subscriber that fills the sign plugin's app auth cache.
     *
     * @return the auth data subscriber
     */
    @Bean
    public AuthDataSubscriber signAuthDataSubscriber() {
        // Because it sits under this class's condition, the sign auth cache is fed app auth
        // creates, changes and deletes only while shenyu.plugins.x-sg-sign.enabled is not set to
        // anything but "true".
        return new SignAuthDataSubscriber();
    }

}
