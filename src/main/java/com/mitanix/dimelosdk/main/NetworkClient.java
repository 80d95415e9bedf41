/*
 * Runs HTTP requests on a cached pool of daemon threads and hands each outcome to the main looper.
 * send calls onStart on the caller's thread and registers GET calls in the shared calls set. The
 * worker then opens the connection, writes any body, reads the answer or error stream, and builds
 * either a parsed result or a RequestError. The posted runnable drops the call from the set and
 * reports one of onFailure or onSuccess, then onFinish. cancelAll marks registered calls and
 * disconnects them, and the main-thread check turns their outcome into CANCELLED.
 */
package com.mitanix.dimelosdk.main;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** HTTP calls on a background executor; every callback runs on the main looper. */
public class NetworkClient {

    /** No answer (connection failed). */
    public static final int NETWORK_ERROR = -1;
    /** An answer that could not be read. */
    public static final int BAD_ANSWER = -2;
    /** A load cancelled by cancelAll() before its answer was delivered. */
    public static final int CANCELLED = -3;

    /**
     * Callers see, in order: onStart, then exactly one of onFailure or onSuccess, then onFinish.
     * The last three run on the main looper. In this class fromCache is always false.
     */
    public interface Callback<T> {
        void onStart();

        void onFinish();

        void onFailure(RequestError error);

        void onSuccess(T result, boolean fromCache);
    }

    public static class RequestError {
        /** The HTTP status, or NETWORK_ERROR, BAD_ANSWER, CANCELLED. */
        public final int code;
        public final String message;

        public RequestError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /** Turns an answer's body into a result; runs on the background thread. */
    interface Parser<T> {
        T parse(byte[] body) throws Exception;
    }

    /**
     * Shared between the worker, which sets connection, and cancelAll, which sets cancelled and
     * reads connection. Both fields are volatile so each thread sees the other's write.
     */
    private static class Call {
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
    }

    /**
     * A cached pool creates a thread per concurrent request and reuses idle ones. Daemon threads
     * do not keep the JVM from exiting.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "chat-network");
            t.setDaemon(true);
            return t;
        }
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds only cancellable GET calls, always accessed under its own monitor. Entries are removed
     * on the main thread once their outcome is posted.
     */
    private final Set<Call> calls = new HashSet<>();

    /** Sends a request (a JSON body when body isn't null); onStart runs at once. */
    <T> void send(final String method, final String url, final byte[] body, final Parser<T> parser,
                  final Callback<T> callback) {
        callback.onStart();
        final Call call = new Call();
        if ("GET".equals(method)) { // only loads can be cancelled: a send ends with the server's answer
            synchronized (calls) {
                calls.add(call);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                RequestError error = null;
                try {
                    // MalformedURLException is an IOException, so a bad URL is reported as
                    // NETWORK_ERROR, not BAD_ANSWER.
                    HttpURLConnection c = (HttpURLConnection) new URL(escape(url)).openConnection();
                    // The connection is published before cancelled is read. Either cancelAll sees
                    // this connection and disconnects it, or this check sees the flag, so a cancel
                    // can't slip between them.
                    call.connection = c;
                    if (call.cancelled) {
                        throw new IOException("cancelled");
                    }
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    c.setRequestMethod(method);
                    if (body != null) {
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = c.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    int status = c.getResponseCode();
                    // For statuses of 400 or more the body comes from getErrorStream. That stream
                    // may be null, which readAll turns into an empty array.
                    byte[] answer = readAll(status < 400 ? c.getInputStream() : c.getErrorStream());
                    if (status >= 400) {
                        error = new RequestError(status, new String(answer, StandardCharsets.UTF_8));
                    } else {
                        result = parser.parse(answer);
                    }
                    c.disconnect();
                } catch (IOException e) {
                    // Also catches the failure caused by cancelAll's disconnect; the main-thread
                    // check then reports it as CANCELLED instead.
                    error = new RequestError(NETWORK_ERROR, String.valueOf(e));
                } catch (Exception e) {
                    // Any other exception, such as one thrown by the parser, becomes BAD_ANSWER.
                    error = new RequestError(BAD_ANSWER, String.valueOf(e));
                }
                final T r = result;
                final RequestError err = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (calls) {
                            calls.remove(call);
                        }
                        // Checked before err so a cancelled call reports CANCELLED even if a
                        // result or other error was read.
                        if (call.cancelled) {
                            callback.onFailure(new RequestError(CANCELLED, "cancelled"));
                        } else if (err != null) {
                            callback.onFailure(err);
                        } else {
                            callback.onSuccess(r, false);
                        }
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /** Cancels every load in flight: each reports CANCELLED instead of its answer. */
    void cancelAll() {
        synchronized (calls) {
            for (Call call : calls) {
                call.cancelled = true;
                HttpURLConnection c = call.connection;
                if (c != null) {
                    c.disconnect();
                }
            }
        }
    }

    /** Percent-encodes what a URI can't hold (e.g. the '|' of a map's markers), as Android's client does. */
    private static String escape(String url) {
        // Works on UTF-8 bytes. Non-ASCII bytes are negative as Java bytes, so they pass the c <=
        // ' ' test and are encoded. For example 'é' becomes %C3%A9, a space %20 and '|' %7C. Other
        // ASCII, including '%', is kept, so escapes already in the URL survive.
        StringBuilder b = new StringBuilder();
        for (byte c : url.getBytes(StandardCharsets.UTF_8)) {
            if (c <= ' ' || "\"<>\\^`{|}".indexOf(c) >= 0) {
                b.append(String.format("%%%02X", c & 0xff));
            } else {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream. With a non-empty buffer it never returns 0, so
        // the loop ends only there.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
