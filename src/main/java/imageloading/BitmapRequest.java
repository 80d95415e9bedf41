/*
 * Holds the options of one image load, set by chained calls that each return this. Calling into
 * registers a fresh token for the view in ImageLoader.PENDING, shows the placeholder, and runs
 * load on ImageLoader.EXECUTOR: the bytes come from data, or from the url through the optional
 * source cache, then are decoded, scaled down when override was given. The result is posted to the
 * main thread and shown only if the view's token is still the one this call registered, so the
 * latest into call for a view wins.
 */
package imageloading;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import imagecache.CachePolicy;
import util.Logger;

/**
 * One image to load, set up by chained calls and started by {@link #into}. A request may be put
 * into several views.
 */
public class BitmapRequest {
    private final String url;
    private final byte[] data;
    private boolean gif;
    /**
     * 0 in width or height means no override: the image is decoded at full size.
     */
    private int width;
    private int height;
    private CachePolicy cachePolicy = CachePolicy.NONE;
    /**
     * 0 means no placeholder is set.
     */
    private int placeholder;
    private boolean animate = true;

    /**
     * When data is non-null it is decoded directly and url is used only in log messages.
     */
    BitmapRequest(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }

    /** Decode a still image (a GIF shows its first frame). */
    public BitmapRequest asBitmap() {
        gif = false;
        return this;
    }

    /** Decode an animated GIF and play it (Android 9 and later; before, its first frame). */
    public BitmapRequest asGif() {
        gif = true;
        return this;
    }

    /** Decode at a reduced size that still covers {@code width} x {@code height} pixels. */
    public BitmapRequest override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public BitmapRequest cachePolicy(CachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
        return this;
    }

    /** Drawable resource shown while loading. */
    public BitmapRequest placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    /** Show the image at once instead of fading it in. */
    public BitmapRequest dontAnimate() {
        animate = false;
        return this;
    }

    /** Fetches and decodes on a background thread, then shows the image in {@code target} on the main thread. */
    public void into(final ImageView target) {
        // A new token for each call; a later into on the same view replaces it in PENDING.
        final Object token = new Object();
        ImageLoader.PENDING.put(target, token);
        if (placeholder != 0) {
            target.setImageResource(placeholder);
        }
        // Resources are read here, on the calling thread, and used by the worker to build the
        // BitmapDrawable.
        final Resources resources = target.getResources();
        final Handler main = new Handler(Looper.getMainLooper());
        ImageLoader.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable image = load(resources);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Compared by identity: a result for a view that has since been given
                        // another request is dropped.
                        if (ImageLoader.PENDING.get(target) != token) {
                            return;
                        }
                        ImageLoader.PENDING.remove(target);
                        // A failed load shows nothing new, so the placeholder, if any, stays.
                        if (image != null) {
                            show(target, image);
                        }
                    }
                });
            }
        });
    }

    private void show(ImageView target, Drawable image) {
        target.setImageDrawable(image);
        // An animated drawable, such as one from decodeAnimated, does not play until started.
        if (image instanceof Animatable) {
            ((Animatable) image).start();
        }
        if (animate) {
            // Fades in from transparent over 200 ms.
            target.setAlpha(0f);
            target.animate().alpha(1f).setDuration(200);
        }
    }

    private Drawable load(Resources resources) {
        try {
            byte[] bytes = data != null ? data : source();
            if (bytes == null) {
                return null;
            }
            // Before Android 9 a GIF falls through to BitmapFactory, which decodes its first
            // frame.
            if (gif && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return decodeAnimated(bytes);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Both sizes must be positive; a bounds-only pass reads the source size without
            // allocating pixels.
            if (width > 0 && height > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
            }
            // BitmapFactory returns null for bytes it cannot decode, which becomes a null result.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
        } catch (IOException e) {
            Logger.error("ImageLoader", "Cannot load " + url + ": " + e);
            return null;
        }
    }

    private byte[] source() throws IOException {
        // With SOURCE, a cached byte array for this url skips the network; any override size is
        // applied when those bytes are decoded.
        if (cachePolicy == CachePolicy.SOURCE) {
            byte[] cached = ImageLoader.sources.get(url);
            if (cached != null) {
                return cached;
            }
        }
        byte[] fetched = fetch();
        // Only a successful fetch is cached; a null from an HTTP error is fetched again next time.
        if (fetched != null && cachePolicy == CachePolicy.SOURCE) {
            ImageLoader.sources.put(url, fetched);
        }
        return fetched;
    }

    private byte[] fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Statuses of 400 and above are logged and give null instead of throwing.
            if (connection.getResponseCode() >= 400) {
                Logger.error("ImageLoader", "HTTP " + connection.getResponseCode() + " for " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private Drawable decodeAnimated(byte[] bytes) throws IOException {
        return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)),
                new ImageDecoder.OnHeaderDecodedListener() {
                    @Override
                    public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                        // The same sample rule as the still path; without an override the
                        // animation decodes at full size.
                        int sample = width > 0 && height > 0 ? sampleSize(info.getSize().getWidth(), info.getSize().getHeight()) : 1;
                        if (sample > 1) {
                            decoder.setTargetSampleSize(sample);
                        }
                    }
                });
    }

    /** The largest power of two that keeps the decoded image at least width x height. */
    private int sampleSize(int sourceWidth, int sourceHeight) {
        int sample = 1;
        // Halves while both halved sides still reach the target, e.g. source 1000 x 800 for 200 x
        // 200: 2 passes (500 x 400), 4 passes (250 x 200), 8 fails (125), so 4.
        while (sourceWidth / (sample * 2) >= width && sourceHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }
}
