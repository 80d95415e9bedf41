package com.mitanix.dimelosdk.main;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/** The chat library's entry point: its settings and the one ChatManager that the chat screens share. */
public class ChatSdk {

    /** Where static map images come from unless setMapsUrl says otherwise. */
    public static final String DEFAULT_MAPS_URL = "https://maps.googleapis.com";

    private static ChatSdk instance;

    /** What the host app hears of the chat. */
    public interface Callback {
        void onChatCreated(ChatSdk sdk);

        void onChatDestroyed(ChatSdk sdk);

        void onMessageSending();

        void onSendError(ApiResult.Error error);

        void onMessagesUpdated();

        /** The user asked to send a location: the host picks it. */
        void onLocationRequested(ChatFragment fragment);
    }

    /** A tap on a row of the thread list. */
    public interface MessageClickListener {
        void onItemClick(int position, boolean byUser);
    }

    /** The host app's own unread count, used instead of the server's. */
    public interface UnreadCountProvider {
        int getUnreadCount();
    }

    /** The controller and data source that outlive the chat screens. */
    public static class ChatManager {
        public final ChatController controller;
        public final ChatDataSource dataSource;

        ChatManager() {
            NetworkClient client = new NetworkClient();
            controller = new ChatController(client);
            dataSource = new ChatDataSource(controller, client);
        }
    }

    private final String serverUrl;
    private String jwt;
    private boolean threadsEnabled;
    private String googleMapsKey;
    private String mapsUrl = DEFAULT_MAPS_URL;
    private Callback callback;
    private JSONObject userInfo;
    private UnreadCountProvider unreadCountProvider;
    private boolean historyLoading;
    private boolean appActive;
    private Fragment shownChat;

    /** Created once, by from(Context). */
    public ChatManager chatManager;

    private ChatSdk(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** Starts the library against a chat server (its base url, e.g. http://127.0.0.1:8080). */
    public static ChatSdk initialize(Context context, String serverUrl) {
        instance = new ChatSdk(serverUrl);
        return instance;
    }

    /** The initialized instance, or null. */
    public static ChatSdk getInstance() {
        return instance;
    }

    public static void ensureInitialized() {
        if (instance == null) {
            throw new IllegalStateException("ChatSdk.initialize was not called");
        }
    }

    /** The instance, with its chatManager made on the first call. */
    public static ChatSdk from(Context context) {
        ensureInitialized();
        if (instance.chatManager == null) {
            instance.chatManager = new ChatManager();
        }
        return instance;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    /** The url with the session token when it is on the chat server, else as it is: the token goes to no other host. */
    public String withJwt(String url) {
        Uri target = Uri.parse(String.valueOf(url));
        Uri server = Uri.parse(serverUrl);
        boolean own = server.getScheme().equalsIgnoreCase(target.getScheme())
                && server.getEncodedAuthority().equalsIgnoreCase(target.getEncodedAuthority());
        return own ? url + "?jwt=" + ChatController.encode(jwt) : url;
    }

    public boolean isThreadsEnabled() {
        return threadsEnabled;
    }

    public void setThreadsEnabled(boolean threadsEnabled) {
        this.threadsEnabled = threadsEnabled;
    }

    public String getGoogleMapsKey() {
        return googleMapsKey;
    }

    public void setGoogleMapsKey(String googleMapsKey) {
        this.googleMapsKey = googleMapsKey;
    }

    /** Base url of the static maps service. */
    public String getMapsUrl() {
        return mapsUrl;
    }

    public void setMapsUrl(String mapsUrl) {
        this.mapsUrl = mapsUrl;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Facts about the user sent with each message. */
    public JSONObject getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    public UnreadCountProvider getUnreadCountProvider() {
        return unreadCountProvider;
    }

    public void setUnreadCountProvider(UnreadCountProvider unreadCountProvider) {
        this.unreadCountProvider = unreadCountProvider;
    }

    /** The app's string resource named key if it has one, else the library's resId. */
    public String getLocalizedString(Context context, String key, int resId) {
        return context.getString(getRemoteExplanation(context, key, resId));
    }

    /** The id of the app's string resource named key if it has one, else resId. */
    public int getRemoteExplanation(Context context, String key, int resId) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? id : resId;
    }

    public void onHistoryLoading() {
        historyLoading = true;
    }

    public void onHistoryLoaded() {
        historyLoading = false;
    }

    /** True between the start and the end of a history load. */
    public boolean isHistoryLoading() {
        return historyLoading;
    }

    public void onAppResumed(Context context) {
        appActive = true;
    }

    public void onAppPaused(Context context) {
        appActive = false;
    }

    /** True while a chat screen is resumed. */
    public boolean isAppActive() {
        return appActive;
    }

    public void onChatShown(Fragment chat, String why) {
        shownChat = chat;
    }

    public void onChatHidden(Fragment chat, String why) {
        if (shownChat == chat) {
            shownChat = null;
        }
    }

    /** True while a chat fragment is shown to the user. */
    public boolean isChatShown() {
        return shownChat != null;
    }
}
