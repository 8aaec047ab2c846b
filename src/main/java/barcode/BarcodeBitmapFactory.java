/*
 * Adds nothing to BarcodeGenerator; the constructor passes the Context on, and that fixes the
 * bitmap width to the screen's width.
 */
package barcode;

import android.content.Context;

/**
 * The digital ID cards' name for the Code 39 barcode drawing of BarcodeGenerator.
 */
public class BarcodeBitmapFactory extends BarcodeGenerator {
    public BarcodeBitmapFactory(Context context) {
        super(context);
    }
}
