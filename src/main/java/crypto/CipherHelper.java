/*
 * Encrypts with one AES key built lazily from a string resource. getInstance creates the shared
 * instance on first use. encrypt draws a random 16-byte IV, runs AES/CBC with PKCS5 padding and
 * returns Base64 of the IV followed by the ciphertext.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.SchoolApp;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Encrypts request parameters that the server must not receive in clear text. AES/CBC with the
 * key shared with the server (R.string.param_cipher_key); a fresh IV goes in front of the
 * ciphertext, and the whole is URL-safe Base64 on one line so it can travel in a query string.
 */
public class CipherHelper {
    private static CipherHelper instance;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    private CipherHelper(byte[] keyBytes) {
        key = new SecretKeySpec(keyBytes, "AES");
    }

    public static synchronized CipherHelper getInstance() {
        if (instance == null) {
            String keyText = SchoolApp.getInstance().getString(R.string.param_cipher_key);
            // The resource text's UTF-8 bytes are used as the key directly, so they must be 16, 24
            // or 32 bytes long, or Cipher.init throws.
            instance = new CipherHelper(keyText.getBytes(StandardCharsets.UTF_8));
        }
        return instance;
    }

    public String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        // A new Cipher is made on each call, since a Cipher object keeps state and this instance
        // is shared.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        // Example: a 3-byte text pads to 16 bytes; with the IV that makes 32 bytes, which Base64
        // writes as 44 characters.
        return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
