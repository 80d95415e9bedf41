/*
 * Renders agent messages that carry templates, locations and attachments in ChatActivity, then
 * checks the views each kind produces and what tapping them does. open() posts every message
 * before the activity starts and waits until the last one has a bound row. row() lays out the
 * window again on each call so view holders exist before lookup. Images come from image() and are
 * served by the stub server through addFile; the JSON it returns is pasted into messages, and its
 * id links a card to its image. tap() and after400ms() run the main looper so clicks and delayed
 * effects complete before assertions.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Cards, carousels, choices, quick replies, locations and attachments as ChatActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class RichMessagesTest extends ChatTestSupport {
    /**
     * Kept so a test can pause and resume the activity, as when returning from a browser.
     */
    private ActivityController<ChatActivity> chat;
    private RecyclerView list;

    private void open(String... messages) throws Exception {
        ChatSdk.getInstance().setThreadsEnabled(false);
        // Messages are posted in order and appear in that order as list positions 0, 1, and so on.
        for (String m : messages) {
            server.postAgentMessage(null, m.replace('\'', '"'));
        }
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        list = chat.get().findViewById(R.id.rc_widget_message_master_list);
        // row() lays out on every check, so this also binds all earlier rows.
        waitFor(() -> row(messages.length - 1) != null);
    }

    private View row(int position) {
        layout(chat.get().getWindow().getDecorView());
        // Returns null until the RecyclerView has bound a holder for that adapter position.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static void tap(View v) {
        // performClick returns true only when a click listener ran; idling then runs any work the
        // listener posted.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void after400ms() {
        // Moves the looper clock forward 400 ms, running delayed tasks due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private TextView choice(int position, String title) {
        // Only direct TextView children of card_choices are searched, by exact title; a missing
        // title fails the test.
        ViewGroup choices = row(position).findViewById(R.id.card_choices);
        for (int i = 0; i < choices.getChildCount(); i++) {
            View v = choices.getChildAt(i);
            if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no choice " + title);
    }

    private WebViewDialogFragment dialog() {
        // Idling first lets pending fragment transactions commit; returns null when no web view
        // dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        return (WebViewDialogFragment) chat.get().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
    }

    private void closeDialog() {
        tap(dialog().getDialog().findViewById(R.id.web_view_close_area));
        assertNull(dialog());
    }

    /**
     * The height left for the chat is the display height minus the status bar and navigation bar;
     * web view dialog heights are measured against it.
     */
    private int chatHeight() {
        return ViewUtils.getDisplayHeight(chat.get()) - ViewUtils.getStatusBarHeight(chat.get())
                - ViewUtils.getNavigationBarHeight(chat.get(), true);
    }

    /**
     * A blank image of the given size; tests tell images apart by width.
     */
    private static byte[] image(String format, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private static String id(String attachment) throws Exception {
        return new JSONObject(attachment).getString("id");
    }

    /**
     * count is 1-based and waits for that many user messages, then parses the latest one.
     */
    private JSONObject sent(int count) throws Exception {
        waitFor(() -> server.getUserMessages(null).size() == count);
        return new JSONObject(server.getUserMessages(null).get(count - 1));
    }

    /**
     * Returns 0 while no bitmap is shown, so a non-zero width means the image has loaded.
     */
    private static int width(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private int rows() {
        // Counts adapter items, including rows that are not laid out.
        return list.getAdapter().getItemCount();
    }

    private static URLSpan link(TextView view) {
        // Requires exactly one link span in the text.
        URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class);
        assertEquals(1, spans.length);
        return spans[0];
    }

    @Test
    public void cardsShowTheirTextsAndOpenTheirUrl() throws Exception {
        // A 40×30 GIF, so its width confirms that the card image has loaded.
        String gif = server.addFile("a.gif", "image/gif", image("gif", 40, 30));
        open("{'template': {'type': 'richLink', 'card': {'title': 'Rich', 'url': 'https://example.com/page', 'linkTitle': 'Read more'}}}",
                "{'cardAttachments': [" + gif + "], 'template': {'type': 'card', 'card': {'title': 'Card', 'subtitle': 'Sub',"
                        + " 'url': 'https://shop.example.org/x', 'target': 'webview', 'imageId': '" + id(gif) + "'}}}");
        // A rich link shows its title and link title.
        assertEquals("[Rich][Read more]", texts(row(0).findViewById(R.id.card_body)));
        // The card shows the host of its URL, not the full address.
        assertEquals("[Card][Sub][shop.example.org]", texts(row(1).findViewById(R.id.card_body)));

        // The rich link has no target, so it opens through an ACTION_VIEW intent; the card's
        // webview target opens the dialog instead.
        tap(row(0).findViewById(R.id.card_content));
        Intent view = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        chat.pause().resume(); // back from the browser
        tap(row(1).findViewById(R.id.card_content));
        assertEquals("https://shop.example.org/x", dialog().getArguments().getString("url"));

        View play = row(1).findViewById(R.id.card_play_button);
        ImageView image = row(1).findViewById(R.id.card_image);
        // The play button is checked once the still frame has loaded; tapping it hides the button
        // and swaps the drawable.
        waitFor(() -> width(image) == 40);
        Object still = image.getDrawable();
        assertEquals(View.VISIBLE, play.getVisibility());
        tap(play);
        assertEquals(View.GONE, play.getVisibility());
        waitFor(() -> image.getDrawable() != still);
    }

    @Test
    public void carouselListsCardsSideBySideAtTheFirstImageHeight() throws Exception {
        // tall is 20×40 (portrait) and wide is 40×20 (landscape).
        String tall = server.addFile("t.png", "image/png", image("png", 20, 40));
        String wide = server.addFile("w.png", "image/png", image("png", 40, 20));
        open("{'cardAttachments': [" + tall + ", " + wide + "], 'template': {'type': 'carousel', 'items': ["
                + "{'title': 'One', 'imageId': '" + id(tall) + "'}, {'title': 'Two', 'imageId': '" + id(wide) + "'}]}}",
                "{'cardAttachments': [" + wide + "], 'template': {'type': 'carousel', 'items': ["
                + "{'title': 'Three'}, {'title': 'Four', 'imageId': '" + id(wide) + "'}]}}");
        RecyclerView carousel = row(0).findViewById(R.id.carousel_list);
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) carousel.getLayoutManager()).getOrientation());
        // Each card is a row of the inner horizontal list, so each title is followed by " | ".
        assertEquals("[One] | [Two] | ", texts(carousel));
        // The first card's image is portrait, so both cards take the portrait height, even the one
        // with the landscape image.
        int portrait = chat.get().getResources().getDimensionPixelSize(res.Dimens.cardImageHeightPortrait);
        for (int i = 0; i < 2; i++) {
            assertEquals(portrait, carousel.getChildAt(i).findViewById(R.id.card_image_layout).getLayoutParams().height);
        }
        // A first card without an image: the others keep their own image's height
        RecyclerView second = row(1).findViewById(R.id.carousel_list);
        assertEquals("[Three] | [Four] | ", texts(second));
        // With no image on the first card, the second card takes the landscape height of its own
        // image.
        assertEquals(chat.get().getResources().getDimensionPixelSize(res.Dimens.cardImageHeightLandscape),
                second.getChildAt(1).findViewById(R.id.card_image_layout).getLayoutParams().height);
    }

    @Test
    public void eachMessageShowsItsOwnAvatarAndOtherHostsGetNoToken() throws Exception {
        // Sizes 10, 20 and 30 let each ImageView be matched to its source by bitmap width.
        String ann = server.addFile("ann.png", "image/png", image("png", 10, 10));
        String bob = server.addFile("bob.png", "image/png", image("png", 20, 20));
        List<String> queries = new CopyOnWriteArrayList<>();
        // The outside host records each request's raw query; String.valueOf turns a missing query
        // into "null".
        String away = outsideHost(image("png", 30, 30), queries) + "/card.png";
        open("{'text': 'Ann here', 'avatar': " + ann + "}", "{'text': 'Bob here', 'avatar': " + bob + "}",
                "{'cardAttachments': [{'id': 'c1', 'url': '" + away + "', 'contentType': 'image/png'}],"
                        + " 'template': {'type': 'card', 'card': {'title': 'Away', 'imageId': 'c1'}}}");
        ImageView card = row(2).findViewById(R.id.card_image);
        waitFor(() -> width(row(0).findViewById(R.id.avatar)) == 10 && width(row(1).findViewById(R.id.avatar)) == 20
                && width(card) == 30);
        // The third message has no avatar, so its avatar view stays empty and does not reuse an
        // earlier sender's image.
        assertNull(((ImageView) row(2).findViewById(R.id.avatar)).getDrawable());
        // Exactly one request reached the other host, and it carried no query string.
        assertEquals(Arrays.asList("null"), queries);
    }

    @Test
    public void cardChoicesSendPostbacksAndOpenUrlsOneAtATime() throws Exception {
        open("{'template': {'type': 'card', 'card': {'title': 'Q', 'choices': [{'title': 'Yes', 'payload': 'p1', 'action': 'a1'},"
                + " {'type': 'url', 'title': 'Open', 'url': 'https://example.com/o', 'target': 'webview'}]}}}");
        TextView yes = choice(0, "Yes");
        // Tapping a choice briefly changes its colour; it returns after 400 ms, and a postback
        // adds no row at once.
        int color = yes.getCurrentTextColor();
        tap(yes);
        assertNotEquals(color, yes.getCurrentTextColor());
        assertEquals(1, rows());
        after400ms();
        assertEquals(color, yes.getCurrentTextColor());
        JSONObject m = sent(1);
        // text, data and action come from the choice's title, payload and action.
        assertEquals("Yes p1 a1", m.getString("text") + " " + m.getString("data") + " " + m.getString("action"));

        tap(choice(0, "Open"));
        after400ms();
        // Without webViewHeight, the dialog fills the whole chat height.
        assertEquals(chatHeight(), dialog().getArguments().getInt("contentViewHeight"));
        tap(choice(0, "Yes"));
        after400ms();
        // The list now has two rows; the second postback is only expected after the dialog is
        // closed and Yes is tapped again.
        assertEquals(2, rows());
        closeDialog();
        tap(choice(0, "Yes"));
        after400ms();
        sent(2);
    }

    @Test
    public void urlChoicesOpenAtTheirHeightOrInAnotherApp() throws Exception {
        open("{'template': {'type': 'card', 'card': {'choices': ["
                + "{'type': 'url', 'title': 'T', 'url': 'https://a.example/', 'target': 'webview', 'webViewHeight': 'tall'},"
                + "{'type': 'url', 'title': 'C', 'url': 'https://b.example/', 'target': 'current', 'webViewHeight': 'compact'},"
                + "{'type': 'url', 'title': 'App', 'url': 'myapp://open'}]}}}");
        tap(choice(0, "T"));
        after400ms();
        // tall takes 0.75 and compact takes 0.5 of the chat height, truncated by the int cast:
        // 1700 gives 1275 and 850.
        assertEquals((int) (chatHeight() * 0.75), dialog().getArguments().getInt("contentViewHeight"));
        closeDialog();
        tap(choice(0, "C"));
        after400ms();
        assertEquals((int) (chatHeight() * 0.5), dialog().getArguments().getInt("contentViewHeight"));
        closeDialog();
        // A URL that is not a web address opens another app through an intent, with no dialog and
        // no new row.
        tap(choice(0, "App"));
        after400ms();
        assertNull(dialog());
        assertEquals("myapp://open", shadowOf(chat.get()).getNextStartedActivity().getDataString());
        assertEquals(1, rows());
    }

    @Test
    public void quickRepliesSendTheChoiceAndGiveBackTheInput() throws Exception {
        open("{'text': 'Pick one', 'template': {'type': 'picker', 'card': {'showComposer': true,"
                + " 'choices': [{'title': 'A', 'payload': 'pa'}, {'title': 'B', 'payload': 'pb'}]}}}");
        View composer = chat.get().findViewById(R.id.rc_action_bar_compose);
        ViewGroup picker = row(0).findViewById(R.id.collection_picker);
        assertEquals("[A][B]", texts(picker));
        // The composer stays hidden while quick replies wait. Tapping one disables the picker,
        // shows the composer again and sends the title with its payload.
        assertEquals(View.GONE, composer.getVisibility());
        tap(picker.getChildAt(1));
        assertFalse(picker.isEnabled());
        assertEquals(View.VISIBLE, composer.getVisibility());
        JSONObject m = sent(1);
        assertEquals("B pb", m.getString("text") + " " + m.getString("data"));
        waitFor(() -> row(1) != null);
        // Once the reply arrives as row 1, the first row no longer shows the picker.
        assertNull(row(0).findViewById(R.id.collection_picker));
    }

    @Test
    public void locationShowsTheStaticMapAndOpensAMapApp() throws Exception {
        ChatSdk.getInstance().setGoogleMapsKey("k23456789012345678901234567890123456789");
        // A key plus a maps URL on the stub server lets the static map load from it.
        ChatSdk.getInstance().setMapsUrl(server.getUrl());
        // Registers an activity that handles geo VIEW intents, so tapping the map resolves to it.
        ComponentName maps = new ComponentName("maps.app", "maps.app.Main");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        apps.addActivityIfNotPresent(maps);
        apps.addIntentFilterForActivity(maps, geo);
        open("{'location': {'latitude': 48.85, 'longitude': 2.35, 'name': 'Paris', 'radius': 500}}");
        ImageView map = row(0).findViewById(R.id.map_image);
        // The map bitmap is 500 px wide once the stub server's image is shown.
        waitFor(() -> width(map) == 500);
        tap(map);
        // The geo URI carries latitude, longitude and the place name as its query.
        assertEquals("geo:48.85,2.35?q=Paris", shadowOf(chat.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationWithoutMapsKeyLinksToThePlace() throws Exception {
        // With no maps key, the location shows as linked text that searches by name, and the
        // loading indicator is hidden.
        open("{'location': {'latitude': 48.85, 'longitude': 2.35, 'name': 'Paris'}}");
        TextView text = row(0).findViewById(R.id.bubble_text);
        assertEquals("Paris", text.getText().toString());
        assertTrue(link(text).getURL(), link(text).getURL().endsWith("/maps/search/?api=1&query=Paris"));
        assertEquals(View.GONE, row(0).findViewById(R.id.map_loading).getVisibility());
    }

    @Test
    public void eachLocationLinksToItsOwnPlaceWhenTheMapCannotLoad() throws Exception {
        ChatSdk.getInstance().setGoogleMapsKey("k23456789012345678901234567890123456789");
        // A maps URL under an unreachable path, so neither map image loads.
        ChatSdk.getInstance().setMapsUrl(server.getUrl() + "/unreachable");
        open("{'location': {'latitude': 45.76, 'longitude': 4.86, 'name': 'Lyon Part-Dieu'}}",
                "{'location': {'latitude': -16.8, 'longitude': 179.98, 'name': 'Taveuni'}}");
        waitFor(() -> row(0).findViewById(R.id.bubble_text).isShown() && row(1).findViewById(R.id.bubble_text).isShown());
        // Each row falls back to its own place name: the first row ends with one name, the second
        // with the other.
        assertTrue(texts(list), texts(list).matches(".*\\[Lyon Part-Dieu\\] \\| .*\\[Taveuni\\] \\| "));
    }

    @Test
    public void attachmentsShowImagesFilesAndLinks() throws Exception {
        String png = server.addFile("p.png", "image/png", image("png", 60, 30));
        // 2048 bytes is shown as "2 KB", and 1536 × 1024 bytes as "1.5 MB".
        String pdf = server.addFile("notes.pdf", "application/pdf", new byte[2048]);
        String big = server.addFile("big.zip", "application/zip", new byte[1536 * 1024]);
        open("{'text': 'See https://example.com/doc', 'attachments': [" + png + "]}", "{'attachments': [" + pdf + "]}",
                "{'attachments': [" + big + "]}");
        // A URL inside the message text becomes its single link.
        assertEquals("https://example.com/doc", link((TextView) row(0).findViewById(R.id.bubble_text)).getURL());
        ImageView image = row(0).findViewById(R.id.attachment_image);
        waitFor(() -> width(image) == 60);
        // The image view is sized to attachmentMaxWidth, not to the 60 px width of the image.
        assertEquals(chat.get().getResources().getDimensionPixelSize(res.Dimens.attachmentMaxWidth), image.getLayoutParams().width);
        assertEquals("[notes.pdf - 2 KB]", texts(row(1).findViewById(R.id.attachment_file_layout)));
        assertEquals("[big.zip - 1.5 MB]", texts(row(2).findViewById(R.id.attachment_file_layout)));
    }
}
