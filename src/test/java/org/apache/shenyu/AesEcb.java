package org.apache.shenyu;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5 encryption to Base64, as the gateway's callers encrypt login names and portal requests.
 */
public final class AesEcb {

    private AesEcb() {
    }

    /**
     * Encrypts the text.
     *
     * @param text the text
     * @param key  the key
     * @return the Base64 cipher text
     */
    public static String aes(final String text, final String key) {
        try {
            // ECB takes no IV, so the same text and key always give the same cipher text.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must be 16, 24 or 32 long; any other length makes init throw,
            // which surfaces as IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
