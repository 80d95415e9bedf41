/*
 * Runs the chat screen: it lists the messages of one thread, or of the single conversation when
 * threads are off, and lets the user send text, images and choice replies. It also opens
 * attachments, links and web view pop-ups. Messages live in a controller kept by a retained
 * fragment, so they survive activity recreation. Loads go through historyCallback or
 * refreshCallback, and a MessagePoller repeats them. The message store reports changes to
 * adapterObserver, which hands each adapter update to postAdapterUpdate; that method also
 * schedules a debounced mark-as-read. onResume registers the observers and starts loading, and
 * onPause unregisters them, cancels requests and saves the draft. refreshMessageList keeps a
 * placeholder welcome message present only while the thread is empty.
 */
package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import animation.ViewAnimations;
import common.AttachmentAdapter;
import common.AttachmentPicker;
import common.CameraHelper;
import common.DividerDecoration;
import common.DownloadTask;
import common.DrawableUtils;
import common.MediaLoader;
import common.MessagePoller;
import common.TypefaceBinder;
import com.mitanix.dimelosdk.main.ViewUtils;
import config.AttachmentOptions;
import com.mitanix.dimelosdk.main.Attachment;
import com.mitanix.dimelosdk.main.Choice;
import com.mitanix.dimelosdk.main.Message;
import com.mitanix.dimelosdk.main.MessageGroup;
import model.ThreadStore;
import payload.ImagePayload;
import util.ImageUtils;
import util.Logger;
import util.RetainedFragment;
import util.StreamSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements StreamSender so that the DownloadTask built in startDownload can call back with this
 * fragment, either to share the downloaded file through sendStream or to report failure through
 * onDownloadFailed.
 */
public class ChatFragment extends BaseChatFragment implements StreamSender {

    // Progress dialog shown while a downloadable file is fetched
    private ProgressDialog progressDialog;
    // Thread fragment notified when the chat is closed
    private static ThreadFragment threadFragment;

    /**
     * Boxed so that null means setBackVisible was never called; in threads mode onViewCreated then
     * defaults it to true, and enableBackNavigation sets it to true once the back controls are
     * wired.
     */
    private Boolean backVisible;

    /**
     * Toolbar views are looked up in the activity's toolbar by onViewCreated, and only in threads
     * mode, so they may stay null; updateUnreadBadge and enableBackNavigation check for that.
     */
    private TextView unreadBadge;
    private View backView;
    private TextView titleView;
    private ImageView avatarView;
    /**
     * Thread key for loads, sends, mark-as-read and drafts; it is read from the arguments only in
     * threads mode and otherwise stays null.
     */
    private String threadUuid;
    /**
     * When set from the arguments and the only message is the placeholder system message,
     * closeChat and handleBackPressed refuse to leave; sendCallback.onStart clears it once a real
     * send begins.
     */
    private boolean backDisabled;
    /**
     * The badge first shows globalUnreadCount minus localUnreadCount; localUnreadCount is then
     * reset to 0.
     */
    private int globalUnreadCount;
    private int localUnreadCount;
    private RecyclerView messageList;
    private RecyclerView.Adapter messageAdapter;

    // WebView
    private WebViewDialogFragment webViewDialog;

    /**
     * Target, height keyword and address of the last opened link or card, set by openMessageAction
     * or openThread and saved in onSaveInstanceState so openWebView can resize the pop-up after
     * recreation.
     */
    private String targetType;
    private String webViewHeight;
    private String url;

    // Proper view height after resize
    private View rootView;
    /**
     * Chat height in pixels measured once per orientation in onResume; 0 means that orientation
     * has not been measured yet, and chatViewHeight holds the value for the current one.
     */
    private int chatViewHeight;
    private int chatViewHeightPortrait;
    private int chatViewHeightLandscape;

    /**
     * savedScrollState is captured in onPause and applied once by restoreScrollState;
     * restoringScroll makes the next adapterObserver.onChanged skip its jump to the last message.
     */
    private Parcelable savedScrollState;
    private boolean restoringScroll;
    private LinearLayoutManager layoutManager;

    /**
     * The floating button in the collapsed header; onViewCreated styles it, and
     * setupAttachmentOptions wires it as a second gallery button.
     */
    private FloatingActionButton sendButton;

    /**
     * Last applied enabled state of the send control, so updateSendButton runs the crossfade only
     * when the state flips.
     */
    private boolean sendActive = false;

    private View composeBar;

    private EditText messageInput;

    /**
     * Chat manager held by the retained fragment; its controller owns the message list that the
     * adapter shows, so it must be set by initRetainedFragment before any view or load code runs.
     */
    private ChatSdk.ChatManager retained;

    /**
     * Poller whose runnable reloads messages; sendCallback resets and completes it around each
     * send, and stopLoad halts it in onPause.
     */
    private MessagePoller loader;

    /**
     * threadClosed starts from the arguments and is then replaced by each history load; it hides
     * the compose bar and is stored on a new welcome message.
     */
    private Boolean threadClosed = false;
    /**
     * True when the chat sits inside the thread activity; it picks the title source, the thread
     * fragment lookup, the list top padding and whether the instance is retained.
     */
    private Boolean fromThreadActivity = false;
    /**
     * While true, drafts are stored under "create_new_thread" instead of the thread id; a
     * successful send sets it to false.
     */
    private Boolean isNewThread = false;
    private Boolean sendEnabled = false;

    // Set when the thread was started from the create-thread button
    private boolean createThreadPending;

    // Attachment
    // Selected attachments: file paths or content URIs
    private ArrayList<Object> pendingAttachments;
    // List of attachment thumbnails
    private RecyclerView attachmentList;
    // Loads media for the attachment list
    private MediaLoader mediaLoader;

    /**
     * Static, so one open attachment at a time across every instance; openAttachment sets it, and
     * only onResume or onDownloadFailed clear it.
     */
    private static Boolean attachmentOpening = false;

    // Delayed mark-as-read task
    Handler handler;
    /**
     * Main-thread handler and the pending mark-as-read task; postAdapterUpdate cancels and
     * replaces the task on each update, so it fires 500 ms after the last one.
     */
    Runnable delayedTask;

    // Interface for thread closed callback
    interface ThreadClosedListener {
        /**
         * Called after each successful history load in threads mode with the closed state reported
         * by the server.
         */
        void onThreadClosedChanged(boolean threadClosed);
    }
    ThreadClosedListener threadClosedListener;

    /**
     * Shared by every text and image send; on success or failure it reloads the newest page
     * through historyCallback, so the sent message comes back from the server.
     */
    private final ChatController.SendCallback<Void> sendCallback = new ChatController.SendCallback<Void>() {

        // A send that succeeds also ends the new-thread state, so later drafts and loads use the
        // real thread id.
        @Override
        public void onSuccess(Void voidResp) {
            if (getActivity() != null) {
                if (ChatSdk.getInstance().isThreadsEnabled()) {
                    isNewThread = false;
                    loadMessages(threadUuid);
                } else {
                    loadMessages(null);
                }
            }
            if (loader != null) {
                // Reset thread status on SendCallback
                loader.complete();
            }
        }

        // A cancelled request skips the reload, but the poller is still completed and the client
        // still gets onSendError.
        @Override
        public void onError(Message message, ApiResult.Error error) {
            // Refresh the thread after a failed send, except for a cancelled one
            if (error.code != NetworkClient.CANCELLED){
                if(ChatSdk.getInstance().isThreadsEnabled()) {
                    loadMessages(threadUuid);
                } else {
                    loadMessages(null);
                }
            }

            if (loader != null) {
                // Reset thread status on SendCallback
                loader.complete();
            }
            // Callback for client
            ChatSdk.Callback c = ChatSdk.getInstance().getCallback();
            if (c!=null) {
                c.onSendError(error);
            }
        }

        // Resets the poller so polling does not race the send, and clears backDisabled so the back
        // controls work once the thread has a real message.
        @Override
        public void onStart() {
            if (loader != null) {
                loader.reset();
            }
            backDisabled = false;
            enableBackNavigation();
        }

        @Override
        public void onEnd() {
        }

    };

