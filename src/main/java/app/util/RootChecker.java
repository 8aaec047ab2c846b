/*
 * Reports the device as rooted when the build tags contain test-keys, or when any path in a fixed
 * list of su and Superuser locations exists. The first match ends the check.
 */
package app.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with the platform's test keys, or an
 * su binary / superuser app in one of the places rooting tools put it.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su"
    };

    public static boolean isRooted() {
        String tags = Build.TAGS;
        // Build.TAGS can be null, hence the null check before contains.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
