package network;

import android.graphics.Bitmap;

/** A loaded image: the decoded bitmap and the bytes it was decoded from. */
public class ImageResponse {
    public final Bitmap bitmap;
    public final byte[] data;

    public ImageResponse(Bitmap bitmap, byte[] data) {
        this.bitmap = bitmap;
        this.data = data;
    }
}
