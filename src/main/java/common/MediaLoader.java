/*
 * Queries MediaStore for image ids on the shared WORKER pool and fills one AttachmentAdapter with
 * their content Uris on the main thread. Every reload hands that same adapter to the Listener. The
 * pool also serves the adapter's thumbnail decodes and DownloadTask, so every background task
 * shown here shares it.
 */
package common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Lists the device's images, newest first, in an AttachmentAdapter. */
public class MediaLoader {

    public interface Listener {
        void onAdapterReady(AttachmentAdapter adapter);
    }

    /** Background threads for the media query, thumbnails and downloads. */
    static final ExecutorService WORKER = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // A cached pool starts a thread for each task that finds no idle thread and reuses
            // idle ones; daemon threads don't keep the process's JVM alive.
            Thread thread = new Thread(r, "attachments");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context context;
    private final Listener listener;
    private final AttachmentAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MediaLoader(Fragment fragment, Listener listener) {
        // The application context outlives the fragment, so queries still running after it is gone
        // hold no fragment.
        this.context = fragment.requireContext().getApplicationContext();
        this.listener = listener;
        this.adapter = new AttachmentAdapter(context);
        // The first query starts at once; the listener receives the adapter later, after the query
        // ends.
        reload();
    }

    /** Queries the images again and hands the updated adapter to the listener. */
    public void reload() {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // The query runs off the main thread; only its result list crosses to the main
                // thread.
                final List<Uri> images = queryImages();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // setItems calls notifyDataSetChanged, so it runs on the main thread
                        // before the listener is given the adapter.
                        adapter.setItems(images);
                        listener.onAdapterReady(adapter);
                    }
                });
            }
        });
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    public void setSelectionListener(AttachmentPicker.SelectionListener selectionListener) {
        adapter.setSelectionListener(selectionListener);
    }

    private List<Uri> queryImages() {
        List<Uri> images = new ArrayList<>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only _ID is read, sorted by DATE_ADDED descending, so the newest image comes first.
        Cursor cursor = context.getContentResolver().query(collection,
                new String[]{MediaStore.Images.Media._ID}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor (no provider answer) yields an empty list instead of an exception.
        if (cursor == null) {
            return images;
        }
        try {
            while (cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return images;
    }
}
