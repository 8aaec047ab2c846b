/*
 * Two concerns share one class. clearLocalData empties seven repositories and caches through their
 * singletons, and clearAll clears the session on top of that. The screen saver keeps an on flag, a
 * used flag and an idle-time stamp in the preferences file named LocalDataCleaner, which every
 * method reaches through prefs.
 */
package base;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.SessionManager;
import data.AnnouncementCache;
import data.ClassRepository;
import data.ConfigCache;
import data.PreferenceHelper;
import data.ProgramCache;
import data.SchoolCache;
import data.StudentRepository;

/**
 * Clears what the app keeps on the device, and holds the screen saver switch. Clearing the local
 * data also switches the screen saver off, remembering that it was on, so that the next homepage
 * can offer to switch it on again.
 */
public class LocalDataCleaner {
    private static final String PREFS = "LocalDataCleaner";
    private static final String KEY_SCREEN_SAVER = "screen_saver_enabled";
    private static final String KEY_SCREEN_SAVER_USED = "screen_saver_used";
    private static final String KEY_SCREEN_SAVER_TIME = "screen_saver_time";

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so any Activity or Service reads and writes the
        // same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Empties the school lists and the programs of the signed-in role; the login stays. */
    public static void clearLocalData(Context context) {
        ClassRepository.getInstance(context).clear();
        AnnouncementCache.getInstance(context).clear();
        SchoolCache.getInstance(context).clear();
        ProgramCache.getInstance(context).clear();
        StudentRepository.getInstance(context).clear();
        ConfigCache.getInstance(context).clear();
        PreferenceHelper.getInstance(context).clear();

        // Only an enabled saver is switched off and flagged as used. If it is already off, the
        // used flag keeps whatever it held, so a second clear in a row changes nothing.
        if (isScreenSaverEnabled(context)) {
            prefs(context).edit()
                    .putBoolean(KEY_SCREEN_SAVER, false)
                    .putBoolean(KEY_SCREEN_SAVER_USED, true)
                    .apply();
        }
    }

    /** The local data and the login: what is left is a fresh start. */
    public static void clearAll(Context context) {
        clearLocalData(context);
        // The session is cleared last, after clearLocalData has emptied every cache.
        SessionManager.getInstance(context).clear();
    }

    public static boolean isScreenSaverEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SCREEN_SAVER, false);
    }

    /** At start-up: the screen saver opens first when it is switched on. */
    public static boolean shouldShowScreenSaver(Context context) {
        // For now this checks only the enabled switch; no idle time is looked at here.
        return isScreenSaverEnabled(context);
    }

    /** The screen saver's idle time starts again from now. */
    public static void resetScreenSaverTimer(Context context) {
        // Stores wall-clock milliseconds, so changing the device clock also moves the idle start.
        prefs(context).edit().putLong(KEY_SCREEN_SAVER_TIME, System.currentTimeMillis()).apply();
    }

    /** Whether the screen saver was on before the local data was last cleared. */
    public static boolean wasScreenSaverUsed(Context context) {
        return prefs(context).getBoolean(KEY_SCREEN_SAVER_USED, false);
    }

    public static void setScreenSaverUsed(Context context, boolean used) {
        // apply writes in the background, and a read right after still sees the new value.
        prefs(context).edit().putBoolean(KEY_SCREEN_SAVER_USED, used).apply();
    }
}
