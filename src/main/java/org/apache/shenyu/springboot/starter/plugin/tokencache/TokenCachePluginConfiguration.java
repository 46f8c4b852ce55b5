/*
 * Registers the token-cache plugin and its data handler as Spring beans when
 * shenyu.plugins.token-cache.enabled is absent or set to true.
 */
package org.apache.shenyu.springboot.starter.plugin.tokencache;

import org.apache.shenyu.plugin.api.ShenyuPlugin;
import org.apache.shenyu.plugin.base.handler.PluginDataHandler;
import org.apache.shenyu.plugin.tokencache.TokenCachePlugin;
import org.apache.shenyu.plugin.tokencache.handler.TokenCachePluginDataHandler;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.ReactiveStringRedisTemplate;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Token cache plugin configuration.
 */
@Configuration
@ConditionalOnProperty(value = {"shenyu.plugins.token-cache.enabled"}, havingValue = "true", matchIfMissing = true)
public class TokenCachePluginConfiguration {
	// Needs a ReactiveStringRedisTemplate and a WebClient.Builder bean in the context, or startup
	// fails.
	@Bean
	public ShenyuPlugin tokenCachePlugin(final ReactiveStringRedisTemplate redisTemplate, final WebClient.Builder webClientBuilder) {
		// The builder is turned into a client once, here, and the plugin gets that client.
		return new TokenCachePlugin(redisTemplate, webClientBuilder.build());
	}

	// Its own bean, so it is available alongside the plugin.
	@Bean
	public PluginDataHandler tokenCachePluginDataHandler() {
		return new TokenCachePluginDataHandler();
	}
}
