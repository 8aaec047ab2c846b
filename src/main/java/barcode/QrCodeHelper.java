/*
 * Makes shareable QR pictures from two pieces. createTextBitmap renders a caption into a tightly
 * sized bitmap. createQrCode encodes the text with ZXing at one matrix cell per module, draws each
 * dark module as a 10-pixel square inside a 4-module white border, and puts the caption beneath.
 * The caption may be null, which gives the code alone.
 */
package barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws QR codes (error correction level L) with a caption under them, for the pictures a user
 * saves or shares.
 */
public class QrCodeHelper {
    /** Pixels per module and the quiet zone around the code, in modules. */
    private static final int MODULE_PX = 10;
    private static final int QUIET_ZONE = 4;

    private final Context context;

    public QrCodeHelper(Context context) {
        this.context = context;
    }

    /**
     * The text drawn on its own bitmap, one line; the size is in sp, so the caption reads alike on
     * every screen.
     */
    public Bitmap createTextBitmap(String text, float textSizeSp, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // scaledDensity converts sp to pixels and follows the user's font-size setting: 14 sp at
        // 3.0 gives 42 px.
        paint.setTextSize(textSizeSp * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Sizes are rounded up and kept at least 1, since Bitmap.createBitmap refuses a zero width
        // or height, which an empty text would give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ascent is negative, so a baseline at -ascent puts the tallest glyph at row 0 and the
        // descent at the bottom edge.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /**
     * The QR code of the text, black on white, with the caption bitmap centred under it.
     *
     * @throws IllegalArgumentException when the text is longer than a QR code holds
     */
    public Bitmap createQrCode(String text, Bitmap caption) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix modules;
        try {
            // Width and height 0 with MARGIN 0 make the writer return one cell per module and no
            // border, so the quiet zone is drawn here instead.
            modules = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException("text too long for a QR code", e);
        }
        int count = modules.getWidth();
        // A version 1 code has 21 modules: (21 + 8) * 10 = 290 pixels square.
        int codePx = (count + 2 * QUIET_ZONE) * MODULE_PX;
        int width = Math.max(codePx, caption == null ? 0 : caption.getWidth());
        // A caption adds its own height plus one quiet zone of blank space beneath it.
        int height = codePx + (caption == null ? 0 : caption.getHeight() + QUIET_ZONE * MODULE_PX);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint dark = new Paint();
        dark.setColor(Color.BLACK);
        // Centres the code when the caption is wider: width 400 and codePx 290 give (400 - 290) /
        // 2 + 40 = 95.
        int left = (width - codePx) / 2 + QUIET_ZONE * MODULE_PX;
        int top = QUIET_ZONE * MODULE_PX;
        for (int row = 0; row < count; row++) {
            for (int col = 0; col < count; col++) {
                if (modules.get(col, row)) {
                    canvas.drawRect(left + col * MODULE_PX, top + row * MODULE_PX,
                            left + (col + 1) * MODULE_PX, top + (row + 1) * MODULE_PX, dark);
                }
            }
        }
        if (caption != null) {
            canvas.drawBitmap(caption, (width - caption.getWidth()) / 2f, codePx, null);
        }
        return bitmap;
    }
}
