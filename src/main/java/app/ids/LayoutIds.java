/*
 * Holds integer resource identifiers for two layouts, a main one and a dialog.
 */
package app.ids;

public final class LayoutIds {

    public static final int mainLayout = 2131558865;
    public static final int dialogLayout = 2131559117;
}
