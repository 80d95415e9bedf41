package util;

import android.net.Uri;

/** Receives a downloaded file to hand on to another app. */
public interface StreamSender {
    void sendStream(Uri uri);

    /** The download failed: there is nothing to send. */
    void onDownloadFailed();
}
