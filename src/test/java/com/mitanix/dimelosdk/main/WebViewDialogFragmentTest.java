/*
 * Shows WebViewDialogFragment over the chat activity, with threads off, and checks how it loads,
 * titles, closes and steps back. open() shows the dialog with a default style and a close callback
 * that counts into closes, then takes the WebView as the container's first child. js() invokes
 * methods of the page's JavaScript bridge by name, as a page script would. Each step idles the
 * main looper afterwards so that queued loads and dismissals have run before the assertions.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogFragmentTest extends ChatTestSupport {
    private FragmentActivity activity;
    private WebViewDialogFragment dialog;
    private int closes;

    @Before
    public void openChat() {
        ChatSdk.getInstance().setThreadsEnabled(false);
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    private WebView open(String url) {
        dialog = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("contentViewHeight", 800);
        dialog.setArguments(args);
        ChatStyle style = new ChatStyle();
        style.loadDefaults(activity, activity.getResources());
        // The lambda counts every close callback, so tests can check the callback fired rather
        // than only that the dialog is gone.
        dialog.showDialog(style, activity.getSupportFragmentManager(), true, "tall", url, () -> closes++);
        idleMainLooper();
        ViewGroup container = dialog.getDialog().findViewById(R.id.web_view_container);
        return (WebView) container.getChildAt(0);
    }

    private void js(WebView web, String method, Object... args) throws Exception {
        // The bridge object is the one registered under EMWebviewMessageHandler; its declared
        // methods include non-public ones, hence setAccessible, and every method with that name is
        // invoked with the given arguments.
        Object bridge = shadowOf(web).getJavascriptInterface("EMWebviewMessageHandler");
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idleMainLooper();
    }

    private boolean shown() {
        // The dialog counts as shown while a fragment with its tag is still in the manager.
        return activity.getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog") != null;
    }

    @Test
    public void loadsUrlAndShowsThePageTitle() throws Exception {
        WebView web = open(server.getUrl() + "/page");
        assertEquals(server.getUrl() + "/page", shadowOf(web).getLastLoadedUrl());
        js(web, "setTitle", "Opening hours");
        assertEquals("Opening hours", ((TextView) dialog.getDialog().findViewById(R.id.web_view_title)).getText().toString());
    }

    @Test
    public void closesThroughCloseAreaAndJsClose() throws Exception {
        open("https://example.test/a");
        dialog.getDialog().findViewById(R.id.web_view_close_area).performClick();
        idleMainLooper();
        // Checks only that the callback ran at least once, not an exact count.
        assertTrue(closes > 0);
        assertFalse(shown());

        closes = 0;
        WebView web = open("https://example.test/b");
        js(web, "close");
        assertTrue(closes > 0);
        assertFalse(shown());
    }

    @Test
    public void offlineMarksReloadAndLoadsOnceConnected() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the dialog must not load the page.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView web = open("https://example.test/c");
        assertNull(shadowOf(web).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast makes the dialog load the URL it held back while offline.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMainLooper();
        assertEquals("https://example.test/c", shadowOf(web).getLastLoadedUrl());

        // The reload is spent: a later broadcast loads nothing more
        web.loadUrl("https://example.test/next");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMainLooper();
        assertEquals("https://example.test/next", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backKeyStepsBackThroughHistoryThenCloses() {
        WebView web = open("https://example.test/d");
        // With history available, back goes back inside the page and the dialog stays open.
        shadowOf(web).setCanGoBack(true);
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleMainLooper();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shown());

        shadowOf(web).setCanGoBack(false);
        // Without history, the same key closes the dialog.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleMainLooper();
        assertFalse(shown());
    }
}