    /**
     * Handles the newest-page and older-page loads: it updates the agent title, the unread badge
     * and the compose bar, and pages back while unread messages remain before marking the thread
     * read.
     */
    private final ChatController.MessageListener historyCallback = new ChatController.MessageListener() {

        // Even on failure the client hears that history loading ended, and the poller is
        // rescheduled so loading retries.
        @Override
        public void onError(ApiResult.Error error) {
            if (isUnavailable()) {
                return;
            }
            // Callback for client
            ChatSdk.getInstance().onHistoryLoaded();

            triggerLoad();
        }

        // Bails out when the fragment has no live activity or has lost the retained manager, since
        // every step below reads both.
        @Override
        public void onSuccess(List<Message> list, long subsequentMessageTimestamp,
                         long previousMessageTimestamp, boolean hasMore, boolean threadStateIsClosed) {
            if (isUnavailable()) {
                return;
            }

            // Adds or drops the placeholder welcome message to match the new list.
            refreshMessageList(false);

            if (ChatSdk.getInstance().isThreadsEnabled() && retained.controller.getMessages() != null &&
                    retained.controller.getMessages().size() > 0){

                // The loop does not stop at the first match, so the title takes the sender name of
                // the last agent message; for agents A then B it shows B.
                String agentName = "";
                for (Message message : retained.controller.getMessages()) {
                    if (message.senderType.equals("agent")) {
                        agentName = message.senderName;
                    }
                }
                if (fromThreadActivity && titleView != null && !agentName.isEmpty()) {
                    titleView.setText(agentName);
                }

                // Without a client provider the badge shows unread count outside this session.
                // Example: thread 10, session 3, list 5 gives 10 - 3 = 7. Thread 2, session 3,
                // list 5 takes the first branch and gives 2 - 5 = -3, and updateUnreadBadge hides
                // the badge for any value at or below zero.
                if (ChatSdk.getInstance().getUnreadCountProvider() == null) {
                    // No override with user unread messages count
                    int unreadThreadCount = retained.controller.getChatStore().getUnreadCount();
                    int unreadSessionCount = retained.controller.getMessageStore().getUnreadMessages(threadUuid).size();
                    if (list != null) {
                        if (unreadThreadCount < unreadSessionCount || list.size() == unreadSessionCount) {
                            if (list.size() > 0){
                                unreadThreadCount = unreadThreadCount - list.size();
                            }
                        } else {
                            unreadThreadCount = unreadThreadCount - unreadSessionCount;
                        }
                    }
                    updateUnreadBadge(unreadThreadCount);
                }


                // Disable composeBar on refresh
                if(retained.controller.getMessages().isEmpty() ||
                        !retained.controller.getMessages().get(retained.controller.getMessages().size() - 1).hasTemplate() ||
                        !retained.controller.getMessages().get(retained.controller.getMessages().size() - 1).template.card.disableInput) {
                    // The compose bar is left as it is when the last message carries a template
                    // card with disableInput; otherwise it shows or hides with the thread's closed
                    // state.
                    setComposeVisible(threadStateIsClosed);
                }

                threadClosed = threadStateIsClosed;

                // Callback for UserSessionActivity in case of list of messages was changed
                if (threadClosedListener!=null){
                    threadClosedListener.onThreadClosedChanged(threadClosed);
                }

            }

            // While unread messages remain and the server reports more, this asks for the next 20
            // messages between subsequentMessageTimestamp and the oldest item just received. The
            // reply comes back to this same listener, so paging repeats until a page has no more.
            if (retained.controller.getChatStore().getUnreadCount() > 0 && hasMore && list != null && !list.isEmpty()) {
                if (ChatSdk.getInstance().isThreadsEnabled()) {
                    loadOlderMessages(subsequentMessageTimestamp, list.get(0).createdAt, 20, threadUuid);
                } else {
                    loadOlderMessages(subsequentMessageTimestamp, list.get(0).createdAt, 20, null);
                }
            } else {
                // Marks the thread read only at the end of paging, when no mark request is
                // running, a parent fragment exists, unread count is above zero and the chat is in
                // front of the user.
                if (!retained.controller.getMessageStore().isMarkingAsRead() && getParentFragment() != null
                        && retained.controller.getChatStore().getUnreadCount() > 0 && isInteractive()) {
                    retained.controller.markAsRead(threadUuid, new ChatController.ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {

                        }

                        @Override
                        public void onError(ApiResult.Error error) {

                        }

                        @Override
                        public void onEnd() {

                        }

                        @Override
                        public void onStart() {

                        }
                    });
                }
                // The client's history-loaded event and the next poll happen only when paging is
                // done, not after each older page.
                ChatSdk.getInstance().onHistoryLoaded();
                triggerLoad();
            }

        }

        @Override
        public void onEnd() {
        }

