/*
 * Tells whether the running app is one of several builds by comparing the package name of the
 * shared SchoolApp context with fixed application ids, each chosen by a small integer index.
 * matchesAnyVariant is the entry point: it tries each given index in turn through matchesVariant
 * and stops at the first match.
 */
package app.variant;

import app.core.SchoolApp;

public class AppVariant {
    /**
     * Read once, when the class is first used. Every later check calls getContext on it, so that
     * context must be available before any variant check runs.
     */
    private static SchoolApp appInfo = SchoolApp.getInstance();

    /**
     * Indexes 0 through 11 each select one application id. Any other index, including a negative
     * one, matches nothing and returns false.
     */
    private static boolean matchesVariant(int value) {
        if (value == 0) {
            return appInfo.getContext().getPackageName().equals("tw.com.gartavan.app.scss12.schapp");
        }
        else if (value == 1) {
            return appInfo.getContext().getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp");
        }
        else if (value == 2) {
            return appInfo.getContext().getPackageName()
                    .equals("tw.com.gartavan.app.scss12.schstdapp");
        }
        else if (value == 3) {
            return appInfo.getContext().getPackageName().equals("tw.com.ischool.ntpc");
        }
        else if (value == 4) {
            return appInfo.getContext().getPackageName().equals("tw.com.gartavan.app.scss12.kidapp");
        }
        else if (value == 5) {
            return appInfo.getContext().getPackageName()
                    .equals("tw.com.gartavan.app.scss12.libraryapp");
        }
        else if (value == 6) {
            return appInfo.getContext().getPackageName()
                    .equals("tw.com.gartavan.app.scss12.yunlinschapp");
        }
        else if (value == 7) {
            return appInfo.getContext().getPackageName()
                    .equals("tw.com.gartavan.app.scss12.changhuaschapp");
        }
        else if (value == 8) {
            return appInfo.getContext().getPackageName()
                    .equals("tw.com.gartavan.app.scss12.hualienschapp");
        }
        else if (value == 9) {
            return appInfo.getContext().getPackageName()
                    .equals("tw.com.gartavan.app.scss12.kinmenschapp");
        }
        else if (value == 10) {
            return appInfo.getContext().getPackageName()
                    .equals("tw.com.gartavan.app.scss12.miaolischapp");
        }
        else if (value == 11) {
            return appInfo.getContext().getPackageName()
                    .equals("tw.com.gartavan.app.scss12.yilanschapp");
        }
        return false;
    }

    /**
     * Returns true if any index matches; for example, (2, 5) is true when the package is the id
     * for 2 or the id for 5. With no arguments the loop never runs and the result is false.
     */
    public static boolean matchesAnyVariant(int... values) {
        for (int value : values) {
            if (AppVariant.matchesVariant(value)) {
                return true;
            }
        }
        return false;
    }
}
