/*
 * Drives ChatActivity end to end against the stub chat server that ChatTestSupport starts for each
 * test. Messages are posted on the server before or after start(), and the tests run the main
 * looper until the rendered rows contain the expected text. start() must run first, because
 * list(), input(), send() and shown() all look up views on the activity it stores. Tests that need
 * message ids or failed flags, which the screen does not show, read them from the SDK's
 * ChatController through chat().
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import common.MessagePoller;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends ChatTestSupport {

    /**
     * Kept so tests can drive lifecycle steps such as pause and resume after start().
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;

    /**
     * setup() runs create, start, resume and visible in one call; both fields are set here and
     * every view helper below depends on them.
     */
    private ChatActivity start() {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rc_widget_message_master_list);
    }

    private EditText input() {
        return activity.findViewById(R.id.rc_input_field);
    }

    /** The list's texts once it shows the given text. */
    private String shown(final String text) throws Exception {
        // Each check lays out the whole window first, because otherwise the RecyclerView may not
        // have bound the rows holding the text; waitFor fails after about ten seconds.
        waitFor(() -> {
            layout(activity.getWindow().getDecorView());
            return texts(list()).contains(text);
        });
        // Read again after the wait succeeds; rows are separated by " | ".
        return texts(list());
    }

    /**
     * Lets JSON be written with single quotes inside Java strings; every apostrophe becomes a
     * double quote, so the message text itself cannot contain one.
     */
    private void post(String json) {
        server.postAgentMessage(null, json.replace('\'', '"'));
    }

    /**
     * Same quoting as post(), but stored with the "user" sender, so it appears as the visitor's
     * own message.
     */
    private void postUser(String json) {
        server.postMessage(null, "user", json.replace('\'', '"'));
    }

    private ChatController chat() {
        return ChatSdk.getInstance().chatManager.controller;
    }

    private void send(String text) {
        input().setText(text);
        activity.findViewById(R.id.rc_send_bar).performClick();
    }

    @Test
    public void historyShowsInOrderWithDatesAndSenders() throws Exception {
        // createdAt is in epoch seconds; old is 400 days back, so its date header should include a
        // year.
        long now = System.currentTimeMillis() / 1000;
        long old = now - 400 * 86400;
        post("{'text': 'Old news', 'senderName': 'Ann', 'createdAt': " + old + "}");
        postUser("{'text': 'Thanks', 'createdAt': " + (now - 600) + "}");
        post("{'text': 'Welcome back', 'senderName': 'Bob', 'createdAt': " + (now - 590) + "}");
        start();
        String texts = shown("Welcome back");
        // texts() appends " | " after every RecyclerView child; String.split drops the trailing
        // empty piece, so three rows give three elements.
        String[] rows = texts.split(" \\| ");
        assertEquals(texts, 3, rows.length);
        // Date.getYear counts from 1900, so adding 1900 gives the calendar year the header should
        // show.
        assertTrue(texts, rows[0].contains("[Ann]") && rows[0].contains("[Old news]") && rows[0].contains(String.valueOf(1900 + new Date(old * 1000).getYear())));
        assertTrue(texts, rows[1].contains("[Thanks]") && rows[2].contains("[Bob]") && rows[2].contains("[Welcome back]"));
        // A date header over a message more than five minutes after the one before it
        int[] shown = {View.VISIBLE, View.VISIBLE, View.GONE};
        // Row 0 is first, row 1 comes 400 days later, and row 2 only 10 seconds after row 1, so
        // only row 2 lacks a header.
        for (int i = 0; i < 3; i++) {
            assertEquals(texts, shown[i], list().getChildAt(i).findViewById(R.id.date_layout).getVisibility());
        }
    }

    @Test
    public void laterMessageArrivesByPolling() throws Exception {
        post("{'text': 'First', 'senderName': 'Ann'}");
        start();
        shown("First");
        post("{'text': 'Second', 'senderName': 'Ann'}");
        // Advances the main looper clock by one poll interval so the poller's scheduled fetch
        // runs; shown() then waits for its answer.
        shadowOf(Looper.getMainLooper()).idleFor(MessagePoller.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertTrue(shown("Second").indexOf("First") < texts(list()).indexOf("Second"));
    }

    @Test
    public void sendPutsTextOnServerAndInListOnceThoughPaused() throws Exception {
        start();
        assertNotNull(((ImageView) activity.findViewById(R.id.rc_send_button)).getDrawable());
        send("Hello there");
        assertEquals("", input().getText().toString());
        // Up to 2000 × 5 ms, about ten seconds, without idling the looper, so the client's
        // callback stays queued while the server already holds the message.
        for (int i = 0; i < 2000 && server.getUserMessages(null).isEmpty(); i++) {
            Thread.sleep(5); // the server has it; its answer waits for the main looper
        }
        assertTrue(server.getUserMessages(null).get(0).contains("\"text\":\"Hello there\""));
        // Pausing and resuming while the send answer is still queued must not leave a second copy
        // of the message.
        controller.pause().resume();
        // Waits for the pending send to settle either way before counting.
        waitFor(() -> chat().getMessages().get(0).id != null || chat().getMessages().get(0).failed);
        shown("Hello there");
        assertEquals(1, chat().getMessages().size());
        assertFalse(chat().getMessages().get(0).failed);
    }

    @Test
    public void rejectedSendIsResentAfterConfirming() throws Exception {
        start();
        // The stub server answers the next send with status 500.
        server.rejectNextSend(500);
        send("Try again");
        // The failed message stays in the list as its single entry.
        waitFor(() -> chat().getMessages().size() == 1 && chat().getMessages().get(0).failed);
        shown("Try again");
        View failedIcon = list().getChildAt(0).findViewById(R.id.text_failed_icon);
        assertEquals(View.VISIBLE, failedIcon.getVisibility());
        // The rejected send was not stored on the server.
        assertTrue(server.getUserMessages(null).isEmpty());
        // The failed icon opens a confirmation dialog; its positive button resends the message.
        failedIcon.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.getUserMessages(null).size() == 1);
        // The same entry at index 0 gains a server id and loses its failed flag.
        waitFor(() -> !chat().getMessages().get(0).failed && chat().getMessages().get(0).id != null);
    }

    @Test
    public void draftSurvivesPauseAndResume() throws Exception {
        start();
        input().setText("Half a thought");
        // Pausing saves the draft, so clearing the field before resume shows that resume restores
        // the saved text.
        controller.pause();
        input().setText("");
        controller.resume();
        assertEquals("Half a thought", input().getText().toString());
    }

    @Test
    public void hostStyleColourWinsOverDefault() throws Exception {
        // Only create() runs here, so the style reaches the fragment before its views start;
        // executePendingTransactions makes the fragment added during onCreate findable by tag.
        controller = Robolectric.buildActivity(ChatActivity.class).create();
        activity = controller.get();
        activity.getSupportFragmentManager().executePendingTransactions();
        ChatStyle style = new ChatStyle();
        style.backgroundColor = 0xff123456;
        ((ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment"))
                .setStyle(style);
        controller.start().resume().visible();
        // The list's background must be a ColorDrawable carrying the host's colour.
        assertEquals(0xff123456, ((ColorDrawable) list().getBackground()).getColor());
    }

    @Test
    public void olderMessagesArePagedIn() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // 25 messages one second apart, with m1 the oldest.
        for (int i = 1; i <= 25; i++) {
            post("{'text': 'm" + i + "', 'createdAt': " + (now - 100 + i) + "}");
        }
        start();
        // The first load holds the newest 20; showing the top row asks for the page before them
        waitFor(() -> chat().getMessages().size() == 20);
        // Scrolling to the top and laying out binds row 0, which asks for the older page.
        list().scrollToPosition(0);
        waitFor(() -> {
            layout(list());
            return chat().getMessages().size() == 25;
        });
        // The older page is inserted before the existing messages, so the oldest message is first.
        assertEquals("m1", chat().getMessages().get(0).text);
        assertEquals("m25", chat().getMessages().get(24).text);
    }

    @Test
    public void welcomeMessageShowsInEmptyThreadUntilFirstSend() throws Exception {
        server.setWelcomeMessage("Ask us anything");
        start();
        shown("Ask us anything");
        // The welcome text is held as a system message in the controller.
        assertTrue(chat().getMessages().get(0).isSystem());
        send("A question");
        waitFor(() -> server.getUserMessages(null).size() == 1);
        shown("A question");
        // After the first send, the welcome row leaves the list.
        waitFor(() -> {
            layout(list());
            return !texts(list()).contains("Ask us anything");
        });
    }
}
