package com.mitanix.dimelosdk.main;

import android.graphics.Bitmap;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import model.ThreadStore;
import payload.ImagePayload;

/**
 * The open conversation: its messages (kept sorted by time), drafts and unread count, and the calls
 * to the chat server that load, send and mark them read. A null thread argument means the open thread.
 */
public class ChatController {

    public interface SendCallback<T> {
        void onStart();

        void onEnd();

        void onSuccess(T result);

        void onError(Message message, ApiResult.Error error);
    }

    public interface MessageListener {
        void onStart();

        void onEnd();

        void onError(ApiResult.Error error);

        /**
         * @param list                       the page loaded, oldest first
         * @param subsequentMessageTimestamp the page's lower bound: it holds messages after this time
         * @param previousMessageTimestamp   the time of the page's oldest message
         * @param hasMore                    more messages lie between the lower bound and the page
         */
        void onSuccess(List<Message> list, long subsequentMessageTimestamp, long previousMessageTimestamp,
                       boolean hasMore, boolean threadStateIsClosed);
    }

    public interface ResultCallback<T> {
        void onStart();

        void onEnd();

        void onSuccess(T result);

        void onError(ApiResult.Error error);
    }

    /** A message on its way to the server, with what a resend needs. */
    private static class Outgoing {
        final SendCallback<Void> callback;
        final ImagePayload image;
        final byte[] imageBytes;

        Outgoing(SendCallback<Void> callback, ImagePayload image, byte[] imageBytes) {
            this.callback = callback;
            this.image = image;
            this.imageBytes = imageBytes;
        }
    }

    private static final Comparator<Message> BY_TIME = new Comparator<Message>() {
        @Override
        public int compare(Message a, Message b) {
            return Long.compare(a.createdAt, b.createdAt);
        }
    };

    private static final NetworkClient.Parser<JSONObject> JSON = new NetworkClient.Parser<JSONObject>() {
        @Override
        public JSONObject parse(byte[] body) throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    };

    private final NetworkClient client;
    private final MessageStore messageStore = new MessageStore();
    private final ChatStore chatStore = new ChatStore();
    private final ThreadStore threadStore = new ThreadStore();
    final ChatDataSource.Config config = new ChatDataSource.Config();
    private final Map<Message, Outgoing> outgoing = new HashMap<>();
    private String threadUuid;
    private boolean threadClosed;
    private boolean ready;

    ChatController(NetworkClient client) {
        this.client = client;
    }

    /** The messages of the open thread, oldest first: the list the chat screen shows. */
    public List<Message> getMessages() {
        return messageStore.messages;
    }

    public MessageStore getMessageStore() {
        return messageStore;
    }

    public ChatStore getChatStore() {
        return chatStore;
    }

    public ThreadStore getThreadStore() {
        return threadStore;
    }

    /** True once the server has answered for the open thread. */
    public boolean isReady() {
        return ready;
    }

    /** Opens a thread (null: the only one, or with threads on a new one); another thread empties the list. */
    public void setThreadUuid(String uuid) {
        if (uuid == null && ChatSdk.getInstance().isThreadsEnabled()) {
            // The server makes the thread when its first message arrives
            uuid = UUID.randomUUID().toString();
        }
        if (uuid == null ? threadUuid == null : uuid.equals(threadUuid)) {
            return;
        }
        threadUuid = uuid;
        ready = false;
        outgoing.clear();
        messageStore.clear();
    }

    /** Loads the newest messages: those after the newest one held, at most limit of them. */
    public void loadMessages(int limit, String thread, MessageListener listener) {
        fetch(limit, messageStore.newest(), 0, thread, listener);
    }

    /** Loads the newest messages between two times (seconds, both excluded). */
    public void loadMessagesBetween(int limit, long after, long before, String thread, MessageListener listener) {
        fetch(limit, after, before, thread, listener);
    }

    /** Loads the page before the oldest message held. */
    public void refreshMessages(int limit, String thread, MessageListener listener) {
        fetch(limit, 0, messageStore.oldest(), thread, listener);
    }