        @Override
        public void onStart() {
            // Fires when a load begins.
            ChatSdk.getInstance().onHistoryLoading();
        }
    };

    /**
     * Used by the first load and by swipe or adapter-triggered refresh; unlike historyCallback it
     * only syncs the placeholder message and reschedules the poller.
     */
    private final ChatController.MessageListener refreshCallback = new ChatController.MessageListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onEnd() {
        }

        @Override
        public void onError(ApiResult.Error error) {
            if (isUnavailable()) {
                return;
            }
            triggerLoad();
        }

        @Override
        public void onSuccess(List<Message> list, long subsequentMessageTimestamp,
                         long previousMessageTimestamp, boolean hasMore, boolean threadStateIsClosed) {
            if (isUnavailable()) {
                return;
            }

            refreshMessageList(false);
            triggerLoad();
        }
    };

    /**
     * A thread store change, such as a new welcome text, forces refreshMessageList to rebuild the
     * placeholder even when the list looks consistent.
     */
    private final ThreadStore.Listener threadListener = new ThreadStore.Listener() {
        @Override
        public void onThreadUpdated(String threadUuid) {
            refreshMessageList(true);
        }
    };

    /**
     * Registered on the message store in onResume; it turns store change events into the matching
     * adapter notifications. Every adapter notification is posted through postAdapterUpdate, so it
     * runs on the main thread and outside a layout pass.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {

            // A full change rebinds everything and jumps to the last message unless a restored
            // scroll position is being kept.
            Runnable updateMessages = new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyDataSetChanged();
                    if(!restoringScroll && messageAdapter.getItemCount() > 0) {

                        int lastIndex = messageAdapter.getItemCount() - 1;
                        messageList.scrollToPosition(lastIndex);
                        // Indexes the controller's list with the adapter position, so both must
                        // hold the same messages in the same order.
                        Message lastMessage = retained.controller.getMessages().get(lastIndex);

                        // Messages with attachments or templates are tall, so the list scrolls a
                        // further half item height. If the row is not laid out yet, it scrolls a
                        // fixed 100 px after 50 ms instead.
                        if (lastMessage.hasAttachments() || lastMessage.hasTemplate()) {
                            View itemView = layoutManager.findViewByPosition(lastIndex);

                            if (itemView == null) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (messageList != null){
                                            messageList.scrollBy(0, 100);
                                        }
                                    }
                                }, 50);
                            } else {
                                messageList.scrollBy(0, itemView.getHeight() / 2);
                            }
                        }
                    }
                    // Cleared after one full change, so only the first refresh after a restore
                    // keeps the old position.
                    restoringScroll = false;
                }
            };

            postAdapterUpdate(updateMessages, true);

            refreshMessageList(false);

            // Once items exist, stack-from-end is turned on when the first visible row sits at or
            // above the top padding, which anchors the list to the bottom.
            if (messageAdapter.getItemCount() > 0) {
                // Hide loader when items inserted
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Get loader view
                        // Check if attached !isLayoutRequested() and loader item is visible
                        View view = layoutManager.getChildAt(0);
                        if (view != null && !layoutManager.getStackFromEnd() && view.getY() <= messageList.getPaddingTop()) {
                            layoutManager.setStackFromEnd(true);
                        }
                    }
                });
            }


        }

        @Override
        public void onItemRangeChanged(final int positionStart, final int itemCount) {

            // Captured before posting; the runnable scrolls only if the item count is still the
            // same when it runs.
            int lastIndex = messageAdapter.getItemCount() - 1;

            // A single changed item scrolls to the end and adds half its height; a range puts the
            // last item at an offset of its own height.
            Runnable insertAdapterItem = itemCount == 1 ? new Runnable() {
                @Override
                public void run() {

                    messageAdapter.notifyItemRangeChanged(positionStart, itemCount);
                    // Check if this is first (not couple) item && it's last item in the list
                    if (lastIndex == messageAdapter.getItemCount() - 1) {

                        messageList.scrollToPosition(lastIndex);
                        Message lastMessage = retained.controller.getMessages().get(lastIndex);

                        if (lastMessage.hasAttachments() || lastMessage.hasTemplate()) {
                            View itemView = layoutManager.findViewByPosition(lastIndex);
                            messageList.scrollBy(0, itemView == null ? 0 : itemView.getHeight() / 2);
                        }
                    }
                }
            } : new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyItemRangeChanged(positionStart, itemCount);
                    // Check if this is first (not couple) item && it's last item in the list
                    if (lastIndex == messageAdapter.getItemCount() - 1) {

                        View lastItem = layoutManager.findViewByPosition(lastIndex);
                        layoutManager.scrollToPositionWithOffset(lastIndex, lastItem == null ? 0 : lastItem.getHeight());
                    }

                }
            };

            postAdapterUpdate(insertAdapterItem, true);

            refreshMessageList(false);
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            if(ChatSdk.getInstance().isThreadsEnabled() || getArguments() == null) {
                animateScrollTo(positionStart, itemCount);
                refreshMessageList(false);
            }
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {

            Runnable move = new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyItemMoved(fromPosition, toPosition);
                    messageAdapter.notifyItemChanged(toPosition);
                }
            };

            postAdapterUpdate(move, false);

            refreshMessageList(false);
        }

        @Override
        public void onItemRangeRemoved(int startPosition, int itemCount) {
            notifyItemRangeChanged(startPosition, itemCount);

            refreshMessageList(false);
        }

    };

    /**
     * The panel under rc_wrapper counts as shown when its translationY is 0. A click with any
     * other offset closes the keyboard and builds and shows the options, and a click with it shown
     * hides it.
     */
    private final View.OnClickListener attachToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getView() != null) {
                View attach = getView().findViewById(R.id.rc_wrapper);
                if (attach.getTranslationY() != 0) {
                    hideKeyboard();
                    setupAttachmentOptions(getView());
                } else {
                    resetAttachIcon(attach);
                }
            }
        }
    };

    /**
     * One click can send both the typed text and the first selected image, each through its own
     * request.
     */
    private final View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Data to upload
            byte[] data = null;

            // Line breaks are removed and the rest trimmed, so "  \n " sends nothing; the check
            // runs on the raw input, while the sent text keeps its line breaks.
            if (!messageInput.getText().toString().replaceAll("\\r|\\n", "").trim().equals("")) {
                // Callback for client
                ChatSdk.Callback c = ChatSdk.getInstance().getCallback();
                if (c!=null) {
                    c.onMessageSending();
                }
                String text = null;
                try {
                    // getBytes uses the platform default charset, which is UTF-8 on Android, so
                    // decoding as UTF-8 gives back the same text.
                    text = new String(messageInput.getText().toString().getBytes(),
                            "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The field is emptied before sending, and the stored draft is cleared under the
                // same key onPause would use.
                messageInput.setText("");
                prepareThreadSend();
                retained.controller.sendText(text, null, null, threadUuid, sendCallback);
                if (ChatSdk.getInstance().isThreadsEnabled()) {
                    retained.controller.getChatStore().clearDraft(isNewThread ? "create_new_thread" : threadUuid);
                } else {
                    retained.controller.getChatStore().clearDraft();
                }
            }

            // Only the first pending item is sent; clearInput then drops the rest of the
            // selection.
            if (!pendingAttachments.isEmpty()) {

                // Get first chosen image and send it
                Object item = pendingAttachments.get(0);

                // Image to show in list
                Bitmap b = null;

                // Determine is it path or Uri
                boolean isPath = false;
                // The media loader gives file paths as String and other picks as Uri, and each
                // type has its own decode and read route.
                if (item instanceof String) {
                    isPath = true;
                }

                if (isPath) {
                    String path = (String) item;
                    b = ImageUtils.decodeBitmap(path);
                    data = ImageUtils.readBytes(path);

                } else {
                    // get a Bitmap from Uri
                    try {
                        // Any failure while reading the Uri leaves the bitmap null, which the
                        // check below turns into a logged no-op.
                        b = ImageUtils.decodeBitmap(getActivity(), (Uri) item);
                        data = ImageUtils.readBytes(getActivity(), (Uri) item);
                    } catch (Exception e) {

                    }
                }

                // when sending an image, clear the attachment selection
                clearInput();

                // clearInput has already run, so a failed image decode still empties the
                // selection.
                if (b == null) {
                    Logger.log("Cannot sendMessage: No image found for path or uri: " + item);
                    return;
                }

                hideAttachmentPanel();
                prepareThreadSend();
                // A Uri pick is named by ViewUtils.getFileName; a path is sent as is.
                String filePath = isPath ? (String) item : ViewUtils.getFileName(getActivity(),(Uri) item);
                ImagePayload ip = new ImagePayload(b, data);
                retained.controller.sendImage(ip, filePath, threadUuid, sendCallback);
            }
        }

    };

    /**
     * Returns early while permission is pending; onRequestPermissionsResult calls this listener
     * again with a null view once camera access is granted. Request code 4 routes the photo to the
     * camera branch of onActivityResult.
     */
    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (PermissionRequester.requestPermissionFromFragment(ChatFragment.this, PermissionRequester.Permission.CAMERA)) {
                Bundle args = new Bundle();
                args.putInt("param", 0);

                Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
                intent.putExtras(args);
                ChatFragment.this.startIntentForResult(intent, 4);
                restoreScrollState();
            }
        }

    };

    /**
     * Request code 2 routes the picked image to the gallery branch of onActivityResult; this
     * button is only shown when setupAttachmentOptions found gallery use allowed.
     */
    private final View.OnClickListener galleryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();

            Intent intent  = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
            args.putInt("param", 1);
            intent.putExtras(args);
            ChatFragment.this.startIntentForResult(intent, 2);
            restoreScrollState();
        }

    };

    /**
     * Location needs both the permission and a client callback, since the client app supplies the
     * location.
     */
    private final View.OnClickListener locationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(PermissionRequester.requestPermissionFromFragment(ChatFragment.this, PermissionRequester.Permission.LOCATION)
                    && ChatSdk.getInstance().getCallback() != null) {
                ChatSdk.getInstance().getCallback().onLocationRequested(ChatFragment.this);
                restoreScrollState();
            }
        }

    };

    /**
     * Pulls the newest 20 messages through refreshCallback, scoped to the thread only in threads
     * mode.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if(ChatSdk.getInstance().isThreadsEnabled()) {
                refreshMessages(20, threadUuid);
            } else {
                refreshMessages(20, null);
            }
        }
    };

    public ChatFragment() {
    }

    /**
     * The attach toggle is wired only when attachments are enabled for this context; otherwise the
     * button is removed from the layout.
     */
    private void bindAttachmentButton(final View rootView) {
        View attachButton = rootView.findViewById(R.id.rc_attach);
        // Hide the attach button when attachments aren't available
        if (AttachmentOptions.isAttachmentEnabled(rootView.getContext())) {
            attachButton.setOnClickListener(attachToggleListener);
        } else {
            attachButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the panel opens and again after the storage permission is granted. Gallery
     * buttons need both the gallery setting and the permission, and asking for it may show the
     * system prompt.
     */
    private void setupAttachmentOptions(View view) {

        boolean hasStoragePermission =
                AttachmentOptions.isGalleryEnabled();

        if (hasStoragePermission) {
            hasStoragePermission =
                    PermissionRequester.requestPermissionFromFragment(this, PermissionRequester.Permission.WRITE_EXTERNAL_STORAGE);
        }

        Boolean cameraEnabled = AttachmentOptions.isCameraEnabled(view.getContext());
        Boolean locationEnabled = AttachmentOptions.isLocationEnabled(view.getContext());

        // Attachment from gallery
        setOptionButton(view, R.id.rc_fab, hasStoragePermission, galleryClickListener);
        setOptionButton(view, R.id.rc_attachment_gallery, hasStoragePermission, galleryClickListener);
        // Picture from camera
        setOptionButton(view, R.id.rc_attachment_camera, cameraEnabled, cameraClickListener);
        // Location from maps
        setOptionButton(view, R.id.rc_attachment_location, locationEnabled, locationClickListener);

        // The panel is shown and the icon tinted only when the storage permission is not denied;
        // after a grant, onRequestPermissionsResult calls this method again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)
            tintAttachButton(view.findViewById(R.id.rc_wrapper));
        updateAttachmentBar(view, hasStoragePermission);

    }

    /**
     * Runs once per view: only in threads mode, outside the thread activity, and while backVisible
     * is false. It shows the action bar and makes back and title clicks close the chat.
     */
    private void enableBackNavigation() {
        if (ChatSdk.getInstance().isThreadsEnabled()
                && !fromThreadActivity
                && !backVisible) {

            backVisible = true;

            // Chat fragment opened from ChatActivity - show back button/title
            getActivity().findViewById(R.id.rc_action_bar).setVisibility(View.VISIBLE);
            if (backView != null) {
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeChat();
                    }
                });
            }
            if (titleView != null) {
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeChat();
                    }
                });
            }
        }
    }

    /**
     * Works out the pop-up height from the chat height, or from the usable screen when the chat
     * fills an activity, then scales it by the height keyword. An open dialog is resized;
     * otherwise a new one is shown.
     */
    private void openWebView(WebViewDialogFragment dialog, boolean reopen,
                             WebViewDialogFragment.CloseListener listener) {
        if (!targetType.equals("webview") && !targetType.equals("current"))
            return;
        // Example: with a chat height of 1600, "tall" gives 1200 and "compact" gives 800. Any
        // other keyword keeps the full height.
        int targetHeight = chatViewHeight;

        int displayHeight = ViewUtils.getDisplayHeight(getActivity());

        int statusBarHeight = ViewUtils.getStatusBarHeight(getActivity());

        // Can show navigation bar?
        int navigationBarHeight = ViewUtils.getNavigationBarHeight(getActivity(), true);

        // Deal with thread fragment
        // Need to check if Thread and Chat fragments belongs to:
        // activity with title (might contain action bar) or
        // Layout (ChatActivity) with action bar on top
        if ((ChatSdk.getInstance().isThreadsEnabled() && fromThreadActivity) ||
                (!ChatSdk.getInstance().isThreadsEnabled() && getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") != null)) {
            // Full-screen case: display 2000 minus status bar 60 minus navigation bar 120 gives
            // 1820, and "tall" then gives 1365.
            targetHeight = displayHeight - statusBarHeight - navigationBarHeight;
        }

        if (webViewHeight.equals("tall")) {
            targetHeight = (int) (targetHeight * 0.75);
        } else if (webViewHeight.equals("compact")) {
            targetHeight = (int) (targetHeight * 0.5);
        }

        // If have active pop-up - change height
        // Otherwise - show new pop-up
        if (dialog != null) {
            dialog.setDialogHeight(targetHeight);
        } else {
            webViewDialog = new WebViewDialogFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putInt("contentViewHeight", targetHeight);
            webViewDialog.setArguments(args);
            webViewDialog.showDialog(style,
                    getActivity().getSupportFragmentManager(), reopen, webViewHeight, url, listener);
        }
    }

    /**
     * A nested fragment starts the activity from its parent, so the result goes to the parent
     * fragment's onActivityResult.
     */
    private void startIntentForResult(Intent intent, int requestCode) {
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Does nothing after onDestroy has cleared the poller.
     */
    private void triggerLoad() {
        if (loader != null) {
            loader.schedule();
        }
    }

    /**
     * Reuses the headless fragment by tag; commitAllowingStateLoss avoids the exception a plain
     * commit throws after the state is saved. The manager is stored only once, so recreated
     * fragments share the same controller and messages.
     */
    private void initRetainedFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        RetainedFragment fragment = (RetainedFragment) fragmentManager.findFragmentByTag("mitanix_internal_retained_fragment");
        if (fragment == null) {
            fragment = new RetainedFragment();
            fragmentManager.beginTransaction()
                    .add(fragment, "mitanix_internal_retained_fragment")
                    .commitAllowingStateLoss();
        }
        if (fragment.getData() == null) {
            fragment.setData(ChatSdk.from(getActivity()).chatManager);
        }
        retained = ((ChatSdk.ChatManager) fragment.getData());
    }

    /**
     * Reveals the options panel and tints the attach icon as active; it does nothing once the view
     * is gone.
     */
    void tintAttachButton(View view) {
        if (getView() == null) return;

        ViewAnimations.show(view);

        ImageView icon = getView().findViewById(R.id.rc_attach);
        tintBottomSheetIcon(icon, style.attachIcon);
    }

    private void stopLoad() {
        loader.stop();
    }

    /**
     * With the gallery on, the panel holds a horizontal thumbnail list at the attachment bar
     * height; otherwise it shrinks to the divider's height.
     */
    private void updateAttachmentBar(View view, boolean galleryEnabled) {
        View wrapper = view.findViewById(R.id.rc_wrapper);
        ViewGroup.LayoutParams params = wrapper.getLayoutParams();
        int height;
        if (galleryEnabled) {
            initMediaLoader();
            attachmentList.setNestedScrollingEnabled(true);
            attachmentList.setHasFixedSize(true);
            disableItemAnimations();
            // Horizontal list of thumbnails
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            attachmentList.setLayoutManager(manager);
            height = getContext().getResources().getDimensionPixelSize(R.dimen.rc_attachment_bar_height);
        } else {
            height = view.findViewById(R.id.rc_horizontal_divider).getLayoutParams().height;
        }
        params.height = height;
        wrapper.setLayoutParams(params);
    }

    /**
     * Empties the selection in both the pending list and the media loader, then refreshes the send
     * control.
     */
    void clearInput() {
        pendingAttachments.clear();
        mediaLoader.clearSelection();
        updateSendButton();
    }

    /**
     * A closed thread also loses the keyboard and options panel, so neither stays over the hidden
     * bar.
     */
    void setComposeVisible(boolean closed) {
        if (closed) {
            hideKeyboard();
            hideAttachmentPanel();
        }

        composeBar.setVisibility(closed ? View.GONE : View.VISIBLE);
    }

    /**
     * Only resizes an existing pop-up; reopen is false and no dialog is created when none is
     * showing.
     */
    private void reopenWebView() {
        WebViewDialogFragment dialog = (WebViewDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
        if (rootView != null && targetType != null && dialog != null) {
            openWebView(dialog, false, null);
        }
    }

    /**
     * Hides the panel and paints the attach icon in its normal color.
     */
    void resetAttachIcon(View view) {
        if (getView() == null) return;

        ViewAnimations.hide(view);
        ImageView icon = getView().findViewById(R.id.rc_attach);
        icon.setImageDrawable(DrawableUtils.getTintedDrawable(getActivity(),
                style.attachIcon,
                getIconColors().attachIconColor));
    }

    /**
     * Boxed permission flag: true wires the listener and shows the button, false hides it.
     */
    private void setOptionButton(View view, int buttonId, Boolean permission,
                                  View.OnClickListener listener) {

        View button = view.findViewById(buttonId);

        if (permission) {
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    void resendDraft(Choice choice) {
        sendDraft(choice);
    }

    /**
     * The first call creates the loader and keeps pendingAttachments in step with its selection.
     * Duplicate selections are ignored, and a silent deselect skips the send control refresh.
     * Later calls only reload the media.
     */
    void initMediaLoader() {
        if (mediaLoader == null) {
            mediaLoader = new MediaLoader(this, new MediaLoader.Listener() {

                @Override
                public void onAdapterReady(AttachmentAdapter adapter) {
                    if (getView() == null) {
                        return;
                    }

                    if (attachmentList.getAdapter() == null) {
                        attachmentList.setAdapter(adapter);
                    } else {
                        attachmentList.getAdapter().notifyDataSetChanged();
                    }
                }
            });

            // set up a listener (callback)
            mediaLoader.setSelectionListener(new AttachmentPicker.SelectionListener() {
                @Override
                public void onItemDeselected(Object item, boolean silent) {
                    pendingAttachments.remove(item);
                    if(!silent)
                        updateSendButton();
                }

                @Override
                public void onItemSelected(Object item) {
                    if(pendingAttachments.contains(item))
                        return;
                    pendingAttachments.add(item);
                    updateSendButton();
                }
            });
        } else {
            mediaLoader.reload();
        }
    }

    /**
     * Posted to the UI thread because load callbacks call it. Example: 0 or -3 hides the badge, 42
     * shows "42", and 150 shows "99+".
     */
    void updateUnreadBadge(final int unreadCount) {
        if (unreadBadge == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (unreadCount <= 0) {
                    unreadBadge.setVisibility(View.GONE);
                } else {
                    unreadBadge.setVisibility(View.VISIBLE);
                    ViewUtils.adjustBadgeSize(unreadBadge, unreadCount);
                    unreadBadge.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
                }
            }
        });
    }

    /**
     * In the blocked state this only hands over to handleBackPressed, which refuses to leave.
     * Otherwise the activity chat fragment is removed by tag, or the back stack popped, and the
     * thread fragment is told the chat closed.
     */
    private void closeChat() {

        if (backDisabled &&
                retained.controller.getMessages().size() == 1
                && hasSystemMessage()) {

            handleBackPressed();
            return;
        }
        // Close chat activity (actually go back to previous one)
        if (getActivity() != null) {
            hideKeyboard();
        } else {
            return;
        }
        ChatFragment chatFragment =
                (ChatFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        if (chatFragment != null) {
            // Remove activity with chat fragment from stack, go back to, e.g., thread fragment
            getActivity().getSupportFragmentManager().beginTransaction().remove(chatFragment).commit();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        closeThreadFragment();
    }

    /**
     * True when the retained manager is gone after onDestroy or the activity is missing or
     * finishing.
     */
    private boolean isUnavailable(){
        return retained == null || getActivity() == null || getActivity().isFinishing();
    }

    /**
     * A thread whose only message is the placeholder counts as empty.
     */
    private boolean isThreadEmpty() {
        return retained.controller.getMessages().isEmpty()
                || (retained.controller.getMessages().size() == 1 && hasSystemMessage());
    }

    /**
     * Keeps the rule that the placeholder exists only while the thread is empty. Empty with a
     * placeholder, or non-empty without one, returns at once unless forced. Otherwise the old
     * placeholder is removed and, if the thread is empty and a welcome text exists, a new one is
     * appended; the stored placeholder and index are then updated.
     */
    private void refreshMessageList(boolean forceRefresh) {

        boolean messageListEmpty = isThreadEmpty();

        if(messageListEmpty == hasSystemMessage() && !forceRefresh) {
            return;
        }

        if(!retained.controller.isReady()) {
            return;
        }

        Message pendingSystemMessage = retained.controller.getMessageStore().getPendingSystemMessage();
        int pendingSystemMessageIndex = retained.controller.getMessageStore().getPendingSystemMessageIndex();

        if(pendingSystemMessage != null) {
            retained.controller.getMessageStore().removeMessage(pendingSystemMessage);
            pendingSystemMessage = null;
            refreshAdapter();
            // The helper posts a removal notice for a count of 0 at the old index.
            notifyItemRangeChanged(pendingSystemMessageIndex, 0);
        }

        if (messageListEmpty && retained.controller.getThreadStore().getWelcomeMessage() != null) {
            pendingSystemMessage = new Message(threadUuid, threadClosed, retained.controller.getThreadStore().getWelcomeMessage(),
                    null, null, null, "system");

            retained.controller.getMessageStore().addMessage(pendingSystemMessage);

            // The new placeholder is the last message, so its index is the list size minus one.
            pendingSystemMessageIndex = retained.controller.getMessages().size() - 1;

            refreshAdapter();
            animateScrollTo(pendingSystemMessageIndex, 0);
        }

        retained.controller.getMessageStore().setPendingSystemMessage(pendingSystemMessage, pendingSystemMessageIndex);

    }

    /**
     * The control is active when an image is selected or the field holds any character. Whitespace
     * counts, so "  " turns it on even though a click sends nothing.
     */
    void updateSendButton() {

        if (getView() == null) return;
        int length = messageInput.getText().length();

        final View container = getView().findViewById(R.id.rc_send_bar);
        final ImageView sendIcon = getView().findViewById(R.id.rc_send_button);

        int images = pendingAttachments.size();

        if (images > 0) {
            if (!sendActive) {
                ViewAnimations.crossfade(container, new Runnable() {
                    @Override
                    public void run() {
                        ChatFragment.this.tintSendIcon(sendIcon, R.drawable.dsdk_icon_send_button);
                    }
                });
                sendActive = true;
            }
        } else if (images == 0) {
            if (length <= 0) {
                if (sendActive) {
                    ViewAnimations.crossfade(container, new Runnable() {
                        @Override
                        public void run() {
                            sendIcon.setImageDrawable(DrawableUtils.getTintedDrawable(sendIcon.getContext(),
                                    R.drawable.dsdk_icon_send_button,
                                    getIconColors().sendDisabledColor));
                        }
                    });
                    sendActive = false;
                }
            } else {
                if (!sendActive) {
                    ViewAnimations.crossfade(container, new Runnable() {
                        @Override
                        public void run() {
                            ChatFragment.this.tintSendIcon(sendIcon, R.drawable.dsdk_icon_send_button);
                        }
                    });
                    sendActive = true;
                }
            }
        }

        // Disable / enable send button
        container.setEnabled(sendActive);

    }

    /**
     * Needs both the view and the input field; the input field is gone after onDestroy.
     */
    private void hideKeyboard() {
        if (getView() != null) {
            if (messageInput != null) {
                InputMethodManager imm =
                        (InputMethodManager) messageInput.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            }
        }
    }

    private boolean hasSystemMessage() {
        return retained.controller.getMessageStore().getPendingSystemMessage() != null;
    }

    /**
     * Runs when the style is invalidated; the list background is set before the view check because
     * messageList is found directly.
     */
    void applyTheme() {
        // Background
        if (style.backgroundColor != ChatStyle.UNSET) {
            messageList.setBackgroundColor(style.backgroundColor);
        }

        View v = getView();
        if (v == null) return;

        // Bottom compose bar
        composeBar.setBackgroundColor(style.composeBarColor);

        // Send button
        ImageView sendIcon = v.findViewById(R.id.rc_send_button);
        sendIcon.setContentDescription(ChatSdk.getInstance().getLocalizedString(getActivity(),
                "send_message_image",
                R.string.rc_default_send_button_accessibility_label));
        sendIcon.setImageDrawable(DrawableUtils.getTintedDrawable(sendIcon.getContext(),
                R.drawable.dsdk_icon_send_button,
                getIconColors().sendDisabledColor));

        // Text input
        EditText input = v.findViewById(R.id.rc_input_field);
        // Assumes the input's background is a GradientDrawable so its fill color can follow the
        // compose bar color.
        GradientDrawable inputBackground = (GradientDrawable) input.getBackground();
        inputBackground.setColor(style.composeBarColor);
        input.setBackground(inputBackground);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.inputTextSize);

        // Input divider
        View divider = v.findViewById(R.id.rc_horizontal_divider);
        divider.setBackgroundColor(style.composeBarColor);

        // Menu button
        ImageView menuIcon = getView().findViewById(R.id.rc_attach);
        menuIcon.setContentDescription(ChatSdk.getInstance().getLocalizedString(getActivity(),
                "select_attachment_img",
                R.string.rc_default_attachment_button_accessibility_label));

        // Menu options buttons
        ImageView photoButton = getView().findViewById(R.id.rc_attachment_gallery);
        ImageView cameraButton = getView().findViewById(R.id.rc_attachment_camera);
        ImageView locationButton = getView().findViewById(R.id.rc_attachment_location);

        photoButton.setContentDescription(ChatSdk.getInstance().getLocalizedString(getActivity(),
                "select_from_album_img",
                R.string.rc_default_album_button_accessibility_label));

        cameraButton.setContentDescription(ChatSdk.getInstance().getLocalizedString(getActivity(),
                "select_from_camera_img",
                R.string.rc_default_camera_button_accessibility_label));

        locationButton.setContentDescription(ChatSdk.getInstance().getLocalizedString(getActivity(),
                "select_from_map_img",
                R.string.rc_default_location_button_accessibility_label));

        tintBottomSheetIcon(photoButton, R.drawable.dsdk_ic_gallery);
        menuIcon.setImageDrawable(DrawableUtils.getTintedDrawable(getActivity(),
                style.attachIcon,
                style.attachIconColor));
        cameraButton.setImageDrawable(DrawableUtils.getTintedDrawable(v.getContext(),
                R.drawable.dsdk_ic_camera,
                style.attachIconColor));
        locationButton.setImageDrawable(DrawableUtils.getTintedDrawable(v.getContext(),
                R.drawable.dsdk_ic_location,
                style.attachIconColor));

    }

    /**
     * A style color wins; otherwise a color resource named
     * "mitanix_bottom_sheet_icons_enabled_color" in the app's package is used; if the app defines
     * none, the icon stays untinted.
     */
    private void tintBottomSheetIcon(ImageView icon, int resource) {
        Drawable drawable = null;
        if (getIconColors().bottomSheetIconColor == ChatStyle.UNSET) {
            int id = getResources().getIdentifier("mitanix_bottom_sheet_icons_enabled_color", "color", getContext().getPackageName());
            if (id != 0) {
                drawable = DrawableUtils.getTintedDrawableFromResource(icon.getContext(),
                        resource,
                        id);
            } else {
                drawable = DrawableUtils.getDrawable(icon.getContext(),
                        resource);
            }
        } else {
            drawable = DrawableUtils.getTintedDrawable(icon.getContext(),
                    resource,
                    getIconColors().bottomSheetIconColor);
        }
        icon.setImageDrawable(drawable);
    }

    /**
     * Same order as tintBottomSheetIcon, with the style's send color and the
     * "mitanix_send_button_enabled_color" resource.
     */
    private void tintSendIcon(ImageView icon, int resource) {
        Drawable drawable = null;
        if (getIconColors().sendEnabledColor == ChatStyle.UNSET) {
            int id = getResources().getIdentifier("mitanix_send_button_enabled_color", "color", getContext().getPackageName());
            if (id != 0) {
                drawable = DrawableUtils.getTintedDrawableFromResource(icon.getContext(),
                        resource,
                        id);
            } else {
                drawable = DrawableUtils.getDrawable(icon.getContext(),
                        resource);
            }
        } else {
            drawable = DrawableUtils.getTintedDrawable(icon.getContext(),
                    resource,
                    getIconColors().sendEnabledColor);
        }
        icon.setImageDrawable(drawable);
    }

    /**
     * Always asks for the newest 20 and reports to historyCallback, so badge updates, paging and
     * read marking follow.
     */
    private void loadMessages(String threadUuid) {
        retained.controller.loadMessages(
                20,
                threadUuid,
                historyCallback);
    }

    /**
     * Reports to historyCallback, so the paging in its onSuccess continues from here.
     */
    void loadOlderMessages(long subsequentMessageTimestamp, long previousMessageTimestamp,
                                    int limit, String threadUuid) {
        retained.controller.loadMessagesBetween(
                limit,
                subsequentMessageTimestamp,
                previousMessageTimestamp,
                threadUuid,
                historyCallback);
    }

    /**
     * Uses refreshCallback, so only the placeholder is synced and the poller rescheduled.
     */
    void loadInitialMessages(int limit, String threadUuid) {
        retained.controller.loadMessages(limit, threadUuid, refreshCallback);
    }

    void refreshMessages(final int limit, final String threadUuid) {
        retained.controller.refreshMessages(limit, threadUuid, refreshCallback);
    }

    /**
     * One-shot: the saved state is dropped after use, so later calls do nothing.
     */
    private void restoreScrollState() {
        // Restore scroll position when resumed
        if (savedScrollState != null) {
            layoutManager.onRestoreInstanceState(savedScrollState);
            savedScrollState = null;
        }
    }

    /**
     * The static flag blocks a second open until onResume or onDownloadFailed clears it. Images
     * open in AttachmentActivity; other files open in another app unless they need the token or no
     * app can open them, in which case they are downloaded.
     */
    void openAttachment(View view, Attachment file) {

        if (attachmentOpening) {
            return;
        } else {
            attachmentOpening = true;
        }

        if (getActivity() != null) {
            if (!file.isImage()) {

                // If withJwt returns a different URL, the file needs the token and is downloaded
                // here; an unchanged URL goes to another app.
                String fileOpenUrl = file.url;

                // Authenticate the request with the session token, on the chat server only
                fileOpenUrl = ChatSdk.getInstance().withJwt(fileOpenUrl);

                // The token goes to no other app: a file that needs it is downloaded here and shared
                if (!fileOpenUrl.equals(file.url)) {
                    startDownload(fileOpenUrl, file.name);
                    return;
                }

                // The system viewer is asked with the file's content type; if starting it throws,
                // the file is downloaded instead.
                Uri uri = Uri.parse(file.url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, file.contentType);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    startDownload(fileOpenUrl, file.name);
                }
            } else {
                Intent imageActivity = new Intent(getActivity(), AttachmentActivity.class);
                Bundle args = new Bundle();
                // The typeface travels as a binder, since a Bundle cannot hold a Typeface as a
                // plain value.
                args.putBinder("navigationBarTitleFont", new TypefaceBinder(style.navigationBarTitleFont));
                args.putString("dataURL", file.url);
                args.putString("fileName", file.name);
                args.putInt("navigationBarTitleColor", style.navigationBarTitleColor);
                args.putInt("navigationBarItemTintColor", style.navigationBarItemTintColor);
                imageActivity.putExtras(args);
                startActivity(imageActivity);
            }
        }
    }

    /**
     * The dialog is built once and reused, cannot be cancelled, and is not shown while the
     * activity finishes. The task gets the URL and name as a two-element array.
     */
    private void startDownload(String fileUrl, String fileName) {
        // Create array with file name and url - start download

        String arr[] = {fileUrl, fileName};
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage
                    (ChatSdk.getInstance().getLocalizedString(getActivity(),"loading",R.string.rc_progress_message_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        if (!getActivity().isFinishing()) {
            progressDialog.show();
        }

        DownloadTask dt = new DownloadTask(getActivity(), this);
        dt.execute(arr);
    }

    /**
     * Stores the target fields first so openUrl and openWebView can read them; any type other than
     * "url" is sent as a reply.
     */
    void openMessageAction(Choice choice, WebViewDialogFragment.CloseListener closeListener) {

        targetType = choice.target;
        webViewHeight = choice.webViewHeight;
        url = choice.url;

        if (choice.type.equals("url")) {
            openUrl(closeListener);
        } else {
            sendDraft(choice);
        }

    }

    /**
     * Blank or break-only text is dropped before the client hears onMessageSending.
     */
    private void sendText(String text, String data, String action) {

        if (text.replaceAll("\\r|\\n", "").trim().equals("")) {
            return;
        }

        // Callback for client
        ChatSdk.Callback c = ChatSdk.getInstance().getCallback();
        if (c != null) {
            c.onMessageSending();
        }
        String encodedText = null;
        try {
            encodedText = new String(text.getBytes(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        prepareThreadSend();
        retained.controller.sendText(encodedText, data, action, threadUuid, sendCallback);
    }

    private void sendDraft(Choice choice) {
        sendText(choice.text, choice.payload, choice.action);
    }

    /**
     * In threads mode, drops the placeholder of a new empty thread before sending. The user info
     * then marks whether this send came from the create-thread button.
     */
    protected void prepareThreadSend() {
        if (!ChatSdk.getInstance().isThreadsEnabled()) {
            return;
        }

        // Drop the placeholder system message of a new thread
        removePendingSystemMessage(isNewThread);

        // The mark is added once, and the flag is cleared, so only the first send from the button
        // carries it; the next send removes it again.
        if (createThreadPending) {
            // Thread started from the create-thread button: remember it in the user info
            try {
                if (ChatSdk.getInstance().getUserInfo() != null) {
                    ChatSdk.getInstance().getUserInfo().put("identity_initiated_thread", true);
                } else {
                    JSONObject userinfo = new JSONObject();
                    userinfo.put("identity_initiated_thread", true);
                    ChatSdk.getInstance().setUserInfo(userinfo);
                }
                createThreadPending = false;
            } catch (JSONException e) {
                // Suppress warning
            }
        } else {
            if (ChatSdk.getInstance().getUserInfo() != null &&
                    ChatSdk.getInstance().getUserInfo().has("identity_initiated_thread") &&
                    ChatSdk.getInstance().getUserInfo().optBoolean("identity_initiated_thread")) {
                ChatSdk.getInstance().getUserInfo().remove("identity_initiated_thread");
            }
        }

    }

    /**
     * Turns off the change animation so selection updates rebind thumbnails without a crossfade.
     */
    void disableItemAnimations() {
        SimpleItemAnimator anim = (SimpleItemAnimator) attachmentList.getItemAnimator();
        if (anim != null) {
            anim.setSupportsChangeAnimations(false);
        }
    }

    /**
     * A card group opens like a URL choice, with its own target, height and address.
     */
    void openThread(MessageGroup cardGroup, WebViewDialogFragment.CloseListener closeListener) {
        targetType = cardGroup.target;
        webViewHeight = cardGroup.webViewHeight;
        url = cardGroup.url;

        openUrl(closeListener);
    }

    /**
     * Targets other than "webview" and "current" go to the system as a view intent; if nothing
     * handles it, a log line asks for a deep link setup.
     */
    private void openUrl(WebViewDialogFragment.CloseListener closeListener) {
        if (!targetType.equals("webview") && !targetType.equals("current")) {
            // Other targets are handled by the app (deep link)
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Logger.log("Please configure your deeplink (AndroidManifest)");
            }
        } else {
            hideKeyboard();
            openWebView(null, true, closeListener);
        }
    }

    /**
     * Returns true only when the panel was shown and has been hidden, which lets handleBackPressed
     * consume the back press.
     */
    private boolean hideAttachmentPanel(){
        if (getView() == null) return false;
        View attach = getView().findViewById(R.id.rc_wrapper);
        if (attach.getTranslationY() == 0) {
            resetAttachIcon(attach);
            return true;
        }
        return false;
    }

    /**
     * Both panel checks return false without a view, so they are not opposites then.
     */
    private boolean isAttachmentPanelShown() {
        View view = getView();
        if(view == null)
            return false;

        return getView().findViewById(R.id.rc_wrapper).getTranslationY() == 0;
    }

    boolean isAttachmentPanelHidden() {
        View view = getView();
        if(view == null)
            return false;

        return getView().findViewById(R.id.rc_wrapper).getTranslationY() != 0;
    }

    /**
     * Removes the placeholder from the store and from the controller's list, but only for an empty
     * thread and when the caller passes true.
     */
    private void removePendingSystemMessage(boolean newThread) {
        if (isThreadEmpty() && newThread) {

            Message pendingSystemMessage = retained.controller.getMessageStore().getPendingSystemMessage();

            if(pendingSystemMessage != null && retained.controller.getMessages().contains(pendingSystemMessage)) {
                retained.controller.getMessageStore().removeMessage(pendingSystemMessage);
                retained.controller.getMessages().remove(pendingSystemMessage);
            }
        }
    }

    /**
     * The position is clamped to the last item; example: 10 items, position 8 and offset 3 gives
     * 9. An offset of 1 takes the single-item path, and any other offset, 0 included, posts a
     * range insert.
     */
    private void animateScrollTo(final int position, final int offset) {
        int scrollPosition;
        Runnable scroll;
        if(position + offset > messageAdapter.getItemCount() - 1) {
            scrollPosition = messageAdapter.getItemCount() - 1;
        } else {
            scrollPosition = position + offset;
        }

        if (offset == 1) {
            final int lastIndex = scrollPosition;
            scroll = new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyItemInserted(position);

                    // While the chat is not in front of the user it jumps to the end; otherwise it
                    // follows only when the clamped index is still the last one.
                    if(!isInteractive()) {
                        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
                    } else {
                        if (lastIndex == messageAdapter.getItemCount() - 1) {
                            messageList.scrollToPosition(lastIndex);
                            Message lastMessage = retained.controller.getMessages().get(lastIndex);

                            if (lastMessage.hasAttachments() || lastMessage.hasTemplate()) {

                                View itemView = layoutManager.findViewByPosition(lastIndex);
                                messageList.scrollBy(0, itemView == null ? 0 : itemView.getHeight() / 2);
                            }
                        }
                    }
                }
            };
        } else {
            final int lastIndex = scrollPosition;
            scroll = new Runnable() {
                @Override
                public void run() {
                    messageAdapter.notifyItemRangeInserted(position, offset);
                    // Check if this is first (not couple) item && it's last item in the list
                    if (lastIndex == messageAdapter.getItemCount() - 1) {

                        View lastItem = layoutManager.findViewByPosition(lastIndex);
                        layoutManager.scrollToPositionWithOffset(lastIndex, lastItem == null ? 0 : lastItem.getHeight());
                    }
                }
            };
        }

        postAdapterUpdate(scroll, true);
    }

    /**
     * Requires both the user-visible hint and being added, and the parent fragment must meet both
     * too when there is one.
     */
    boolean isInteractive() {

        Fragment parent = getParentFragment();

        boolean isActivityVisibleForUser = getUserVisibleHint();
        boolean isActivityAdded = isAdded();

        if(parent != null) {
            isActivityVisibleForUser = getUserVisibleHint() && getParentFragment().getUserVisibleHint();
            isActivityAdded = isAdded() && getParentFragment().isAdded();
        }

        return isActivityVisibleForUser && isActivityAdded;
    }

    /**
     * Posts a removal notice without the client's update event.
     */
    private void notifyItemRangeChanged(int itemPosition, int itemCount) {
        postAdapterUpdate(new Runnable() {
            @Override
            public void run() {
                messageAdapter.notifyItemRangeRemoved(itemPosition, itemCount);
            }
        }, false);
    }

    /**
     * Full rebind posted to the UI thread, with no client event and no mark-as-read.
     */
    private void refreshAdapter() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Single route for adapter notifications. The task does nothing once the fragment is
     * unavailable, tells the client when notify is true, runs the update, then restarts a 500 ms
     * mark-as-read timer. Three updates 200 ms apart give one mark-as-read 500 ms after the third.
     */
    private void postAdapterUpdate(final Runnable update, final boolean notify) {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                // Runs again at execution time, since the fragment may have lost its activity
                // since the update was posted.
                if (isUnavailable()) {
                    // Skip when the fragment has no activity
                    return;
                }

                ChatSdk.Callback c = ChatSdk.getInstance().getCallback();
                if (notify && c!=null) {
                    c.onMessagesUpdated();
                }

                update.run();

                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }

                // Cancel previous task before re-init
                if(delayedTask !=null) {
                    handler.removeCallbacks(delayedTask);
                }

                // The delayed task marks read only while the view exists, the chat is in front of
                // the user and unread count is above zero.
                delayedTask = new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) {
                            return;
                        }

                        if(isInteractive() &&
                                retained.controller.getChatStore().getUnreadCount() > 0) {
                            retained.controller.markAsRead(threadUuid);
                        }

                        delayedTask = null;

                    }
                };

                handler.postDelayed(delayedTask, 500);
            }
        };

        // RecyclerView throws if notified while computing a layout, so in that case the task is
        // deferred to the next main loop turn.
        if(messageList.isComputingLayout()) {
            new Handler(Looper.getMainLooper()).post(task);
        } else {
            getActivity().runOnUiThread(task);
        }
    }

    /**
     * Inside the thread activity the thread fragment is found by tag; otherwise the static one set
     * by setThreadFragment is used. Either is told only when it is still added.
     */
    private void closeThreadFragment() {
        if (fromThreadActivity) {
            ThreadFragment threadFragment =
                    (ThreadFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");
            if (threadFragment != null && threadFragment.isAdded()) {
               threadFragment.notifyThreadClosed(isNewThread);
            }
        } else {
            if (threadFragment != null && threadFragment.isAdded()) {
                threadFragment.notifyThreadClosed(isNewThread);
            }
        }
    }

    /**
     * The same URI goes in both the data and the stream extra; request code 5 lets
     * onActivityResult close the progress dialog on a non-OK result.
     */
    @Override
    public void sendStream(Uri uri) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setData(uri);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startIntentForResult(sendIntent, 5);
    }

    /**
     * Clears the open guard so the user can try the attachment again.
     */
    @Override
    public void onDownloadFailed() {
        progressDialog.dismiss();
        attachmentOpening = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is read as the ordinal of PermissionRequester.Permission, so requests
        // must be made with that ordinal.
        final PermissionRequester.Permission p =
                PermissionRequester.Permission.values()[requestCode];

        Boolean granted =
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            return;
        }

        View.OnClickListener listener;

        switch (p) {
            case CAMERA:
                listener = cameraClickListener;
                break;
            case LOCATION:
                listener = locationClickListener;
                break;
            case WRITE_EXTERNAL_STORAGE:
                setupAttachmentOptions(getView());
                return;
            default:
                return;
        }

        // The camera and location listeners ignore their view, so passing null re-runs the
        // original tap now that permission is granted.
        listener.onClick(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset attachment opening flag
        attachmentOpening = false;

        if (getActivity() != null) {
            ChatSdk.getInstance().onAppResumed(getActivity().getApplicationContext());
        }

        // Observers are registered before loading, so results from the loads below reach the
        // adapter.
        ChatSdk.getInstance().onChatShown(this, "onResume");
        retained.controller.getMessageStore().registerObserver(adapterObserver);
        retained.controller.getThreadStore().addListener(threadListener);

        if (messageAdapter != null) {
            ((MessageAdapter) messageAdapter).resetActionLock();
        }
        // An empty list starts with refreshCallback; a filled one reloads through historyCallback,
        // which also handles the badge and paging.
        if (loader.shouldReload()) {
            // Restore data in lists from DB or refresh data from server
            if (retained.controller.getMessages().size() == 0) {
                if (ChatSdk.getInstance().isThreadsEnabled()) {
                    loadInitialMessages(
                            20,
                            threadUuid);
                } else {
                    loadInitialMessages(
                            20,
                            null);
                }
            } else {
                if (ChatSdk.getInstance().isThreadsEnabled()) {
                    loadMessages(threadUuid);
                } else {
                    loadMessages(null);
                }
            }
        }

        restoreScrollState();

        // Restore text from draft
        if (ChatSdk.getInstance().isThreadsEnabled()) {
            // The key matches the one used by onPause, so a draft typed before a new thread gets
            // its id is found again.
            String threadDraftKey = isNewThread ? "create_new_thread" : threadUuid;
            if (retained.controller.getChatStore().getDraft(threadDraftKey) != null) {
                messageInput.setText(retained.controller.getChatStore().getDraft(threadDraftKey));
                messageInput.setSelection(messageInput.getText().length());
            }
        } else {
            if (retained.controller.getChatStore().getDraft() != null) {
                messageInput.setText(retained.controller.getChatStore().getDraft());
                messageInput.setSelection(messageInput.getText().length());
            }
        }

        // Stack-from-end is turned off when the first visible row sits exactly at the top padding.
        if (messageAdapter.getItemCount() > 0) {
            // Get loader view
            // Check if attached !isLayoutRequested() and loader item is visible
            View view = layoutManager.getChildAt(0);
            if (view != null &&
                    view.getY() == messageList.getPaddingTop() &&
                    layoutManager.getStackFromEnd()) {
                layoutManager.setStackFromEnd(false);
            }
        }

        // Each orientation is measured once after layout, through a post; later resumes reuse the
        // cached height, and an open pop-up is resized to it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (chatViewHeightLandscape != 0) {
                chatViewHeight = chatViewHeightLandscape;
                reopenWebView();
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatViewHeightLandscape =
                                rootView.getMeasuredHeight() + ViewUtils.getTopOffset(rootView);
                        chatViewHeight = chatViewHeightLandscape;
                        reopenWebView();
                    }
                });
            }
        } else {
            if (chatViewHeightPortrait != 0) {
                chatViewHeight = chatViewHeightPortrait;
                reopenWebView();
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatViewHeightPortrait =
                                rootView.getMeasuredHeight() + ViewUtils.getTopOffset(rootView);
                        chatViewHeight = chatViewHeightPortrait;
                        reopenWebView();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            ChatSdk.getInstance().onAppPaused(getActivity().getApplicationContext());
        }
        // The poller stops first so no poll starts while observers are removed and requests
        // cancelled.
        stopLoad();

        ChatSdk.getInstance().onChatHidden(this, "onPause");

        // The scroll position is kept here for restoreScrollState on the next resume.
        savedScrollState = layoutManager.onSaveInstanceState();
        retained.controller.getMessageStore().unregisterObserver(adapterObserver);
        retained.controller.getThreadStore().removeListener(threadListener);
        retained.controller.cancelRequests();
        super.onPause();
        // Non-empty text is saved as the draft for this key; empty text clears it.
        if (!messageInput.getText().toString().isEmpty()) {
            // Save draft for current thread
            if (ChatSdk.getInstance().isThreadsEnabled()) {
                String threadDraftKey = !isNewThread ? threadUuid : "create_new_thread";
                retained.controller.getChatStore().saveDraft(messageInput.getText().toString(), threadDraftKey);
            } else {
                retained.controller.getChatStore().saveDraft(messageInput.getText().toString());
            }

        } else {
            // Clear previous draft
            if (ChatSdk.getInstance().isThreadsEnabled()) {
                String threadDraftKey = !isNewThread ? threadUuid : "create_new_thread";
                retained.controller.getChatStore().clearDraft(threadDraftKey);
            } else {
                retained.controller.getChatStore().clearDraft();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The client hears of the destruction before the manager and poller references are
        // dropped.
        ChatSdk.Callback c = ChatSdk.getInstance().getCallback();
        if (c != null) {
            c.onChatDestroyed(ChatSdk.getInstance());
        }
        retained = null;
        loader = null;
        messageInput = null;
        super.onDestroy();
    }

    /**
     * Adapters are detached before the view references are cleared, so the lists stop holding this
     * fragment's adapters.
     */
    @Override
    public void onDestroyView() {
        if (ChatSdk.getInstance() != null) {
            ChatSdk.getInstance().onChatHidden(this, "onDestroyView");
        }
        messageList.setAdapter(null);
        if (attachmentList != null) {
            attachmentList.setAdapter(null);
            attachmentList = null;
        }
        messageList = null;
        messageAdapter = null;
        layoutManager = null;
        mediaLoader = null;
        pendingAttachments = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ChatSdk.getInstance().onChatHidden(this, "onDetach");
    }

    /**
     * Visibility changes from a pager are reported to the SDK before the hint is stored.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        ChatSdk sdk = ChatSdk.getInstance();
        if (isVisibleToUser) {
            sdk.onChatShown(this, "setUserVisibleHint");
        } else {
            sdk.onChatHidden(this, "setUserVisibleHint");
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Saves the web view fields and measured heights; the scroll position is kept only when the
     * last item is not fully visible. With 50 items and item 49 visible, nothing is saved and the
     * list reopens at the bottom.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putString("target", targetType);
        outState.putString("webViewHeight", webViewHeight);
        outState.putInt("chatViewHeight", chatViewHeight);
        outState.putInt("chatViewHeightPortrait", chatViewHeightPortrait);
        outState.putInt("chatViewHeightLandscape", chatViewHeightLandscape);
        // Keep the scroll position only when the list isn't at the bottom
        if (layoutManager != null && messageAdapter != null && layoutManager.findLastCompletelyVisibleItemPosition() != messageAdapter.getItemCount() - 1) {
            outState.putParcelable("mitanix_chat_scroll_position", layoutManager.onSaveInstanceState());
        }
    }

    /**
     * Same preparation as a typed send, so a new thread loses its placeholder first.
     */
    void sendAttachment(final ImagePayload imagePayload, String filePath) {
        prepareThreadSend();
        retained.controller.sendImage(imagePayload, filePath, threadUuid, sendCallback);
    }

    /**
     * Focus on the field closes the options panel and, when items exist, sets stack-from-end from
     * the first row's position.
     */
    public void onInputFocusChanged(boolean hasFocus) {

        if(hasFocus) {

            hideAttachmentPanel();

            // Keep the list pinned to the bottom when it already was
            if (layoutManager.findLastCompletelyVisibleItemPosition() == messageAdapter.getItemCount() - 1) {
                // Keeps the list at the bottom when it already was, as the keyboard shrinks the
                // list.
                messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
            }

            if (messageAdapter.getItemCount() > 0) {
                // Get loader view
                // Check if attached !isLayoutRequested() and loader item is visible
                View view = layoutManager.getChildAt(0);
                // Stack-from-end is turned on only when it is off and the first row is away from
                // the top padding; in every other case it is turned off.
                if (view != null &&
                        !layoutManager.getStackFromEnd() &&
                        view.getY() != messageList.getPaddingTop()) {
                    layoutManager.setStackFromEnd(true);
                } else {
                    layoutManager.setStackFromEnd(false);
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            ChatSdk.getInstance().onChatHidden(this, "onHiddenChanged");
        } else {
            ChatSdk.getInstance().onChatShown(this, "onHiddenChanged");
        }
    }

    /**
     * Returns true when the press was consumed. In threads mode with the panel hidden, it removes
     * this fragment and hides the toolbar, except in the blocked state, which returns false. In
     * other cases it only hides the panel.
     */
    public boolean handleBackPressed() {
        // Hide fragment on back button (just in case if in stack several fragments)
        if (ChatSdk.getInstance().isThreadsEnabled() && !isAttachmentPanelShown()) {
            hideKeyboard();
            hideAttachmentPanel();

            // The blocked state: backDisabled is set and the only message is the placeholder.
            if (backDisabled &&
                    retained.controller.getMessages().size() == 1
                        && hasSystemMessage()) {

                // Do not process back pressed
                return false;
            }
            if (getActivity() != null) {
                getActivity().findViewById(R.id.rc_toolbar).setVisibility(View.GONE);
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                closeThreadFragment();
            }

            return true;
        }
        // Outside threads mode, or with the panel open, a back press only closes the panel.
        return hideAttachmentPanel();
    }

    public void setBackVisible(Boolean backVisible) {
        this.backVisible = backVisible;
    }

    public void setSendEnabled(Boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    void clearWebViewDialog() {
        webViewDialog = null;
    }

    /**
     * The panel is closed first for any result. Code 2 sends the provider's gallery payload with
     * its MediaStore path; code 4 takes the camera helper's bitmap and path, cleans up, reloads
     * the thumbnails and sends the image without bytes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        View rootView = getView();

        if (rootView != null) {
            View attach = rootView.findViewById(R.id.rc_wrapper);
            resetAttachIcon(attach);
        }

        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == 2 || requestCode == 4) {
                if(requestCode == 2) {
                    sendAttachment(StartAndValidateAttachmentProvider.getPayload(),
                            getImagePath(data.getData()));
                } else {
                    Bitmap imageBitmap = CameraHelper.getBitmap();
                    String imagePath = CameraHelper.getPath();
                    CameraHelper.cleanup(getActivity());
                    initMediaLoader();
                    sendAttachment(new ImagePayload(imageBitmap, null), imagePath);
                }
            }
        } else {
            // A chat made anew while the share was open has no dialog of its own
            if(requestCode == 5 && progressDialog != null) {
                // A share started by sendStream came back without OK, so the download dialog is
                // closed.
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Reads the DATA column for the picked image; when no row comes back or the column is null,
     * the URI's own path is used.
     */
    private String getImagePath(Uri selectedImageUri) {
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        Cursor cursor = MediaStore.Images.Media.query(getActivity().getContentResolver(), selectedImageUri,
                projection );

        String path, selectedImagePath = selectedImageUri.getPath();
        if(cursor.getCount( ) > 0){
            cursor.moveToFirst();
            path = cursor.getString( cursor.getColumnIndex( projection[1] ) );
            selectedImagePath = path == null ? selectedImageUri.getPath() : path;
        }
        cursor.close();
        return selectedImagePath;
    }

    /**
     * The retained manager is set up before anything else, since the poller, thread scoping and
     * views read it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRetainedFragment();
        Bundle args = getArguments();
        // Restores the fields that openWebView needs after recreation.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            targetType = savedInstanceState.getString("target");
            webViewHeight = savedInstanceState.getString("webViewHeight");
            chatViewHeight = savedInstanceState.getInt("chatViewHeight",
                    0);
            // chat view land/portrait will have only 0 if there were
            // no rotation happened previously
            chatViewHeightPortrait = savedInstanceState
                    .getInt("chatViewHeightPortrait", 0);
            chatViewHeightLandscape = savedInstanceState
                    .getInt("chatViewHeightLandscape", 0);
        }

        // Common actions
        if (ChatSdk.getInstance().isThreadsEnabled()) {
            // In threads mode the arguments supply the thread id, state, source flags and the
            // create-button mark.
            if (args != null) {
                threadUuid = args.getString("threadUuid");
                threadClosed = args.getBoolean("threadClosed");
                isNewThread = args.getBoolean("isNewThread");
                fromThreadActivity = args.getBoolean("fromThreadActivity");

                createThreadPending = args.getBoolean("fromCreateThreadButton");

                if (fromThreadActivity) {
                    if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                    }
                }
            }
        }

        // Check if we have already, use it (save time/heap)
        if (loader == null) {
            // Created once per instance; each tick loads the newest page when the chat is in front
            // of the user and otherwise just reschedules.
            loader = new MessagePoller(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        ChatSdk.getInstance().onChatHidden(ChatFragment.this, "onCreate");
                    }

                    if (ChatSdk.getInstance().isThreadsEnabled()) {
                        if (isInteractive()) {
                            loadMessages(threadUuid);
                        } else {
                            triggerLoad();
                        }
                    } else {
                        if (isInteractive()) {
                            loadMessages(null);
                        } else {
                            triggerLoad();
                        }
                    }
                }
            });
        }

        // Scope the controller to the current thread
        if (retained != null && retained.controller != null) {
            // Scopes the controller to the thread only in threads mode and only for a non-empty
            // id; otherwise it is cleared to null.
            retained.controller.setThreadUuid(
                    ChatSdk.getInstance().isThreadsEnabled() && threadUuid != null && threadUuid.length() > 0
                            ? threadUuid : null);
        }
        // Outside the thread activity in threads mode, the instance survives configuration
        // changes, and its poller and fields with it.
        if (ChatSdk.getInstance().isThreadsEnabled() && !fromThreadActivity) {
            // Retain the instance unless opened from the thread activity
            setRetainInstance(true);
        }
    }

    /**
     * Resizes an open pop-up with the stored chat height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reopenWebView();
    }

    /**
     * The client hears onChatCreated before the layout is inflated; the root is kept so onResume
     * can measure it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ChatSdk.Callback c = ChatSdk.getInstance().getCallback();
        if (c!=null) {
            c.onChatCreated(ChatSdk.getInstance());
        }

        View rootView = inflater.inflate(R.layout.rc_fragment_chat, container, false);
        this.rootView = rootView;
        return rootView;
    }

    /**
     * Static, so the last thread fragment set is shared by every instance.
     */
    public void setThreadFragment(ThreadFragment fragment) {
        threadFragment = fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        composeBar = view.findViewById(R.id.rc_action_bar_compose);

        if (ChatSdk.getInstance().isThreadsEnabled()) {

            // Defaults to showing the back controls when setBackVisible was not called first.
            if (backVisible == null) {
                backVisible = true;
            }
            if (getActivity().findViewById(R.id.rc_action_bar) != null) {
                getActivity().findViewById(R.id.rc_action_bar).setVisibility(backVisible ?
                        View.VISIBLE : View.GONE);
                getActivity().findViewById(R.id.rc_action_bar).setBackgroundColor(style.actionBarColor);
            }
            View rc_toolbar = null;
            // The thread activity's rc_toolbar is preferred; otherwise the chat activity's action
            // bar holds the same controls.
            if (getActivity().findViewById(R.id.rc_toolbar) != null) {
                rc_toolbar = getActivity().findViewById(R.id.rc_toolbar);
            } else if (getActivity().findViewById(R.id.rc_action_bar) != null) {
                rc_toolbar = getActivity().findViewById(R.id.rc_action_bar);
            }

            if (rc_toolbar != null) {
                rc_toolbar.setVisibility(View.VISIBLE);
                avatarView = rc_toolbar.findViewById(R.id.rc_avatar);
                backView = rc_toolbar.findViewById(R.id.rc_back);
                titleView = rc_toolbar.findViewById(R.id.rc_title);
                unreadBadge = rc_toolbar.findViewById(R.id.rc_badge);
                // Assumes the toolbar holds a badge with a GradientDrawable background, which is
                // recolored to the style.
                unreadBadge.setTextColor(style.badgeTextColor);
                GradientDrawable drawable = (GradientDrawable) unreadBadge.getBackground();
                drawable.setColor(style.badgeColor);
                unreadBadge.setBackground(drawable);

                if (style.badgeTypeface != null) {
                    if (unreadBadge.getTypeface() != style.badgeTypeface) {
                        unreadBadge.setTypeface(style.badgeTypeface);
                    }
                }
                unreadBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX,style.badgeTextSize);
            }

            Bundle args = getArguments();
            if (args != null) {
                globalUnreadCount = args.getInt("globalUnreadCount");
                localUnreadCount = args.getInt("localUnreadCount");
                backDisabled = args.getBoolean("backDisabled");

                // The thread activity passes a title in the arguments; other hosts use the default
                // chat title string.
                String title = fromThreadActivity ? args.getString("title") :
                        getResources().getString(R.string.rc_default_chat_title);
                titleView.setText(title);

                if (style.titleTypeface != null) {
                    if (titleView.getTypeface() != style.titleTypeface) {
                        titleView.setTypeface(style.titleTypeface);
                    }
                }
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,style.titleTextSize);

                // Same rule as after a history load: an input-disabling template card on the last
                // message keeps the bar as it is.
                if(retained.controller.getMessages().isEmpty() ||
                        !retained.controller.getMessages().get(retained.controller.getMessages().size() - 1).hasTemplate() ||
                        !retained.controller.getMessages().get(retained.controller.getMessages().size() - 1).template.card.disableInput) {
                    setComposeVisible(threadClosed);
                }

                // Example: 12 global and 4 local unread gives a badge of 8; local is then set to 0
                // so it is subtracted only once.
                updateUnreadBadge(globalUnreadCount - localUnreadCount);
                localUnreadCount = 0;
            }

            if(getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            if(backVisible) {
                if (backView != null) {
                    backView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeChat();
                        }
                    });
                }

                if (titleView != null) {
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeChat();
                        }
                    });
                }
            }

        }

        // Set send button listener
        View sendContainer = view.findViewById(R.id.rc_send_bar);
        sendContainer.setOnClickListener(sendClickListener);

        // Find FAB button in collapsed header
        sendButton = view.findViewById(R.id.rc_fab);

        // Initialize list that shows selected files
        attachmentList = view.findViewById(R.id.rc_widget_attch_master_list);
        attachmentList.addItemDecoration(new DividerDecoration(getActivity()));

        bindAttachmentButton(view);

        pendingAttachments = new ArrayList<>();

        // Keep instance of EditText, so can restore focus when needed
        messageInput = view.findViewById(R.id.rc_input_field);

        // Limit the input to a fifth of the screen height
        int padding = composeBar.getHeight() - messageInput.getHeight();
        // Caps the input at a fifth of the display minus the bar's extra height; before layout
        // both heights may be 0, so a 2000 px display gives 400.
        int maxHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 5 - padding;
        messageInput.setMaxHeight(maxHeight);

        if (ChatSdk.getInstance().isThreadsEnabled()) {
            avatarView.setImageResource(style.avatarIcon);

            String threadDraftKey = isNewThread ? "create_new_thread" : threadUuid;
            if (retained.controller.getChatStore().getDraft(threadDraftKey) != null) {
                messageInput.setText(retained.controller.getChatStore().getDraft(threadDraftKey));
            }
            // Passes true for an existing thread, so a placeholder left in an otherwise empty list
            // is dropped before drawing.
            removePendingSystemMessage(!isNewThread);
        } else {
            if (retained.controller.getChatStore().getDraft() != null) {
                messageInput.setText(retained.controller.getChatStore().getDraft());
            }
        }

        // Each text change re-checks whether the send control should be active.
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
            }

        });

        messageList = view.findViewById(R.id.rc_widget_message_master_list);
        messageList.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        messageList.setLayoutManager(layoutManager);

        // add padding to top of content to compensate transparent action bar
        if (ChatSdk.getInstance().isThreadsEnabled() && !fromThreadActivity) {
            // Outside the thread activity the action bar overlays the list, so its height is added
            // as top padding, and content scrolls under it because clipping to padding is off.
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight =
                        TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                messageList.setPadding(0, actionBarHeight, 0, messageList.getPaddingBottom());
                messageList.setClipToPadding(false);
            }
        }

        Runnable styleInvalidated = new Runnable() {
            @Override
            public void run() {
                applyTheme();
            }
        };

        // A default style is merged both ways with the current one, which then gets the callback
        // that runs applyTheme, and invalidate() is called on it; with no style, defaults are
        // loaded into a new one.
        if (style != null) {
            ChatStyle defaults = new ChatStyle(styleInvalidated);
            defaults.loadDefaults(getContext(), getResources());
            defaults.merge(style);
            style.merge(defaults);
            style.setOnInvalidated(styleInvalidated);
            style.invalidate();
        } else {
            style = new ChatStyle(styleInvalidated);
            style.loadDefaults(getContext(), getResources());
        }

        // The adapter shows the controller's own message list, so store changes need only the
        // notifications from adapterObserver; its refresh hook runs the swipe refresh.
        messageAdapter = new MessageAdapter(this,
                retained,
                style,
                retained.controller.getMessages(),
                new Runnable() {
                    @Override
                    public void run() {
                        refreshListener.onRefresh();
                    }
                });

        messageList.setAdapter(messageAdapter);
        // No item animator, so adapter updates appear without animation.
        messageList.setItemAnimator(null);

        // A position saved by onSaveInstanceState is restored, and the next full change will not
        // jump to the bottom.
        if (savedInstanceState != null) {
            Parcelable state = savedInstanceState.getParcelable("mitanix_chat_scroll_position");
            if (state != null) {
                layoutManager.onRestoreInstanceState(state);
                restoringScroll = true;
            }
        }

        if (messageAdapter.getItemCount() > 0) {
            // Get loader view
            // Check if attached !isLayoutRequested() and loader item is visible
            View firstView = layoutManager.getChildAt(0);
            // Stack-from-end is turned on when it is off and the first row is away from the top
            // padding; otherwise it is off.
            if (firstView != null && !layoutManager.getStackFromEnd() && firstView.getY() !=
                    messageList.getPaddingTop()) {
                layoutManager.setStackFromEnd(true);
            } else {
                layoutManager.setStackFromEnd(false);
            }
        }

        // The window resizes for the keyboard; after recreation the keyboard's state is kept as it
        // was.
        getActivity().getWindow().setSoftInputMode(savedInstanceState != null ?
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED :
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Adds the welcome placeholder when the list starts empty.
        refreshMessageList(false);

        // Scroll listener
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView,dx, dy);
                if (messageAdapter.getItemCount() > 0) {
                    // Get loader view
                    // Check if attached !isLayoutRequested() and loader item is visible
                    View firstView = layoutManager.getChildAt(0);
                    // Once the user drags content below the top padding, stack-from-end is turned
                    // off.
                    if (firstView != null &&
                            firstView.getY() > messageList.getPaddingTop() &&
                            layoutManager.getStackFromEnd()) {
                        layoutManager.setStackFromEnd(false);
                    }
                }
            }
        });

        sendButton.setBackgroundTintList(ColorStateList.valueOf(style.fabColor));
        // Falls back to the built-in launch icon when the style's icon resource does not exist.
        try {
            sendButton.setImageResource(style.fabIcon);
        } catch (Resources.NotFoundException e) {
            sendButton.setImageResource(R.drawable.rc_icon_launch_chat);
        }
        sendButton.setColorFilter(style.fabIconColor);
    }
}
