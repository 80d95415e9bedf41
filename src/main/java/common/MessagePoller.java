package common;

import android.os.Handler;
import android.os.Looper;

/** Runs a load again a few seconds after the last one ended; one run is pending at a time. */
public class MessagePoller {

    public static final long INTERVAL_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean scheduled;
    private boolean sending;

    public MessagePoller(final Runnable load) {
        tick = new Runnable() {
            @Override
            public void run() {
                scheduled = false;
                load.run();
            }
        };
    }

    /** Runs the load after the interval, unless a run is pending already. */
    public void schedule() {
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    /** Drops the pending run. */
    public void stop() {
        handler.removeCallbacks(tick);
        scheduled = false;
    }

    /** A send started: its end loads anyway, so the pending run is dropped until complete(). */
    public void reset() {
        stop();
        sending = true;
    }

    /** The send ended. */
    public void complete() {
        sending = false;
    }

    /** True when nothing is going to load by itself: no run pending and no send under way. */
    public boolean shouldReload() {
        return !scheduled && !sending;
    }
}
