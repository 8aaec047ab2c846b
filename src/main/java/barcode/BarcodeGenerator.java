/*
 * Builds Code 39 bitmaps in two steps: createBarcode has ZXing's Code39Writer lay out a module
 * matrix at the wanted pixel size, and the static toBitmap paints each matrix cell as one pixel.
 */
package barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;

import java.util.Locale;

/**
 * Draws a text as a Code 39 barcode, the symbology of the convenience-store payment slips and of
 * the card numbers on ID cards. The bitmap is as wide as the screen, a quarter as high, black bars
 * on white. Lower-case letters are written upper-case.
 */
public class BarcodeGenerator {
    private final int width;

    public BarcodeGenerator(Context context) {
        this.width = context.getResources().getDisplayMetrics().widthPixels;
    }

    public Bitmap createBarcode(String content) {
        // Locale.ROOT keeps upper-casing the same under every device locale; the height is width /
        // 4 but at least 1, so a 1080-pixel screen gives 1080 by 270.
        BitMatrix matrix = new Code39Writer().encode(content.toUpperCase(Locale.ROOT),
                BarcodeFormat.CODE_39, width, Math.max(1, width / 4));
        return toBitmap(matrix);
    }

    /** A ZXing module matrix as a black-on-white bitmap of the same size. */
    public static Bitmap toBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major order, index y * w + x, which is how Bitmap.createBitmap reads the
                // pixel array.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
