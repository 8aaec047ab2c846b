/*
 * Thin static wrappers over android.util.Log: log, info, print and logFormat write at info level,
 * debug and d at debug level.
 */
package app.core;

import android.util.Log;

/**
 * The app's log: every call goes to logcat under the caller's tag. Debug lines are written only
 * while SchoolApp's debug flag is on.
 */
public class Logger {

    public static void log(String tag, String msg) {
        // String.valueOf makes a null message print as the text null.
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void print(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        // Before the application has been created getInstance is null, and debug lines are then
        // written regardless of the flag.
        if (SchoolApp.getInstance() == null || SchoolApp.getInstance().debugFlag) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    /** Writes the message built from a format and its arguments (String.format). */
    public static void logFormat(String tag, String format, Object... args) {
        log(tag, String.format(format, args));
    }
}
