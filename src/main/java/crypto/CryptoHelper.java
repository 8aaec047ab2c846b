/*
 * A thin wrapper over the shared CipherHelper that turns its checked Exception into an
 * IllegalStateException, so callers need no try block.
 */
package crypto;

import android.content.Context;

/**
 * Encrypts the values that are kept on the device, such as the local key that goes into a
 * KeyStorage, so that none is stored in clear text. The cipher is CipherHelper's (AES with a
 * fresh IV, URL-safe Base64 on one line).
 */
public class CryptoHelper {

    /** The caller keeps the result in the given storage itself (KeyStorage.saveKey). */
    public CryptoHelper(Context context, KeyStorage keyStorage) {
    }

    public String encrypt(String plainText) {
        try {
            // Each call draws a fresh IV, so the same text encrypts differently every time.
            return CipherHelper.getInstance().encrypt(plainText);
        } catch (Exception e) {
            // AES/CBC is on every Android device, so this only fails on a broken platform.
            throw new IllegalStateException(e);
        }
    }
}
