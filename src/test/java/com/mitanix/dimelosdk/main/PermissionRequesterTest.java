/*
 * Checks three outcomes of PermissionRequester on a running ChatActivity. It asks the system when
 * nothing is granted, shows an explanation dialog instead when a rationale is due, and returns
 * true without asking when the permission is already held. Both entry points are exercised, one
 * from the activity and one from the chat fragment. Robolectric shadows record the permission
 * requests, dialogs and started activities that the assertions read.
 */
package com.mitanix.dimelosdk.main;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest extends ChatTestSupport {
    private ChatActivity activity;
    private Fragment chat;

    @Before
    public void openChat() {
        ChatSdk.getInstance().setThreadsEnabled(false);
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Uses the tag under which ChatActivity adds its chat fragment.
        chat = activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
    }

    @Test
    public void freshAppAsksTheSystemWithTheOrdinalAsCode() {
        // From the chat (its answer opening the camera: AttachmentsTest)
        assertFalse(PermissionRequester.requestPermissionFromFragment(chat, PermissionRequester.Permission.CAMERA));
        // A request made from the fragment is recorded on its host activity's shadow.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);

        // false means nothing is granted yet and a system request is pending.
        assertFalse(PermissionRequester.requestPermission(activity, PermissionRequester.Permission.LOCATION));
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // LOCATION is asked with request code 1, its ordinal in the enum.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void afterDenialShowsRationaleWhoseButtonOpensAppSettings() {
        // When a rationale is due, no system request is made; a dialog is shown instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertFalse(PermissionRequester.requestPermissionFromFragment(chat, PermissionRequester.Permission.CAMERA));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected title goes through the SDK's localized lookup, with the bundled resource as
        // fallback.
        String title = ChatSdk.getInstance().getLocalizedString(activity, "permission_explanation_title",
                R.string.permission_explanation_title);
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.contains("[" + title + "]"));
        assertTrue(shown.contains(activity.getString(R.string.permission_camera_explanation)));
        // The positive button opens settings; idling lets the click's work run before the started
        // intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void grantedPermissionReturnsTrueWithoutAsking() {
        // Once granted, both entry points return true, and neither a request nor a dialog is
        // recorded.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        assertTrue(PermissionRequester.requestPermission(activity, PermissionRequester.Permission.LOCATION));
        assertTrue(PermissionRequester.requestPermissionFromFragment(chat, PermissionRequester.Permission.LOCATION));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
