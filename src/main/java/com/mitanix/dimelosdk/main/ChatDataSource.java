package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import network.ImageResponse;
import payload.ImagePayload;

/** Images of the chat (attachments, maps) with a small in-memory cache, resends and the server's chat settings. */
public class ChatDataSource {

    /** Images kept in memory, the least recently used dropped first. */
    private static final int CACHE_SIZE = 32;

    public interface AttachmentCallback {
        void onStart();

        void onFailure(NetworkClient.RequestError error);

        void onSuccess(ImageResponse response, boolean fromCache);

        /** The load was cancelled (ChatController.cancelRequests). */
        void onCancel();
    }

    /** Settings the server sends with the history. */
    public static class Config {
        String emptyMessageText;

        /** A system message with this text shows centred, without bubble, time or avatar; null when not set. */
        public String getEmptyMessageText() {
            return emptyMessageText;
        }
    }

    private static final NetworkClient.Parser<ImageResponse> IMAGE = new NetworkClient.Parser<ImageResponse>() {
        @Override
        public ImageResponse parse(byte[] body) {
            return decode(body);
        }
    };

    private final ChatController controller;
    private final NetworkClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Bytes, not bitmaps: each hit decodes its own bitmap, which its view may recycle
    private final Map<String, byte[]> cache = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    ChatDataSource(ChatController controller, NetworkClient client) {
        this.controller = controller;
        this.client = client;
    }

    /** Sends a failed message again. */
    public void resendMessage(Message message) {
        controller.resend(message);
    }

    public Config getConfig() {
        return controller.config;
    }

    /** Loads an image from a url, from the cache when it was loaded before. */
    public void loadImage(final String url, final NetworkClient.Callback<ImageResponse> callback) {
        final byte[] cached = cache.get(url);
        if (cached != null) {
            callback.onStart();
            main.post(new Runnable() {
                @Override
                public void run() {
                    // It decoded when it was cached
                    callback.onSuccess(decode(cached), true);
                    callback.onFinish();
                }
            });
            return;
        }
        client.send("GET", url, null, IMAGE, new NetworkClient.Callback<ImageResponse>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }

            @Override
            public void onFailure(NetworkClient.RequestError error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(ImageResponse response, boolean fromCache) {
                cache.put(url, response.data);
                callback.onSuccess(response, false);
            }
        });
    }

    /** Loads the image of an attachment (its preview for a video or a document); a picture not sent yet comes from memory. */
    public void loadAttachment(Message message, Attachment attachment, Context context, final AttachmentCallback callback) {
        final ImagePayload pending = controller.pendingImage(message);
        if (pending != null) {
            callback.onStart();
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(new ImageResponse(pending.bitmap, pending.data), false);
                }
            });
            return;
        }
        String url = attachment.isImage() ? attachment.url : attachment.previewUrl;
        loadImage(ChatSdk.getInstance().withJwt(url), new NetworkClient.Callback<ImageResponse>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onFinish() {
                // An attachment's load reports no end of its own
            }

            @Override
            public void onFailure(NetworkClient.RequestError error) {
                if (error.code == NetworkClient.CANCELLED) {
                    callback.onCancel();
                } else {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(ImageResponse response, boolean fromCache) {
                callback.onSuccess(response, fromCache);
            }
        });
    }

    private static ImageResponse decode(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        return new ImageResponse(bitmap, data);
    }
}
