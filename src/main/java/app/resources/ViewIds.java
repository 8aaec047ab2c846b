/*
 * Holds three integer view identifiers as public constants.
 */
package app.resources;

public final class ViewIds {
    public static final int bannerViewId = 2131363368;
    public static final int closeButtonViewId = 2131365793;
    public static final int checkBoxViewId = 2131367162;
}
