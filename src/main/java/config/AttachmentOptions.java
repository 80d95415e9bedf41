/*
 * Reports which attachment sources the chat offers: the gallery unconditionally, and the camera
 * and location where the device reports the matching system feature.
 */
package config;

import android.content.Context;
import android.content.pm.PackageManager;

/** Which attachment sources the chat offers. */
public final class AttachmentOptions {

    private AttachmentOptions() {
    }

    public static boolean isAttachmentEnabled(Context context) {
        // isGalleryEnabled always returns true, so this is always true and the feature checks
        // after it are not reached.
        return isGalleryEnabled() || isCameraEnabled(context) || isLocationEnabled(context);
    }

    public static boolean isGalleryEnabled() {
        return true;
    }

    public static boolean isCameraEnabled(Context context) {
        // FEATURE_CAMERA_ANY is present for any camera, front, back or external.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isLocationEnabled(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }
}
