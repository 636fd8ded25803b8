/*
 * Turns a JSON string into a token for the CA hand-signing page. It encrypts the UTF-8 bytes with
 * AES under a fixed key and returns URL-safe Base64 with no padding, so the token can sit in a
 * URL, and it rethrows any cipher failure unchecked.
 */
package lbht.signature.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密（CA手动签署页面的token）
 */
public class AESTool {

    /**
     * 与CA系统约定的密钥（16位）
     */
    private static final String SECRET_KEY = "<AES_SECRET_KEY>";

    /**
     * 加密，结果为URL安全的Base64
     *
     * @param value 明文（JSON）
     * @return 密文
     */
    public static String getSecretValue(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // AES accepts only 16, 24 or 32 key bytes; any other UTF-8 length makes init throw,
            // and that surfaces as the RuntimeException below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
        } catch (Exception e) {
            throw new RuntimeException("token加密失败", e);
        }
    }
}
