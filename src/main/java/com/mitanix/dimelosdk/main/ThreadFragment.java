/*
 * Shows the conversation threads and opens a ChatFragment on top of the list. onCreateView merges
 * any preset style onto defaults and builds the adapter over the items list. onResume and
 * notifyThreadClosed reload the threads through the chat controller. Row clicks and the create
 * button both go through openThread. It hides this fragment, adds the chat into the same
 * container, and passes it the thread's flags plus unread totals computed from items.
 */
package com.mitanix.dimelosdk.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.Logger;

import java.util.ArrayList;
import java.util.List;

/** The thread list: each row opens its thread in a ChatFragment, the button starts a new one. */
public class ThreadFragment extends BaseChatFragment implements ChatSdk.MessageClickListener {

    /**
     * The same list is handed to the adapter and read by onItemClick and openThread for positions
     * and unread totals.
     */
    private final List<Message.MessageItem> items = new ArrayList<>();
    private MessageListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dsdk_fragment_threads, container, false);
        RecyclerView list = root.findViewById(R.id.dsdk_thread_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        root.findViewById(R.id.dsdk_create_thread_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openThread(null, true);
            }
        });

        // A style set before the view exists is merged onto the defaults. The result replaces
        // style and is passed to both the adapter and every chat opened later.
        ChatStyle defaults = new ChatStyle();
        defaults.loadDefaults(getContext(), getResources());
        if (style != null) {
            defaults.merge(style);
        }
        style = defaults;
        adapter = new MessageListAdapter(items, this, style);
        list.setAdapter(adapter);
        // A quarter of the full display height, for example 600 px on a 2400 px display.
        adapter.setMaxHeightPx(ViewUtils.getDisplayHeight(getContext()) / 4);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        ChatSdk.from(getContext()).chatManager.controller.loadThreads(new ChatController.ResultCallback<List<Message.MessageItem>>() {
            @Override
            public void onSuccess(List<Message.MessageItem> result) {
                // adapter is only assigned in onCreateView.
                if (adapter != null) {
                    adapter.replaceItems(result);
                }
            }

            @Override
            public void onError(ApiResult.Error error) {
                Logger.log("Cannot load the threads: " + error.code);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
            }
        });
    }

    @Override
    public void onItemClick(int position, boolean fromList) {
        openThread(items.get(position), false);
    }

    /**
     * item is null when newThread is true, so each use of item sits behind a newThread check. For
     * threads with 2, 0 and 3 unread, globalUnreadCount is 5 and opening the first gives
     * localUnreadCount 2.
     */
    private void openThread(Message.MessageItem item, boolean newThread) {
        int unread = 0;
        for (Message.MessageItem i : items) {
            unread += i.unreadCount;
        }
        Bundle args = new Bundle();
        args.putString("threadUuid", newThread ? null : item.threadUuid);
        args.putBoolean("threadClosed", !newThread && item.closed);
        args.putBoolean("isNewThread", newThread);
        args.putBoolean("fromThreadActivity", true);
        args.putString("title", newThread || item.authorName == null
                ? getString(R.string.rc_default_chat_title) : item.authorName);
        args.putInt("globalUnreadCount", unread);
        args.putInt("localUnreadCount", newThread ? 0 : item.unreadCount);
        args.putBoolean("backDisabled", false);
        args.putBoolean("fromCreateThreadButton", newThread);
        ChatFragment chat = new ChatFragment();
        chat.setArguments(args);
        chat.setStyle(style);
        // Hiding rather than replacing keeps this fragment and its items alive for when the chat
        // closes. The chat goes into this view's parent, which therefore needs an id.
        getParentFragmentManager().beginTransaction()
                .hide(this)
                .add(((View) getView().getParent()).getId(), chat, "mitanix_activity_chat_fragment")
                .commit();
    }

    /** Called by the chat when it closes: the list shows again with fresh counts. */
    void notifyThreadClosed(boolean wasNewThread) {
        // Needs the fragment to be attached, since getActivity is used without a null check.
        getActivity().findViewById(R.id.rc_action_bar).setVisibility(View.GONE);
        getParentFragmentManager().beginTransaction().show(this).commit();
        // The chat's removal cancels the calls in flight when it runs: load the list after it
        getParentFragmentManager().executePendingTransactions();
        refresh();
    }
}
