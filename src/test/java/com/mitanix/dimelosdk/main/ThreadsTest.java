/*
 * Drives the chat activity under Robolectric with threads turned on, against the in-memory server
 * that the support class provides. Each test seeds threads and messages through post and
 * putThread, opens the activity, and checks the thread list or the chat that a row opens. The list
 * is read as one string, with each row's texts in brackets and rows joined by " | ", and rows()
 * waits until that string matches a regular expression, laying the window out on each try. tap,
 * chatTexts and text all read the activity field, so openList or a built activity must come first.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest extends ChatTestSupport {
    /**
     * Matches one bracketed clock time, such as [12:00], with any suffix after the minutes, so
     * patterns need not depend on the device's time format.
     */
    private static final String TIME = "\\[\\d{1,2}:\\d\\d[^\\]]*\\]";
    private ChatActivity activity;

    @Before
    public void threadsOn() {
        ChatSdk.getInstance().setThreadsEnabled(true);
        // Static map images are then requested from the test server, which draws them itself.
        ChatSdk.getInstance().setMapsUrl(server.getUrl());
        // The device clock (Robolectric's starts in 1970) reads the real time, as the server's does
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @Test
    public void listShowsHeaderAndRowsFromServer() throws Exception {
        // Seconds since the epoch for noon today, so these messages fall on today's date and their
        // rows show a time rather than a date.
        long noon = today(12);
        server.putThread("h", "{\"title\": \"Help center\", \"description\": \"Ask us\"}");
        // Thread h's noon message is the latest, so h sorts first, and a titled thread in first
        // place shows as the header instead of a row.
        post("h", "agent", "Bob", "Welcome", noon);
        post("a", "agent", "Bob", "Hi", noon - 120);
        post("a", "agent", "Bob", "See you", noon - 60);
        // User messages are stored as read, so this row has no unread badge and its author is
        // prefixed with "You:".
        post("u", "user", "Ann", "Thanks", noon - 180);
        // A thread without messages has no timestamp, which counts as 0, so it sorts last and
        // shows the empty text.
        server.putThread("e", "{}");
        openList("\\[Help center\\]\\[Ask us\\] \\| \\[Bob\\]\\[See you\\]" + TIME
                + "\\[2\\] \\| \\[You: Ann\\]\\[Thanks\\]" + TIME + " \\| \\[No messages yet\\] \\| ");
        assertEquals(View.GONE, row(1).findViewById(R.id.icon).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void hostThemeTypefacesHoldAndTheHeaderShowsANewDescription() throws Exception {
        server.putThread("h", "{\"title\": \"Help center\"}");
        post("h", "agent", "Bob", "Welcome", 0);
        // createdAt 1 puts thread a in 1970, older than h, which got the current time, so h stays
        // first and stays the header.
        post("a", "agent", "Eve", "Hi", 1);
        ChatStyle style = new ChatStyle();
        style.titleTypeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
        style.authorTypeface = Typeface.MONOSPACE;
        style.subtitleTypeface = Typeface.SERIF;
        ActivityController<ChatActivity> host = Robolectric.buildActivity(ChatActivity.class).create();
        activity = host.get();
        // Commits the pending fragment transactions so the list fragment can be found by its tag
        // and styled before start builds its rows.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((BaseChatFragment) fragment("mitanix_activity_thread_fragment")).setStyle(style);
        host.start().postCreate(null).resume().visible();
        rows("\\[Help center\\] \\| \\[Eve\\]\\[Hi\\].*");
        server.putThread("h", "{\"description\": \"Ask us\"}");
        // Pausing and resuming reloads the list, so the header picks up the description added on
        // the server.
        host.pause().resume();
        rows("\\[Help center\\]\\[Ask us\\] \\| \\[Eve\\]\\[Hi\\].*");
        assertSame(style.titleTypeface, ((TextView) row(0).findViewById(R.id.header_title)).getTypeface());
        // The row makes the host's author and subtitle faces bold rather than replacing them.
        assertEquals(Typeface.create(style.authorTypeface, Typeface.BOLD), ((TextView) row(1).findViewById(R.id.author)).getTypeface());
        assertEquals(Typeface.create(style.subtitleTypeface, Typeface.BOLD), ((TextView) row(1).findViewById(R.id.subtitle)).getTypeface());
    }

    @Test
    public void rowOpensItsThreadAndBackReturnsToRefreshedList() throws Exception {
        post("a", "agent", "Bob", "Hi", 0);
        post("a", "agent", "Bob", "Are you there?", 0);
        for (int i = 0; i < 3; i++) {
            post("b", "agent", "Eve", "News " + i, 0);
        }
        openList(".*\\[Bob\\].*");
        tap("Bob");
        assertTrue(chatTexts().contains("[Are you there?]"));
        assertEquals("Bob", text(R.id.rc_title));
        // With Bob's thread open, the badge counts the other thread's 3 unread messages.
        assertEquals("3", text(R.id.rc_badge));

        // Arrives while the chat is open, so the list only shows it if going back fetches the
        // threads again.
        post("b", "agent", "Eve", "Later", 0);
        activity.findViewById(R.id.rc_back).performClick();
        rows(".*\\[Eve\\]\\[Later\\].*");
        assertNull(fragment("mitanix_activity_chat_fragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.rc_action_bar).getVisibility());

        tap("Eve");
        post("a", "agent", "Bob", "Back again", 0);
        // The system back key must close the chat just as the toolbar's back button does.
        activity.onBackPressed();
        rows(".*\\[Bob\\]\\[Back again\\].*");
        assertNull(fragment("mitanix_activity_chat_fragment"));
    }

    @Test
    public void newThreadKeepsDraftGreetsAndMarksFirstMessage() throws Exception {
        server.setWelcomeMessage("How can we help?");
        // An empty pattern matches only an empty list, so no threads exist yet.
        openList("");
        View create = fragment("mitanix_activity_thread_fragment").getView().findViewById(R.id.dsdk_create_thread_button);
        create.performClick();
        waitFor(() -> chatTexts().contains("[How can we help?]"));
        TextView input = activity.findViewById(R.id.rc_input_field);
        input.setText("Need help");
        // Lets 300 ms of posted main-looper work run after typing, before leaving the chat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The unsent text of a new thread is kept under the key create_new_thread.
        assertEquals("Need help", ChatSdk.getInstance().chatManager.controller.getChatStore().getDraft("create_new_thread"));
        create.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        input = activity.findViewById(R.id.rc_input_field);
        assertEquals("Need help", input.getText().toString());

        activity.findViewById(R.id.rc_send_bar).performClick();
        // The new thread's uuid is read from the first message the controller holds.
        String uuid = ChatSdk.getInstance().chatManager.controller.getMessages().get(0).threadUuid;
        // The welcome text must disappear once the first message is delivered.
        waitFor(() -> server.getUserMessages(uuid).size() == 1 && !chatTexts().contains("How can we help?"));
        assertTrue(server.getUserMessages(uuid).get(0).contains("\"identity_initiated_thread\":true"));
        input.setText("More");
        activity.findViewById(R.id.rc_send_bar).performClick();
        waitFor(() -> server.getUserMessages(uuid).size() == 2);
        // Only the first message of a new thread carries the identity_initiated_thread flag.
        assertFalse(server.getUserMessages(uuid).get(1).contains("identity_initiated_thread"));
    }

    @Test
    public void rowRules() throws Exception {
        long noon = today(12);
        // 120 unread messages in one thread, all later than noon, so the badge is capped and shows
        // 99+.
        for (int i = 0; i < 120; i++) {
            post("many", "agent", "Bob", "m" + i, noon + i);
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(noon * 1000);
        // Moves to January, or to February when today is in January, so the date falls in this
        // year but is never today; day 10 then shows as month and day.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) == 0 ? 1 : 0);
        c.set(Calendar.DAY_OF_MONTH, 10);
        String thisYear = new SimpleDateFormat("MMMM d", Locale.US).format(c.getTime());
        server.putThread("titled", "{\"title\": \"Old news\"}");
        post("titled", "agent", "Eve", "Hey", c.getTimeInMillis() / 1000);
        // Only year, month and day change, so a date in 2020 shows as month and year.
        c.set(2020, 0, 15);
        post("older", "agent", "Sam", "Bye", c.getTimeInMillis() / 1000);
        // Not at position 0, the titled thread is a row; 120 unread show as 99+
        openList("\\[Bob\\]\\[m119\\]" + TIME + "\\[99\\+\\] \\| \\[Eve\\]\\[Hey\\]\\[" + thisYear
                + "\\]\\[1\\] \\| \\[Sam\\]\\[Bye\\]\\[January 2020\\]\\[1\\] \\| ");
    }

    @Test
    public void toolbarBadgeCountsOtherThreadsAsHistoryArrives() throws Exception {
        post("a", "agent", "Bob", "Hi", 0);
        post("b", "agent", "Eve", "News", 0);
        openList(".*\\[Bob\\].*");
        tap("Bob");
        // The thread's one message is still unread right after opening; it is marked read later.
        assertEquals(1, server.getUnreadCount("a"));
        markedReadAfterDelay("a");
        activity.onBackPressed();
        // Bob's row has no badge once its thread has been read, while Eve's still shows 1.
        rows(".*\\[Bob\\]\\[Hi\\]" + TIME + " \\| \\[Eve\\]\\[News\\]" + TIME + "\\[1\\].*");
        // Reopened, the thread loads only what is new: the user's own message and two unread ones
        post("a", "user", "Ann", "Me", 0);
        post("a", "agent", "Bob", "One", 0);
        post("a", "agent", "Bob", "Two", 0);
        for (int i = 0; i < 4; i++) {
            post("b", "agent", "Eve", "More " + i, 0);
        }
        tap("Bob");
        // The server's 7 unread less this thread's 2 unread (not the 3 loaded): the other thread's 5
        waitFor(() -> "5".equals(text(R.id.rc_badge)));
    }

    /**
     * Lets 500 ms of main-looper time pass for the delayed mark-as-read, then waits until the
     * server reports the thread read and the store has no marking in flight.
     */
    private void markedReadAfterDelay(String thread) throws Exception {
        ChatController.MessageStore store = ChatSdk.getInstance().chatManager.controller.getMessageStore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> server.getUnreadCount(thread) == 0 && !store.isMarkingAsRead());
    }

    /**
     * Builds the JSON by concatenation, so name and text must hold no quotes or backslashes; with
     * at 0 createdAt is left out, and the server stamps the message itself.
     */
    private void post(String thread, String sender, String name, String text, long at) {
        server.postMessage(thread, sender, "{\"senderName\": \"" + name + "\", \"text\": \"" + text + "\""
                + (at > 0 ? ", \"createdAt\": " + at : "") + "}");
    }

    /**
     * Today at the given hour, with minutes and seconds set to zero, in local time and in seconds;
     * for example, today(12) is today at 12:00:00.
     */
    private static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private String openList(String pattern) throws Exception {
        // setup runs create, start, postCreate, resume and visible on a new activity.
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        return rows(pattern);
    }

    private androidx.fragment.app.Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private RecyclerView list() {
        return fragment("mitanix_activity_thread_fragment").getView().findViewById(R.id.dsdk_thread_list);
    }

    /** Waits for the list to show rows matching the pattern; answers their texts. */
    private String rows(String pattern) throws Exception {
        // A one-element array lets the lambda keep the last text it saw for the failure message.
        String[] seen = {null};
        try {
            waitFor(() -> {
                layout(activity.getWindow().getDecorView());
                // null while the list is hidden, for example while a chat is shown in its place.
                seen[0] = list().isShown() ? texts(list()) : null;
                return seen[0] != null && seen[0].matches(pattern);
            });
        } catch (AssertionError e) {
            // Replaces the bare timeout with the pattern and the last list text seen, so a failure
            // shows both.
            throw new AssertionError(pattern + " <> " + seen[0]);
        }
        return seen[0];
    }

    private View row(int position) {
        return list().getChildAt(position);
    }

    private void tap(String author) throws Exception {
        for (int i = 0; i < list().getChildCount(); i++) {
            // Clicks only the first row whose texts start with the author; if none match, nothing
            // is clicked and the wait below fails.
            if (texts(row(i)).startsWith("[" + author + "]")) {
                row(i).performClick();
                break;
            }
        }
        waitFor(() -> fragment("mitanix_activity_chat_fragment") != null && chatTexts().length() > 0);
    }

    private String chatTexts() {
        androidx.fragment.app.Fragment chat = fragment("mitanix_activity_chat_fragment");
        if (chat == null || chat.getView() == null) {
            return "";
        }
        layout(activity.getWindow().getDecorView());
        return texts(chat.getView().findViewById(R.id.rc_widget_message_master_list));
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Gives null for a hidden view, so assertions can tell a hidden view from one showing an
        // empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
