package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

import util.ImageUtils;

/** The file a camera app writes a new photo to, and the photo once taken. */
public final class CameraHelper {

    private static String path;
    private static Bitmap bitmap;

    private CameraHelper() {
    }

    /** Picks a new file for the next photo and returns its content Uri for MediaStore.EXTRA_OUTPUT. */
    public static Uri createImageUri(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        path = file.getAbsolutePath();
        bitmap = null;
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Decodes the photo the camera wrote; true when there is one. */
    public static boolean readCapturedImage() {
        bitmap = path == null ? null : ImageUtils.decodeBitmap(path);
        return bitmap != null;
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    public static String getPath() {
        return path;
    }

    /** Forgets the photo. */
    public static void cleanup(Context context) {
        bitmap = null;
        path = null;
    }
}
