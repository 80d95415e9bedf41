package com.mitanix.dimelosdk.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import chatserver.ChatServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A stub chat server per test, the SDK pointed at it, and waits that let the main looper run. */
public abstract class ChatTestSupport {
    protected ChatServer server;
    private HttpServer outside;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0);
        server.start();
        server.setJwt("token");
        ChatSdk.initialize(RuntimeEnvironment.getApplication(), server.getUrl()).setJwt("token");
    }

    @After
    public void stopServer() {
        server.stop();
        if (outside != null) {
            outside.stop(0);
        }
    }

    /** Another host than the chat server's: answers every request with body and keeps each one's query. */
    protected String outsideHost(byte[] body, List<String> queries) throws IOException {
        outside = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        outside.createContext("/", exchange -> {
            queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        outside.start();
        return "http://127.0.0.1:" + outside.getAddress().getPort();
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Lays the view out on a phone-sized screen so that RecyclerViews bind their rows. */
    protected static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The visible texts under a view, in order: "[a][b]" per row, rows split by " | " for a list. */
    protected static String texts(View view) {
        StringBuilder b = new StringBuilder();
        collect(view, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0) {
            b.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
                if (v instanceof androidx.recyclerview.widget.RecyclerView) {
                    b.append(" | ");
                }
            }
        }
    }
}
