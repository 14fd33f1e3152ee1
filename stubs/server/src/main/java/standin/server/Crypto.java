// Stand-in for the game's server (not the real one): the encryption it shares with the SDK's
// DeviceUtils.decryptAES. AES/ECB/PKCS5Padding, the key is the 16 raw bytes of MD5(UTF-8 key
// string), and the cipher text is standard Base64 (no line breaks) of the encrypted UTF-8 bytes.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private Crypto() {
    }

    /** Encrypts {@code plain} with {@code key}; returns Base64 text. */
    public static String encrypt(String plain, String key) {
        byte[] out = run(Cipher.ENCRYPT_MODE, key, plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    /** Decrypts Base64 text made by {@link #encrypt}; returns the plain text. */
    public static String decrypt(String cipher, String key) {
        byte[] out = run(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(cipher.trim()));
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Hex MD5 of the UTF-8 text (lower case), as used by the SDK's signatures. */
    public static String md5Hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(text)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] run(int mode, String key, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(md5(key), "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
                    + " failed: " + e.getMessage(), e);
        }
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
