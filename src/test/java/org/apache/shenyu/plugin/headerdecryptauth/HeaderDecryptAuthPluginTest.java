package org.apache.shenyu.plugin.headerdecryptauth;

import static org.apache.shenyu.AesEcb.aes;
import static org.apache.shenyu.PluginRoutes.backend;
import static org.apache.shenyu.PluginRoutes.publish;

import org.apache.shenyu.bootstrap.ShenyuBootstrapApplication;
import org.apache.shenyu.sync.data.api.PluginDataSubscriber;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * header-decrypt-auth through the running gateway, users from the HSF stand-in.
 */
@SpringBootTest(classes = ShenyuBootstrapApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HeaderDecryptAuthPluginTest {

    /**
     * Sixteen characters, the length of an AES-128 key.
     */
    private static final String KEY = "0123456789abcdef";

    @Autowired
    private WebTestClient client;

    @Autowired
    private PluginDataSubscriber subscriber;

    @Test
    void turnsTheEncryptedLoginNameIntoUserHeaders() {
        publish(subscriber, "headerDecryptAuth", "{\"aesKey\":\"" + KEY + "\",\"hsfServiceInterface\":\"com.quanovio.authority.user.UserService\"}",
                "/hda/**", null, null);
        publish(subscriber, "divide", null, "/hda/**", backend());
        client.get().uri("/hda/me").header("login_name", aes("zhangsan", KEY)).header("X-mSndBizId", "forged").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.path").isEqualTo("/hda/me")
                .jsonPath("$.headers['X-mUserId']").isEqualTo("10001")
                .jsonPath("$.headers['X-mTenantId']").isEqualTo("T1")
                .jsonPath("$.headers['X-mManageOrgId']").isEqualTo("2")
                .jsonPath("$.headers['X-mRole']").isEqualTo("admin,user")
                .jsonPath("$.headers['X-mVisiCost']").isEqualTo("1")
                .jsonPath("$.headers['X-mSndBizId']").doesNotExist();
        rejected(null, "用户登录名为空");
        // A fixed value and a ciphertext made with a different key both fail decryption and give
        // the same message.
        rejected("bm90IGVuY3J5cHRlZA==", "用户登录名解密失败");
        rejected(aes("zhangsan", "fedcba9876543210"), "用户登录名解密失败");
        rejected(aes("nobody", KEY), "根据用户登录名查询用户为空");
    }

    /**
     * Sends login_name only when it is given, so null covers the missing header. Only the answer
     * body is checked, not the HTTP status.
     */
    private void rejected(final String loginName, final String message) {
        client.get().uri("/hda/me").headers(h -> {
            if (loginName != null) {
                h.add("login_name", loginName);
            }
        }).exchange().expectBody().jsonPath("$.respCode").isEqualTo("9999").jsonPath("$.respDesc").isEqualTo(message);
    }
}
