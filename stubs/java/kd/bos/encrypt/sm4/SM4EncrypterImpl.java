// Stand-in for the platform: SM4/ECB/PKCS7 through BouncyCastle. The key is its UTF-8 bytes cut or
// zero-padded to bits/8; cipher text is hex (or Base64), plain text UTF-8.
package kd.bos.encrypt.sm4;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class SM4EncrypterImpl implements SM4Encrypter {
    @Override
    public String decrypt(String text, String key, int bits) {
        byte[] in = text.matches("([0-9a-fA-F]{2})+") ? Hex.decode(text) : Base64.getDecoder().decode(text);
        return new String(run(false, in, key, bits), StandardCharsets.UTF_8);
    }

    /** Host side: what the platform stores, as hex. */
    public String encrypt(String text, String key, int bits) {
        return Hex.toHexString(run(true, text.getBytes(StandardCharsets.UTF_8), key, bits));
    }

    private static byte[] run(boolean encrypt, byte[] in, String key, int bits) {
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        c.init(encrypt, new KeyParameter(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), bits / 8)));
        byte[] out = new byte[c.getOutputSize(in.length)];
        int n = c.processBytes(in, 0, in.length, out, 0);
        try {
            n += c.doFinal(out, n);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("SM4: " + e.getMessage(), e);
        }
        return Arrays.copyOf(out, n);
    }
}
