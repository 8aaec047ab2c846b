/*
 * Writes bitmaps as PNG files into the app's own Pictures folder, falling back to a Pictures
 * folder in internal storage when external storage is unavailable.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saving pictures the app makes (a QR code) where the user can open them again.
 */
public class ImageUtils {

    /**
     * Writes the bitmap as fileName + ".png" into the app's Pictures folder and returns the file's
     * path. The path is returned even when writing failed, so the caller checks that the file
     * exists.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String fileName) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // FileOutputStream does not create missing folders, so the folder is made first; mkdirs
        // just returns false when it already exists.
        dir.mkdirs();
        // A second save under the same fileName overwrites the first.
        File file = new File(dir, fileName + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }
}
