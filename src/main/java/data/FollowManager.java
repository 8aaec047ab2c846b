/*
 * Reports how many followed case uuids are kept, reading a string set from the preferences file
 * named FollowManager through one shared instance.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

/**
 * The project-management cases (專案管理) the user follows (關注), kept on the device by the
 * case's uuid.
 */
public class FollowManager {
    private static final String KEY_UUIDS = "uuids";
    private static FollowManager instance;

    private final SharedPreferences prefs;

    private FollowManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("FollowManager", Context.MODE_PRIVATE);
    }

    public static synchronized FollowManager get(Context context) {
        if (instance == null) {
            instance = new FollowManager(context);
        }
        return instance;
    }

    /** How many cases are followed. */
    public int count() {
        // The empty default set makes the count 0 before any uuid has been stored.
        return prefs.getStringSet(KEY_UUIDS, new HashSet<String>()).size();
    }
}
