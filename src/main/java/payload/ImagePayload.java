package payload;

import android.graphics.Bitmap;

/** An image to send: the decoded bitmap and, when known, the original file bytes. */
public class ImagePayload {

    public final Bitmap bitmap;
    public final byte[] data;

    public ImagePayload(Bitmap bitmap, byte[] data) {
        this.bitmap = bitmap;
        this.data = data;
    }
}
