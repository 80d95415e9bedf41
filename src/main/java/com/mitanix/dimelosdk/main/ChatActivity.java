/*
 * Puts either the thread list or the chat into the container, and makes that choice only on the
 * first creation. A back press goes first to the chat fragment, found by its tag, and goes to the
 * activity only when the fragment doesn't use it.
 */
package com.mitanix.dimelosdk.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The chat screen: the thread list when threads are on, otherwise the chat itself. */
public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rc_activity_chat);
        // On recreation the fragment manager restores the fragment, so adding one again would
        // stack a second one.
        if (savedInstanceState == null) {
            if (ChatSdk.getInstance().isThreadsEnabled()) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.rc_fragment_container, new ThreadFragment(), "mitanix_activity_thread_fragment")
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.rc_fragment_container, new ChatFragment(), "mitanix_activity_chat_fragment")
                        .commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With the thread list shown, no fragment may carry this tag, and then the default back
        // runs.
        ChatFragment chat = (ChatFragment) getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        // true from handleBackPressed means the fragment used the press.
        if (chat == null || !chat.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