    private void fetch(int limit, final long after, final long before, String thread, final MessageListener listener) {
        final String opened = threadUuid;
        String query = "&limit=" + limit + "&after=" + after + (before > 0 ? "&before=" + before : "");
        client.send("GET", url("/messages", thread(thread), query), null, JSON, new NetworkClient.Callback<JSONObject>() {
            boolean dropped;

            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onFinish() {
                if (!dropped) {
                    listener.onEnd();
                }
            }

            @Override
            public void onFailure(NetworkClient.RequestError error) {
                dropped = error.code == NetworkClient.CANCELLED || !same(opened, threadUuid);
                if (!dropped) {
                    listener.onError(new ApiResult.Error(error));
                }
            }

            @Override
            public void onSuccess(JSONObject answer, boolean fromCache) {
                // An answer for a thread left since is of no use
                dropped = !same(opened, threadUuid);
                if (dropped) {
                    return;
                }
                List<Message> list = new ArrayList<>();
                JSONArray messages = answer.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    list.add(Message.fromJson(messages.optJSONObject(i)));
                }
                chatStore.unreadCount = answer.optInt("unread");
                config.emptyMessageText = Message.str(answer, "emptyMessageText");
                threadClosed = answer.optBoolean("closed");
                ready = true;
                messageStore.merge(list);
                threadStore.setWelcomeMessage(threadUuid, Message.str(answer, "welcome"));
                listener.onSuccess(list, after, list.isEmpty() ? before : list.get(0).createdAt,
                        answer.optBoolean("hasMore"), threadClosed);
            }
        });
    }

    /** Marks the thread's messages read on the server. */
    public void markAsRead(String thread) {
        markAsRead(thread, null);
    }

    public void markAsRead(String thread, final ResultCallback<Boolean> callback) {
        final String marked = thread(thread);
        messageStore.markingAsRead = true;
        client.send("POST", url("/read", marked, ""), new byte[0], JSON, new NetworkClient.Callback<JSONObject>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onEnd();
                }
            }

            @Override
            public void onFailure(NetworkClient.RequestError error) {
                messageStore.markingAsRead = false;
                if (callback != null) {
                    callback.onError(new ApiResult.Error(error));
                }
            }

            @Override
            public void onSuccess(JSONObject answer, boolean fromCache) {
                messageStore.markingAsRead = false;
                chatStore.unreadCount = answer.optInt("unread");
                if (same(marked, threadUuid)) {
                    for (Message m : messageStore.messages) {
                        m.read = true;
                    }
                }
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /** Shows the text at once as a pending message and sends it with its postback data and action. */
    public void sendText(String text, String data, String action, String thread, SendCallback<Void> callback) {
        Message message = new Message(thread(thread), threadClosed, text, null, data, action, "user");
        messageStore.addMessage(message);
        send(message, new Outgoing(callback, null, null));
    }

    /** Shows the image at once as a pending message and uploads it. */
    public void sendImage(ImagePayload image, String filePath, String thread, SendCallback<Void> callback) {
        String name = filePath == null ? "image.jpg" : new File(filePath).getName();
        byte[] bytes = image.data;
        String type = URLConnection.guessContentTypeFromName(name);
        if (bytes == null || type == null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            bytes = jpeg.toByteArray();
            type = "image/jpeg";
        }
        Message message = new Message(thread(thread), threadClosed, "", null, null, null, "user");
        message.attachments.add(new Attachment(null, name, null, type, bytes.length,
                new int[]{image.bitmap.getWidth(), image.bitmap.getHeight()}));
        messageStore.addMessage(message);
        send(message, new Outgoing(callback, image, bytes));
    }

    /** Sends a failed message again, the way it was first sent. */
    void resend(Message message) {
        messageStore.changed(message);
        send(message, outgoing.get(message));
    }

    /** The image of a message that the server doesn't have yet, or null. */
    ImagePayload pendingImage(Message message) {
        Outgoing o = outgoing.get(message);
        return o == null ? null : o.image;
    }

    private void send(final Message message, final Outgoing o) {
        outgoing.put(message, o);
        JSONObject body = new JSONObject();
        try {
            body.put("text", message.text);
            body.put("data", message.data);
            body.put("action", message.action);
            body.put("userInfo", ChatSdk.getInstance().getUserInfo());
            if (o.imageBytes != null) {
                Attachment a = message.attachments.getAll().get(0);
                body.put("image", new JSONObject().put("name", a.name).put("contentType", a.contentType)
                        .put("data", Base64.encodeToString(o.imageBytes, Base64.NO_WRAP)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        client.send("POST", url("/messages", message.threadUuid, ""), body.toString().getBytes(StandardCharsets.UTF_8),
                JSON, new NetworkClient.Callback<JSONObject>() {
                    @Override
                    public void onStart() {
                        o.callback.onStart();
                    }

                    @Override
                    public void onFinish() {
                        o.callback.onEnd();
                    }

                    @Override
                    public void onFailure(NetworkClient.RequestError error) {
                        message.failed = true;
                        message.retryCount++;
                        messageStore.changed(message);
                        o.callback.onError(message, new ApiResult.Error(error));
                    }

                    @Override
                    public void onSuccess(JSONObject answer, boolean fromCache) {
                        outgoing.remove(message);
                        messageStore.replace(message, Message.fromJson(answer));
                        o.callback.onSuccess(null);
                    }
                });
    }

    /** Loads the thread list. */
    public void loadThreads(final ResultCallback<List<Message.MessageItem>> callback) {
        client.send("GET", url("/threads", null, ""), null, JSON, new NetworkClient.Callback<JSONObject>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onFinish() {
                callback.onEnd();
            }

            @Override
            public void onFailure(NetworkClient.RequestError error) {
                callback.onError(new ApiResult.Error(error));
            }

            @Override
            public void onSuccess(JSONObject answer, boolean fromCache) {
                List<Message.MessageItem> items = new ArrayList<>();
                JSONArray threads = answer.optJSONArray("threads");
                for (int i = 0; threads != null && i < threads.length(); i++) {
                    items.add(Message.MessageItem.fromJson(threads.optJSONObject(i)));
                }
                callback.onSuccess(items);
            }
        });
    }

    /** Cancels the loads in flight; a send in flight ends with the server's answer. */
    public void cancelRequests() {
        client.cancelAll();
    }

    private String thread(String thread) {
        return thread != null ? thread : threadUuid;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String url(String path, String thread, String query) {
        ChatSdk sdk = ChatSdk.getInstance();
        return sdk.getServerUrl() + path + "?jwt=" + encode(sdk.getJwt())
                + (thread != null ? "&thread=" + encode(thread) : "") + query;
    }

    static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drafts of the message input, by thread, and the user's unread count. */
    public static class ChatStore {
        private final Map<String, String> drafts = new HashMap<>();
        int unreadCount;

        /** The draft of the only thread (threads off). */
        public String getDraft() {
            return drafts.get(null);
        }

        public String getDraft(String key) {
            return drafts.get(key);
        }

        public void saveDraft(String text) {
            drafts.put(null, text);
        }

        public void saveDraft(String text, String key) {
            drafts.put(key, text);
        }

        public void clearDraft() {
            drafts.remove(null);
        }

        public void clearDraft(String key) {
            drafts.remove(key);
        }

        /** The user's unread messages in all threads, as the server last counted them. */
        public int getUnreadCount() {
            return unreadCount;
        }
    }

    /** The open thread's messages; observers hear of every change of the list. */
    public class MessageStore {
        final List<Message> messages = new ArrayList<>();
        private final List<RecyclerView.AdapterDataObserver> observers = new ArrayList<>();
        private Message pendingSystemMessage;
        private int pendingSystemMessageIndex = -1;
        boolean markingAsRead;

        /** Adds a message at its place in time. */
        public void addMessage(Message message) {
            int i = messages.size();
            while (i > 0 && messages.get(i - 1).createdAt > message.createdAt) {
                i--;
            }
            messages.add(i, message);
            for (RecyclerView.AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onItemRangeInserted(i, 1);
            }
        }

        public void removeMessage(Message message) {
            int i = messages.indexOf(message);
            if (i < 0) {
                return;
            }
            messages.remove(i);
            for (RecyclerView.AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onItemRangeRemoved(i, 1);
            }
        }

        /** The placeholder system message (the welcome message) shown in an empty thread, or null. */
        public Message getPendingSystemMessage() {
            return pendingSystemMessage;
        }

        public int getPendingSystemMessageIndex() {
            return pendingSystemMessageIndex;
        }

        public void setPendingSystemMessage(Message message, int index) {
            pendingSystemMessage = message;
            pendingSystemMessageIndex = index;
        }

        /** The agent and system messages of the thread that the user hasn't read. */
        public List<Message> getUnreadMessages(String thread) {
            List<Message> unread = new ArrayList<>();
            if (!same(thread(thread), threadUuid)) {
                // Only the open thread's messages are held
                return unread;
            }
            for (Message m : messages) {
                if (m.id != null && !m.isFromUser() && !m.read) {
                    unread.add(m);
                }
            }
            return unread;
        }

        /** True while a mark-as-read call is on its way. */
        public boolean isMarkingAsRead() {
            return markingAsRead;
        }

        public void registerObserver(RecyclerView.AdapterDataObserver observer) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void unregisterObserver(RecyclerView.AdapterDataObserver observer) {
            observers.remove(observer);
        }

        /** Takes the server's messages in: new ones are added, changed ones replace theirs. */
        void merge(List<Message> incoming) {
            List<Message> added = new ArrayList<>();
            boolean changed = false;
            for (Message m : incoming) {
                int i = indexOfId(m.id);
                if (i < 0) {
                    messages.add(m);
                    added.add(m);
                } else if (!m.source.equals(messages.get(i).source)) {
                    messages.set(i, m);
                    changed = true;
                }
            }
            if (added.isEmpty() && !changed) {
                return;
            }
            Collections.sort(messages, BY_TIME);
            int first = added.isEmpty() ? -1 : messages.indexOf(added.get(0));
            boolean oneBlock = first >= 0 && messages.indexOf(added.get(added.size() - 1)) == first + added.size() - 1;
            for (RecyclerView.AdapterDataObserver o : new ArrayList<>(observers)) {
                if (!changed && oneBlock) {
                    o.onItemRangeInserted(first, added.size());
                } else {
                    o.onChanged();
                }
            }
        }

        /** Puts the server's copy of a sent message in its place. */
        void replace(Message sent, Message copy) {
            int i = messages.indexOf(sent);
            if (i < 0) {
                return;
            }
            if (indexOfId(copy.id) >= 0) {
                // A load brought the server's copy in already
                removeMessage(sent);
                return;
            }
            messages.set(i, copy);
            Collections.sort(messages, BY_TIME);
            boolean moved = messages.indexOf(copy) != i;
            for (RecyclerView.AdapterDataObserver o : new ArrayList<>(observers)) {
                if (moved) {
                    o.onChanged();
                } else {
                    o.onItemRangeChanged(i, 1);
                }
            }
        }

        /** Tells the observers that a message's state changed. */
        void changed(Message message) {
            int i = messages.indexOf(message);
            if (i < 0) {
                return;
            }
            for (RecyclerView.AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onItemRangeChanged(i, 1);
            }
        }

        void clear() {
            messages.clear();
            pendingSystemMessage = null;
            pendingSystemMessageIndex = -1;
            for (RecyclerView.AdapterDataObserver o : new ArrayList<>(observers)) {
                o.onChanged();
            }
        }

        /** The time of the newest message from the server, 0 when none. */
        long newest() {
            long t = 0;
            for (Message m : messages) {
                if (m.id != null) {
                    t = Math.max(t, m.createdAt);
                }
            }
            return t;
        }

        /** The time of the oldest message from the server, 0 when none. */
        long oldest() {
            for (Message m : messages) {
                if (m.id != null) {
                    return m.createdAt;
                }
            }
            return 0;
        }

        private int indexOfId(String id) {
            for (int i = 0; id != null && i < messages.size(); i++) {
                if (id.equals(messages.get(i).id)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
