package imageloading;

import android.app.ActivityManager;
import android.content.Context;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads images from a url or from bytes into ImageViews: {@code ImageLoader.with(context).loadUrl(url)...into(view)}. */
public class ImageLoader {
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /** The last request each view was given; an older request that finishes later leaves the view alone. Main thread only. */
    static final Map<ImageView, Object> PENDING = new WeakHashMap<>();
    /** Fetched source bytes by url (CachePolicy.SOURCE). */
    static LruCache<String, byte[]> sources;

    private ImageLoader() {
    }

    public static ImageLoader with(Context context) {
        synchronized (ImageLoader.class) {
            if (sources == null) {
                // An eighth of the memory the system gives the app
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                sources = new LruCache<String, byte[]>(manager.getMemoryClass() * 1024 * 1024 / 8) {
                    @Override
                    protected int sizeOf(String url, byte[] data) {
                        return data.length;
                    }
                };
            }
        }
        return new ImageLoader();
    }

    public BitmapRequest loadUrl(String url) {
        return new BitmapRequest(url, null);
    }

    public BitmapRequest loadBytes(byte[] data) {
        return new BitmapRequest(null, data);
    }
}
