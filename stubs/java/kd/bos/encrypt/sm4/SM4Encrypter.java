// Stand-in for the platform: SM4 decryption.
package kd.bos.encrypt.sm4;

public interface SM4Encrypter {
    String decrypt(String text, String key, int bits);
}
