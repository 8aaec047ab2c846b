/*
 * Maps a type string to a palette entry through its hash, so the colour depends only on the text
 * and no table of types is needed. A code and a name of the same type hash differently and may get
 * different colours; both public methods run the same code.
 */
package app.util;

/**
 * Colours of the absence types (事假, 病假, 曠課 ...): each type, given by its code ("A") or by its
 * name, always gets the same colour of one palette, so a type looks the same in every list. A blank
 * type is grey. The colours are "#rrggbb" strings for Color.parseColor.
 */
public class ColorUtil {
    private static final String[] PALETTE = {
            "#ea8bb0", "#996be2", "#f4923e", "#47baf7", "#75b951", "#3f6cc1",
            "#e5534b", "#20a8b4", "#c9a227", "#8d6e63"};
    private static final String BLANK = "#9e9e9e";

    /** The colour of an absence type given by its code. */
    public static String toColorHex(String abslib) {
        if (abslib == null || abslib.trim().isEmpty()) {
            return BLANK;
        }
        // The type is trimmed first, so " A" and "A" match. The remainder lies between -9 and 9,
        // so abs never overflows: "A" hashes to 65, 65 % 10 is 5, which gives "#3f6cc1". With ten
        // colours, different types can share one.
        return PALETTE[Math.abs(abslib.trim().hashCode() % PALETTE.length)];
    }

    /** The colour of an absence type given by its name. */
    public static String getTypeColor(String typeName) {
        return toColorHex(typeName);
    }
}
