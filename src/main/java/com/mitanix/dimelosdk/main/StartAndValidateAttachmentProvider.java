/*
 * Starts the camera or a gallery picker, checks the returned image and finishes with a result.
 * Camera captures go through CameraHelper, which supplies the output Uri and the check, and a
 * failed or cancelled capture is cleaned up. A gallery pick is decoded into the static payload,
 * which callers read through getPayload after RESULT_OK. If no app handles the gallery's
 * ACTION_PICK, ACTION_GET_CONTENT is tried before giving up.
 */
package com.mitanix.dimelosdk.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import common.CameraHelper;
import payload.ImagePayload;
import util.ImageUtils;
import util.Logger;

/**
 * Gets a picture from the camera (extra {@code param} 0) or the gallery (1), checks that it
 * decodes and finishes with RESULT_OK (gallery: the picked Uri as data) or RESULT_CANCELED.
 */
public class StartAndValidateAttachmentProvider extends Activity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /**
     * Static so it outlives this activity for getPayload. It is cleared when a gallery run starts,
     * and camera runs leave it untouched.
     */
    private static ImagePayload payload;

    /** The image picked from the gallery last. */
    public static ImagePayload getPayload() {
        return payload;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this return, a recreated activity would launch a second camera or picker over
        // the first; the pending result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            // The picker is already showing
            return;
        }
        // A missing extra defaults to 1, the gallery.
        if (getIntent().getIntExtra("param", 1) == 0) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, CameraHelper.createImageUri(this));
            start(capture, null, REQUEST_CAMERA);
        } else {
            payload = null;
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
            getContent.setType("image/*");
            getContent.addCategory(Intent.CATEGORY_OPENABLE);
            start(pick, getContent, REQUEST_GALLERY);
        }
    }

    /**
     * The recursive call passes a null fallback, so at most two intents are tried. When none can
     * start, the activity finishes at once with RESULT_CANCELED.
     */
    private void start(Intent intent, Intent fallback, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (fallback != null) {
                start(fallback, null, requestCode);
            } else {
                Logger.log("No app for " + intent.getAction());
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK
                && CameraHelper.readCapturedImage()) {
            setResult(RESULT_OK);
        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK
                && data != null && readPicked(data.getData())) {
            setResult(RESULT_OK, new Intent().setData(data.getData()));
        } else {
            // Only a camera run has anything to clean up, whether it was cancelled or its image
            // failed the check.
            if (requestCode == REQUEST_CAMERA) {
                CameraHelper.cleanup(this);
            }
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Reads the picked image into the payload; false when it isn't a readable image. */
    private boolean readPicked(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            // A null bitmap means the content is not a decodable image, and any thrown exception
            // is logged. Both return false, so the caller finishes with RESULT_CANCELED.
            Bitmap bitmap = ImageUtils.decodeBitmap(this, uri);
            if (bitmap == null) {
                return false;
            }
            // The payload is set only after decoding succeeds, so after a failed pick it stays
            // null.
            payload = new ImagePayload(bitmap, ImageUtils.readBytes(this, uri));
            return true;
        } catch (Exception e) {
            Logger.log("Cannot read picked image " + uri + ": " + e);
            return false;
        }
    }
}
