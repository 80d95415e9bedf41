package animation;

import android.view.View;

/**
 * Slides a panel in and out along Y and cross-fades a view. A panel is shown when its
 * translationY is 0.
 */
public final class ViewAnimations {
    private static final long SLIDE_MILLIS = 200;
    private static final long FADE_MILLIS = 100;

    private ViewAnimations() {
    }

    public static void show(View view) {
        view.animate().translationY(0).setDuration(SLIDE_MILLIS);
    }

    /** Slides the view down by its own height, or by the screen height when it isn't laid out yet. */
    public static void hide(View view) {
        int distance = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        view.animate().translationY(distance).setDuration(SLIDE_MILLIS);
    }

    /** Fades the view out, runs {@code whileHidden} unless the view has left its window, and fades it back in. */
    public static void crossfade(final View view, final Runnable whileHidden) {
        view.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (view.isAttachedToWindow()) {
                    whileHidden.run();
                }
                view.animate().alpha(1f).setDuration(FADE_MILLIS);
            }
        });
    }
}
