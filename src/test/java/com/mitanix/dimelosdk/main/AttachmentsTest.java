/*
 * Drives the chat screen's attachment features end to end under Robolectric, against the test
 * server of ChatTestSupport: picking an image from the panel, the gallery or the camera and
 * checking what is sent, asking for a location, and opening received images and files. The fake
 * Gallery provider and the shadow content resolver share the static stored buffer, so the bytes a
 * test writes to IMAGE are what the chat later queries and reads. Each test runs after setUp,
 * calls open, then taps with click and waits with shown, file or waitFor. The helpers provide and
 * answerPermission play the other apps and the permission dialog.
 */
package com.mitanix.dimelosdk.main;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import androidx.core.content.FileProvider;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest extends ChatTestSupport {
    /**
     * Row 7 of the external images table; Gallery.insert always answers this Uri, and the _id
     * column it reports matches the last path segment.
     */
    private static final Uri IMAGE = Uri.parse("content://media/external/images/media/7");
    /**
     * Static because Robolectric creates Gallery itself, and the provider must read the buffer
     * that setUp renews for each test; while it is empty the gallery has no image.
     */
    private static ByteArrayOutputStream stored;

    /** The device's MediaStore: one image, photo.png, once a test has put it in. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Every insert lands on IMAGE, so a MediaStore insert in a test gives back the Uri whose
         * streams setUp routes to stored.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return IMAGE; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Answers an empty cursor with the asked columns until something is stored, else one
            // row where _id is 7, the display name is photo.png and any other column, such as a
            // file path, is /DCIM/photo.png.
            if (stored.size() > 0) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String c : columns) {
                    row.add(c.equals("_id") ? (Object) 7 : c.equals(OpenableColumns.DISPLAY_NAME) ? "photo.png" : "/DCIM/photo.png");
                }
            }
            return cursor;
        }
    }

    /**
     * Fragments handed to the host's onLocationRequested, in order; the location test expects it
     * empty after a refusal and holding exactly this fragment after a grant.
     */
    private final List<ChatFragment> locationAsked = new ArrayList<>();
    private Application app;
    private ActivityController<ChatActivity> chat;
    private ChatActivity activity;
    private ChatFragment fragment;
    private View root;

    @Before
    public void setUp() throws Exception {
        // As on a device: a file:// Uri leaving the app throws FileUriExposedException
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        // FileProvider caches its roots; each test has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, hence setAccessible here and get(null) to reach
        // it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // With invalid data refused, Robolectric's BitmapFactory decodes bytes that are not a real
        // image to null, so only the PNG from png() turns into a drawable.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        stored = new ByteArrayOutputStream();
        // Registers Gallery under the media authority, the one used by IMAGE and by MediaStore's
        // external images Uri, so inserts and queries from the chat reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Writes to IMAGE go into stored; each read opens a new stream over stored's current
        // bytes, so the image can be read any number of times, each from its first byte.
        shadowOf(app.getContentResolver()).registerOutputStream(IMAGE, stored);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(IMAGE, () -> new ByteArrayInputStream(stored.toByteArray()));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        ChatSdk.getInstance().setThreadsEnabled(false);
        // Only onLocationRequested records anything; the other callbacks do nothing.
        ChatSdk.getInstance().setCallback(new ChatSdk.Callback() {
            @Override public void onChatCreated(ChatSdk sdk) { }
            @Override public void onChatDestroyed(ChatSdk sdk) { }
            @Override public void onMessageSending() { }
            @Override public void onSendError(ApiResult.Error error) { }
            @Override public void onMessagesUpdated() { }
            @Override public void onLocationRequested(ChatFragment f) { locationAsked.add(f); }
        });
    }

    /**
     * Grants the permissions before the activity exists, so the chat sees them from its creation;
     * open() with no argument grants nothing. setup takes the activity to a resumed, visible state
     * before the fragment is looked up by its tag.
     */
    private void open(String... granted) throws Exception {
        shadowOf(app).grantPermissions(granted);
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = chat.get();
        fragment = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        root = fragment.getView();
        waitFor(() -> ChatSdk.getInstance().chatManager.controller.isReady());
    }

    /**
     * A real 40 by 30 PNG, which decodes even though invalid image data is refused.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        // Runs what the click posted to the main looper, including work delayed by up to one
        // second of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the view once it is visible; an ImageView must also hold a drawable, which shows its
     * image finished loading. root is laid out again on each try.
     */
    private View shown(int id) throws Exception {
        waitFor(() -> {
            layout(root);
            View v = root.findViewById(id);
            return v != null && v.isShown() && (!(v instanceof ImageView) || ((ImageView) v).getDrawable() != null);
        });
        return root.findViewById(id);
    }

    /**
     * Exactly one user message must reach the server, carrying the name and content type as JSON.
     * The name is matched as a prefix: photo.png followed by a quote matches only that exact name,
     * while IMG_ matches any name that starts with it.
     */
    private void assertSent(String name, String type) throws Exception {
        waitFor(() -> server.getUserMessages(null).size() == 1);
        String sent = server.getUserMessages(null).get(0);
        assertTrue(sent, sent.contains("\"name\":\"" + name) && sent.contains("\"contentType\":\"" + type + "\""));
    }

    @Test
    public void picksAnImageInThePanelAndSendsIt() throws Exception {
        // Gallery.insert answers IMAGE, and writing to it fills stored, so from here on the
        // gallery lists photo.png.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(png());
        }
        open(WRITE_EXTERNAL_STORAGE);
        click(R.id.rc_attach);
        assertEquals(0f, root.findViewById(R.id.rc_wrapper).getTranslationY(), 0f);
        ViewGroup list = root.findViewById(R.id.rc_widget_attch_master_list);
        // The panel lists the single stored image and shows its thumbnail once it has decoded.
        waitFor(() -> {
            layout(root);
            return list.getChildCount() == 1 && ((ImageView) list.getChildAt(0)).getDrawable() != null;
        });
        View send = root.findViewById(R.id.rc_send_bar);
        list.getChildAt(0).performClick();
        // Choosing the thumbnail enables send; sending disables it again.
        assertTrue(send.isEnabled());
        send.performClick();
        assertFalse(send.isEnabled());
        assertSent("photo.png\"", "image/png");
        // The sent image then shows in the chat as a loaded attachment image.
        shown(R.id.attachment_image);
    }

    /** The chat started StartAndValidateAttachmentProvider with that param. */
    private IntentForResult providerStarted(int param) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StartAndValidateAttachmentProvider.class.getName(), started.intent.getComponent().getClassName());
        // A missing param extra reads as -1, which fails the check for 0 or 1.
        assertEquals(param, started.intent.getIntExtra("param", -1));
        return started;
    }

    /** Runs the provider, playing the app it starts, and hands its result back. */
    private void provide(int param, String action, Intent picked) throws Exception {
        IntentForResult started = providerStarted(param);
        // Builds the provider from the exact intent the chat started, as the system would.
        Activity provider = Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, started.intent).setup().get();
        // The provider in turn starts the picker or the camera; the action of its intent tells
        // which.
        Intent asked = shadowOf(provider).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // When the intent carries EXTRA_OUTPUT, writing a PNG there plays the camera app saving
        // its photo; a pick brings its Uri back in picked instead.
        if (output != null) {
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                out.write(png());
            }
        }
        // The provider must accept the result and finish with RESULT_OK; its result intent then
        // goes back to the chat as the answer to the request the chat started.
        shadowOf(provider).receiveResult(asked, Activity.RESULT_OK, picked);
        assertEquals(Activity.RESULT_OK, shadowOf(provider).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(provider).getResultIntent());
    }

    @Test
    public void galleryButtonSendsThePickedImage() throws Exception {
        // Writing before open makes the gallery query return photo.png from the start.
        stored.write(png());
        open(WRITE_EXTERNAL_STORAGE);
        click(R.id.rc_attach);
        click(R.id.rc_attachment_gallery);
        // Param 1 is the gallery: the provider must ask for ACTION_PICK, and the picked result
        // points at IMAGE.
        provide(1, Intent.ACTION_PICK, new Intent().setData(IMAGE));
        assertSent("photo.png\"", "image/png");
    }

    /** Answers the permission dialog the last tap opened. */
    private void answerPermission(String permission, boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        // Pops the for-result entry the permission request left, so later checks such as
        // providerStarted read what the chat starts after the answer.
        shadowOf(activity).getNextStartedActivityForResult();
        if (grant) {
            // Granting before the callback keeps the shadow's permission state in line with the
            // result passed in.
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void cameraAsksForThePermissionThenSendsThePhoto() throws Exception {
        open(WRITE_EXTERNAL_STORAGE);
        click(R.id.rc_attach);
        click(R.id.rc_attachment_camera);
        answerPermission(CAMERA, true);
        // Param 0 is the camera: the result intent carries no data, and the photo is what provide
        // wrote to EXTRA_OUTPUT.
        provide(0, MediaStore.ACTION_IMAGE_CAPTURE, null);
        assertSent("IMG_", "image/jpeg");
    }

    @Test
    public void locationButtonAsksTheHostAppOnceAllowed() throws Exception {
        open(WRITE_EXTERNAL_STORAGE);
        click(R.id.rc_attach);
        click(R.id.rc_attachment_location);
        // A refusal must not reach the host app.
        answerPermission(ACCESS_FINE_LOCATION, false);
        assertTrue(locationAsked.isEmpty());
        // Once the permission is granted outside the dialog, a second tap asks the host exactly
        // once, passing this fragment.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        click(R.id.rc_attachment_location);
        assertEquals(Arrays.asList(fragment), locationAsked);
    }

    /** Opens a chat whose agent sent that file; answers its url. */
    private String openWithFile(String name, String type, byte[] data) throws Exception {
        // The agent message is posted before open, so the chat shows it when it first loads.
        String file = server.addFile(name, type, data);
        server.postAgentMessage(null, "{\"text\": \"\", \"attachments\": [" + file + "]}");
        open();
        // Pulls the url value out of the attachment JSON: from text holding "url":"X" the capture
        // is X.
        return file.replaceAll(".*\"url\":\"([^\"]*)\".*", "$1");
    }

    @Test
    public void imageAttachmentOpensInTheAttachmentScreen() throws Exception {
        String url = openWithFile("cat.png", "image/png", png());
        // Tapping the loaded image must open AttachmentActivity with the file's url and name.
        shown(R.id.attachment_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("dataURL"));
        assertEquals("cat.png", intent.getStringExtra("fileName"));

        // Built from that intent, the screen must show the name as its title, in the colour the
        // intent carries, and load the full image.
        Activity screen = Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
        TextView title = screen.findViewById(R.id.dsdk_attachment_title);
        assertEquals("cat.png", title.getText().toString());
        assertEquals(intent.getIntExtra("navigationBarTitleColor", 0), title.getCurrentTextColor());
        waitFor(() -> ((ImageView) screen.findViewById(R.id.dsdk_attachment_full_image)).getDrawable() != null);
    }

    /** The file of that row of the chat. */
    private View file(int position) throws Exception {
        // Waits until the row at that adapter position is bound and its file layout is shown, then
        // returns that layout.
        RecyclerView list = root.findViewById(R.id.rc_widget_message_master_list);
        waitFor(() -> {
            layout(root);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            return row != null && row.itemView.findViewById(R.id.attachment_file_layout).isShown();
        });
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.attachment_file_layout);
    }

    /** The loading dialog shows, then the downloaded data is shared; back from the share, the dialog ends. */
    private void assertShared(byte[] data) throws Exception {
        // The loading dialog must already be up when the tap returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must hold exactly data: readFully fails on fewer bytes, and the -1
        // check fails on more.
        try (DataInputStream in = new DataInputStream(app.getContentResolver().openInputStream(stream))) {
            byte[] read = new byte[data.length];
            in.readFully(read);
            assertArrayEquals(data, read);
            assertEquals(-1, in.read());
        }
        // Cancelling the share must close the dialog.
        shadowOf(activity).receiveResult(share, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        chat.pause().resume(); // back from the share
    }

    @Test
    public void fileAttachmentOpensInAViewerOrIsDownloadedAndShared() throws Exception {
        // A few bytes that begin like a PDF, compared byte for byte after each download.
        byte[] data = "%PDF-1.4 notes".getBytes();
        List<String> queries = new CopyOnWriteArrayList<>();
        // The url points at a host other than the chat server; queries collects what that host is
        // asked.
        String away = outsideHost(data, queries) + "/away.pdf";
        server.postAgentMessage(null, "{\"attachments\": [{\"name\": \"away.pdf\", \"contentType\": \"application/pdf\", \"url\": \"" + away + "\"}]}");
        openWithFile("notes.pdf", "application/pdf", data);
        // With a viewer available, the first file, away.pdf, opens straight in it by its url.
        file(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(away, view.getDataString());

        chat.pause().resume(); // back from the viewer; now no app views PDFs
        // checkActivities(true) makes starting an intent that no app handles throw, so the chat
        // has to fall back to downloading the file and sharing it; it is switched off right after
        // the tap.
        shadowOf(app).checkActivities(true);
        file(0).performClick();
        shadowOf(app).checkActivities(false);
        assertShared(data);
        assertEquals(Arrays.asList("null"), queries); // the session token goes to no other host

        // The chat server's file needs the token: it is downloaded here, and no other app gets the token
        file(1).performClick();
        assertShared(data);
    }

    @Test
    public void failedDownloadEndsTheDialogAndAttachmentsOpenAgainInANewScreen() throws Exception {
        // The url names a path on the chat server that the test never added a file for, so the
        // download fails.
        server.postAgentMessage(null, "{\"attachments\": [{\"name\": \"gone.pdf\", \"url\": \"" + server.getUrl() + "/gone\"}]}");
        open();
        file(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A failed download must close the dialog by itself.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Recreating plays a configuration change: the activity and the fragment's view are new,
        // so both are looked up again.
        chat.recreate();
        activity = chat.get();
        root = activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment").getView();
        file(0).performClick();
        // The new dialog must belong to the new activity, not the destroyed one; its context wraps
        // the activity, hence the cast and getBaseContext.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
