package snap;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the items of a list to its start (or end) edge instead of its center, with a settable
 * snap speed and fling length.
 */
public class CarouselSnapHelper extends LinearSnapHelper {
    private final int gravity;
    private float millisecondsPerInch = 100f;
    private float maxFlingFraction = 1f;
    private boolean snapLastItem;
    private RecyclerView recyclerView;

    /** @param gravity the edge items snap to: Gravity.START, END, LEFT, RIGHT, TOP or BOTTOM */
    public CarouselSnapHelper(int gravity) {
        this.gravity = gravity;
    }

    /** Speed of the snap after a fling, in milliseconds per inch: lower is faster. */
    public void setScrollSpeed(float millisecondsPerInch) {
        this.millisecondsPerInch = millisecondsPerInch;
    }

    /** Longest fling, as a fraction of the list's width (or height). */
    public void setMaxFlingFraction(float fraction) {
        this.maxFlingFraction = fraction;
    }

    /**
     * When true, a list scrolled to its end, with its last item fully shown, stays there instead of
     * scrolling back to align the nearest item with the edge.
     */
    public void setSnapLastItem(boolean snapLastItem) {
        this.snapLastItem = snapLastItem;
    }

    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        int distance = distance(targetView, helper(layoutManager), alignsEnd(layoutManager));
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distance;
        } else {
            out[1] = distance;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper helper = helper(layoutManager);
        boolean end = alignsEnd(layoutManager);
        View closest = null;
        View last = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int childDistance = Math.abs(distance(child, helper, end));
            if (childDistance < closestDistance) {
                closestDistance = childDistance;
                closest = child;
            }
            if (layoutManager.getPosition(child) == layoutManager.getItemCount() - 1) {
                last = child;
            }
        }
        if (snapLastItem && last != null && helper.getDecoratedStart(last) >= helper.getStartAfterPadding()
                && helper.getDecoratedEnd(last) <= helper.getEndAfterPadding()) {
            return last;
        }
        return closest;
    }

    @Override
    public int[] calculateScrollDistance(int velocityX, int velocityY) {
        int[] distance = super.calculateScrollDistance(velocityX, velocityY);
        if (recyclerView != null) {
            int maxX = (int) (recyclerView.getWidth() * maxFlingFraction);
            int maxY = (int) (recyclerView.getHeight() * maxFlingFraction);
            distance[0] = Math.max(-maxX, Math.min(maxX, distance[0]));
            distance[1] = Math.max(-maxY, Math.min(maxY, distance[1]));
        }
        return distance;
    }

    @Override
    protected RecyclerView.SmoothScroller createScroller(final RecyclerView.LayoutManager layoutManager) {
        if (recyclerView == null || !(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int[] snap = calculateDistanceToFinalSnap(layoutManager, targetView);
                int time = calculateTimeForDeceleration(Math.max(Math.abs(snap[0]), Math.abs(snap[1])));
                if (time > 0) {
                    action.update(snap[0], snap[1], time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
    }

    private boolean alignsEnd(RecyclerView.LayoutManager layoutManager) {
        int absolute = Gravity.getAbsoluteGravity(gravity, layoutManager.getLayoutDirection());
        if (layoutManager.canScrollHorizontally()) {
            return (absolute & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        }
        return (absolute & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
    }

    private static int distance(View view, OrientationHelper helper, boolean end) {
        return end ? helper.getDecoratedEnd(view) - helper.getEndAfterPadding()
                : helper.getDecoratedStart(view) - helper.getStartAfterPadding();
    }

    private static OrientationHelper helper(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally() ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }
}
