/*
 * Reads a public key file and decrypts Base64 text that was encrypted with the matching RSA
 * private key, as the QYS token and secret are stored. decryptByPublicKey strips PEM marker lines
 * and all whitespace, decodes the key as X.509, then decrypts the ciphertext one key-sized block
 * at a time and joins the plaintext as UTF-8. readKey returns raw bytes, so the caller turns them
 * into the key string.
 */
package lbht.signature.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA解密（契约锁token、secret以私钥加密，公钥解密）
 */
public class RSAEncrypt {

    /**
     * 读取密钥文件
     *
     * @param path 密钥文件路径
     * @return 文件内容
     */
    public static byte[] readKey(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * 公钥解密
     *
     * @param text      Base64密文
     * @param publicKey Base64公钥
     * @return 明文
     */
    public static String decryptByPublicKey(String text, String publicKey) throws Exception {
        // The regex removes lines such as -----BEGIN PUBLIC KEY----- and every whitespace
        // character, so both PEM text and bare Base64 are accepted.
        byte[] keyBytes = Base64.getDecoder().decode(publicKey.replaceAll("-----[A-Z ]+-----|\\s", ""));
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.getDecoder().decode(text);
        // One ciphertext block is the modulus length in bytes. A 2048-bit key gives 256, so 512
        // bytes of data decrypt as two doFinal calls; if the length is not a multiple of this, the
        // last short block makes doFinal throw.
        int block = key.getModulus().bitLength() / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 分段解密
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
