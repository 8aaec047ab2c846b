/*
 * Holds one int resource id in a static final field set at class load.
 */
package app.resid2;

public final class ResIds2 {
    public static final int resId;

    static {
        resId = 2131886197;
    }
}
