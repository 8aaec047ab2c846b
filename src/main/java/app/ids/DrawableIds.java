/*
 * Holds integer resource identifiers for drawable images, used by name elsewhere.
 */
package app.ids;

public final class DrawableIds {

    public static final int bannerIcon = 2131232151;
    public static final int menuIcon = 2131232168;
    public static final int logoIcon = 2131232169;

}
