/*
 * Encrypts and decrypts text with AES-CBC so the app can read the panel's server list and store
 * its own copy of it. encrypt gives lowercase hex, and decrypt takes that same form back. Both
 * build their Cipher through cipher(), which derives the key again from the key string on each
 * call.
 */
package app.aladin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption the panel and the app share for the server list: AES-CBC under the SHA-256 of
 * the key, written as hex of the random IV followed by the cipher text.
 */
public class McryptData {
    private final String key;

    public McryptData(String key) {
        this.key = key;
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        // SHA-256 always yields 32 bytes, so a key string of any length becomes an AES-256 key.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            // A fresh 16-byte IV per call means encrypting one text twice gives different output.
            new SecureRandom().nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, all, 16, body.length);
            // The format width pads to exactly two hex digits per byte, keeping leading zero bytes
            // that BigInteger alone would drop; for example a 10-byte text pads to a 16-byte body,
            // so 32 bytes in all give 64 hex digits.
            return String.format("%0" + all.length * 2 + "x", new BigInteger(1, all));
        } catch (Exception e) {
            // Any failure yields null rather than an exception.
            return null;
        }
    }

    // Null when the text is not something encrypt made with this key.
    public String decrypt(String hex) {
        try {
            // For an even-length input the leading "1" digit becomes a 0x01 byte, so zero bytes at
            // the front survive toByteArray; the next line drops that marker byte, and a non-hex
            // character throws and returns null.
            byte[] all = new BigInteger("1" + hex, 16).toByteArray();
            all = Arrays.copyOfRange(all, 1, all.length);
            // The byte count must match the digits: 64 digits need 32 bytes.
            if (all.length != hex.length() / 2) return null;
            // The first 16 bytes are the IV and the rest is the cipher text; fewer than 16 bytes
            // make doFinal throw, which returns null.
            byte[] body = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, 16)).doFinal(all, 16, all.length - 16);
            return new String(body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
