/*
 * Counts homepage openings in its own preferences file and keeps the date of the latest one; the
 * count starts at 0 and each record adds one.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How many times the homepage has been opened on this device, for the rating prompt, kept in
 * SharedPreferences with the date ("yyyyMMdd") of the latest opening.
 */
public class LaunchCounter {
    private static final String PREFS = "LaunchCounter";
    private static final String KEY_COUNT = "count";
    private static final String KEY_LAST_DATE = "last_date";
    private static LaunchCounter instance;

    private final SharedPreferences prefs;

    private LaunchCounter(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized LaunchCounter getInstance(Context context) {
        if (instance == null) {
            instance = new LaunchCounter(context);
        }
        return instance;
    }

    /** Counts one more opening, made on the given date. */
    public void record(String date) {
        // Count and date are written in one edit, so the stored date goes with the count that
        // includes it; the first record stores 1 and its date.
        prefs.edit()
                .putInt(KEY_COUNT, prefs.getInt(KEY_COUNT, 0) + 1)
                .putString(KEY_LAST_DATE, date)
                .apply();
    }

    public int getCount() {
        return prefs.getInt(KEY_COUNT, 0);
    }
}
