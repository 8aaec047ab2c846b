/*
 * Starts the camera into a new file and shrinks the photo it writes, and readies files for upload
 * by copying content Uris into the cache folder and replacing images with shrunk copies.
 * openCamera returns the file before the camera has written to it. The caller keeps that file
 * until the result for REQUEST_CAMERA arrives, then passes it to processPhoto or handleResult.
 * Every resize goes through shrink: it first reads only the image's bounds, then decodes at a
 * power-of-two sample size and scales the rest of the way. Failures are printed and become null,
 * false or the unchanged path; none are thrown.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.Logger;
import app.download.FileUtil;

/**
 * Camera capture for an Activity, and the image preparation done before an upload. The camera's
 * result comes back to the Activity under REQUEST_CAMERA (9981). Photos are shrunk so that their
 * longer side is at most MAX_SIDE pixels.
 */
public class ImageCapture {
    /**
     * The permission request and the camera launch share this code, but their results arrive
     * through different Activity callbacks: onRequestPermissionsResult and onActivityResult.
     */
    public static final int REQUEST_CAMERA = 9981;
    private static final String TAG = "ImageCapture";
    private static final int MAX_SIDE = 1280;
    /**
     * Passed to compress for both formats; PNG output is lossless and ignores it.
     */
    private static final int JPEG_QUALITY = 80;

    private final Activity activity;

    public ImageCapture(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the camera app writing into a new file, and returns that file; null when the file
     * cannot be created.
     */
    public File openCamera() {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.TAIWAN).format(new Date());
        File photo;
        try {
            dir.mkdirs();
            // createTempFile puts random digits after the prefix, so two photos taken in the same
            // second still get different names. The file already exists, empty, before the camera
            // writes to it.
            photo = File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", and dir must lie within that provider's paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
        return photo;
    }

    /**
     * True when the camera permission is granted; otherwise it is asked for (request
     * REQUEST_CAMERA) and false is returned.
     */
    public static boolean checkPermission(Activity activity) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        return false;
    }

    /** Shrinks a photo the camera wrote, in place. */
    public void processPhoto(File photo) {
        // Source and target are the same file. shrink has the whole bitmap in memory before the
        // output stream truncates the file. When the file holds no image, such as an empty file
        // after a cancelled capture, shrink returns false before opening the stream and the file
        // stays as it was.
        shrink(photo, photo);
    }

    /** The bitmap scaled so that its longer side is size pixels, keeping its proportions. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        // Example: 400x200 with size 100 gives scale 0.25 and 100x50; a size above the longer side
        // enlarges. The floor of 1 keeps a very thin bitmap, say 1000x1 at size 100, from rounding
        // a side to 0, which createScaledBitmap rejects.
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Starts the camera (as openCamera) and returns the file it writes into. */
    public File takePhoto() {
        return openCamera();
    }

    /** Shrinks the photo the camera wrote (as processPhoto). */
    public void handleResult(File photo) {
        processPhoto(photo);
    }

    /** The image a base64 string holds (no "data:" prefix); null when it is not an image. */
    public static Bitmap decodeBase64(String base64) {
        // Base64.decode throws IllegalArgumentException on text that is not valid base64.
        // decodeByteArray returns null for bytes in no known image format.
        byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Writes the bitmap as a PNG into the cache folder and returns the file's path. */
    public static String saveBitmap(Activity activity, Bitmap bitmap, String fileName) {
        // Saving again under the same fileName overwrites the earlier file. The path is returned
        // even when writing failed.
        File file = new File(activity.getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Gives the path of a file ready to upload: a content Uri is first copied into the cache
     * folder, and an image is replaced by a shrunk copy named after the API call. Other files
     * keep their path.
     */
    public static String prepareImage(Activity activity, String filePath, String apiName) {
        File source = new File(filePath);
        // A content Uri has no file path, so its stream is copied into the cache folder under the
        // name FileUtil gives it, and that copy becomes the source. When the copy fails, the
        // original string is returned unchanged.
        if (filePath.startsWith("content://")) {
            Uri uri = Uri.parse(filePath);
            source = new File(activity.getCacheDir(), FileUtil.getFileName(activity, uri));
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                FileUtil.saveStream(activity.getCacheDir().getPath(), source.getName(), in);
            } catch (IOException e) {
                e.printStackTrace();
                return filePath;
            }
        }
        // Non-images pass through untouched; for a content Uri this is the cached copy's path.
        if (!FileUtil.getMimeType(source).startsWith("image/")) {
            return source.getAbsolutePath();
        }
        // The API-name prefix keeps each call's copy apart: apiName "upload" with source "a.jpg"
        // gives cache/upload_a.jpg. When shrink fails, the unshrunk source path is returned.
        File copy = new File(activity.getCacheDir(), apiName + "_" + source.getName());
        return shrink(source, copy) ? copy.getAbsolutePath() : source.getAbsolutePath();
    }

    public static String resolvePath(Activity activity, String filePath, String callbackName) {
        return prepareImage(activity, filePath, callbackName);
    }

    /**
     * Decodes source at a size whose longer side is at most MAX_SIDE and writes it to target, as a
     * PNG when the source is one and as a JPEG otherwise. False when source is not a bitmap.
     */
    private static boolean shrink(File source, File target) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the width and height are read, with no pixels allocated. A
        // file that is not an image leaves them at -1.
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles only while the halved result would still reach MAX_SIDE, so
        // decoding never lands below it. A 4000x3000 photo stops at sample 2, because 4000/4 =
        // 1000 < 1280, and decodes at 2000x1500.
        while (longer / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) {
            return false;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The exact fit happens here: 2000x1500 scaled by 1280/2000 = 0.64 gives 1280x960. A photo
        // already within MAX_SIDE is not enlarged, only re-encoded.
        if (side > MAX_SIDE) {
            float scale = (float) MAX_SIDE / side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        // Only a PNG source stays PNG and keeps its transparency. Every other format becomes JPEG,
        // whatever target's file name says.
        boolean png = "image/png".equals(FileUtil.getMimeType(source));
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Logger.debug(TAG, "shrunk " + source.getName() + " to " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return true;
    }
}
