/*
 * Encodes text into a QR bitmap through ZXing. generate turns the fixed dp width into pixels for
 * the current screen and passes level M, UTF-8 and the border as hints. It then converts the
 * resulting bit matrix with BarcodeGenerator.
 */
package qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import barcode.BarcodeGenerator;

/**
 * Draws a text as a QR code: error correction level M, a quiet zone of setBorder modules around
 * the symbol (4 unless set), about 240dp wide.
 */
public class QrCodeBuilder {
    private static final int TARGET_WIDTH_DP = 240;

    private final Context context;
    /**
     * Read at each generate call, so a change affects only codes made afterwards.
     */
    private int border = 4;

    public QrCodeBuilder(Context context) {
        this.context = context;
    }

    /** The quiet zone around the symbol, in modules. */
    public void setBorder(int border) {
        this.border = border;
    }

    /** The text as a black-on-white QR code. */
    public Bitmap generate(String text) {
        // At density 2.0 this is 480 px square; at 1.5 it is 360.
        int sizePx = Math.round(TARGET_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets text outside Latin-1 be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, border);
        try {
            return BarcodeGenerator.toBitmap(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints));
        } catch (WriterException e) {
            // Any WriterException becomes an unchecked IllegalArgumentException, with the original
            // as its cause.
            throw new IllegalArgumentException("text too long for a QR code", e);
        }
    }
}
