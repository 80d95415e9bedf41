/*
 * Fetches a url on MediaLoader.WORKER into a cache file, then on the main thread gives the file's
 * FileProvider content Uri to the StreamSender, or calls onDownloadFailed when an IOException
 * occurs. A call to execute starts one download; the sender is called on the main thread after the
 * worker finishes.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.Logger;
import util.StreamSender;

/** Downloads a file into the cache directory and hands its content Uri to a StreamSender. */
public class DownloadTask {

    private final Context context;
    private final StreamSender streamSender;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadTask(Activity activity, StreamSender streamSender) {
        // Only the application context is kept, so the task holds no Activity while the download
        // runs.
        this.context = activity.getApplicationContext();
        this.streamSender = streamSender;
    }

    /** @param params the url and the file name to save it under */
    public void execute(final String... params) {
        MediaLoader.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // params[0] is the url and params[1] the file name under which it is saved.
                    final Uri uri = download(params[0], params[1]);
                    // The result is posted so that the StreamSender always runs on the main
                    // thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            streamSender.sendStream(uri);
                        }
                    });
                } catch (IOException e) {
                    Logger.log("Download of " + params[1] + " failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            streamSender.onDownloadFailed();
                        }
                    });
                }
            }
        });
    }

    private Uri download(String url, String fileName) throws IOException {
        // getName keeps only the last path segment, so the file stays in the cache directory, e.g.
        // "docs/a/report.pdf" becomes "report.pdf"; an existing file with that name is
        // overwritten.
        File file = new File(context.getCacheDir(), new File(fileName).getName());
        // For an HTTP error status getInputStream throws an IOException, which ends in
        // onDownloadFailed.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The connection is released whether the copy succeeds or throws.
            connection.disconnect();
        }
        // getUriForFile needs a FileProvider declared with this authority whose paths include the
        // cache directory; otherwise it throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
