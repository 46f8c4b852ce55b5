/*
 * Hands a cas PluginData to the gateway's PluginDataSubscriber and checks the CasConfig that the
 * subscriber's handler stores in Singleton. The two values set in the config JSON are kept. The
 * other fields read here take their defaults: /cas/logout as the logout path,
 * selectUserDetailByUserId as the HSF method and an empty service URL.
 */
package org.apache.shenyu.plugin.cas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.common.dto.PluginData;
import org.apache.shenyu.common.utils.Singleton;
import org.apache.shenyu.plugin.cas.config.CasConfig;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The cas plugin's config, handed to the gateway's subscriber, becomes the CasConfig the gateway keeps.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CasPluginDataHandlerTest {

    @Autowired
    private PluginDataSubscriber subscriber;

    @Test
    void keepsGivenValuesAndDefaultsForTheRest() {
        PluginData plugin = new PluginData();
        plugin.setId("cas");
        plugin.setName("cas");
        plugin.setEnabled(true);
        plugin.setConfig("{\"casServerUrl\":\"https://cas.example.test/cas\",\"excludePaths\":\"/public/**\"}");
        // The handler runs synchronously inside onSubscribe, so the Singleton can be read straight
        // after.
        subscriber.onSubscribe(plugin);
        CasConfig config = Singleton.INST.get(CasConfig.class);
        assertEquals("https://cas.example.test/cas", config.getCasServerUrl());
        assertEquals("/public/**", config.getExcludePaths());
        // None of these three keys is in the config JSON, so each assertion checks a default.
        assertEquals("/cas/logout", config.getLogoutPath());
        assertEquals("selectUserDetailByUserId", config.getHsfMethodName());
        assertEquals("", config.getServiceUrl());
    }
}
