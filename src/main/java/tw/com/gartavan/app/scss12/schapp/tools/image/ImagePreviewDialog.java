/*
 * Builds its single view in code: an ImageView that fills the dialog's width, with its height
 * following the picture's proportions through adjustViewBounds and WRAP_CONTENT. The two
 * constructors differ only in where the picture comes from.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A dialog that shows one picture (a tutorial image, for example) at full width; a tap on the
 * picture closes it.
 */
public class ImagePreviewDialog extends Dialog {

    /** Shows the picture in the file at this path. */
    public ImagePreviewDialog(Context context, String imagePath) {
        super(context);
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // decodeFile returns null for a missing or unreadable file, and the dialog then shows an
        // empty view.
        imageView.setImageBitmap(android.graphics.BitmapFactory.decodeFile(imagePath));
        imageView.setOnClickListener(v -> dismiss());
        setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows a drawable resource instead of a file, with the same layout and tap-to-close.
     */
    public ImagePreviewDialog(Context context, int drawableRes) {
        super(context);
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(drawableRes);
        imageView.setOnClickListener(v -> dismiss());
        setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
