/*
 * Holds one int resource id in a static final field set at class load.
 */
package app.resid;

public final class ResIds {
    public static final int resId;

    static {
        resId = 2131952721;
    }
}
