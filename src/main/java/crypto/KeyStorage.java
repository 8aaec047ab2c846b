/*
 * A single string under one key in the key_storage preferences file; saveKey overwrites it and
 * getKey reads it back.
 */
package crypto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's local key, in the encrypted form CryptoHelper gives it, in SharedPreferences.
 * Before the first save the key reads as "".
 */
public class KeyStorage {
    private static final String PREFS = "key_storage";
    private static final String KEY = "key";

    private final SharedPreferences prefs;

    public KeyStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getKey() {
        return prefs.getString(KEY, "");
    }

    public void saveKey(String key) {
        // apply writes to disk in the background, while getKey sees the new value at once.
        prefs.edit().putString(KEY, key).apply();
    }
}
