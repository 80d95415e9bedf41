/*
 * Caps the height a parent offers before LinearLayout measures its children, so the children are
 * laid out within the cap rather than clipped after it.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that is never taller than its maximum height (0: no maximum). */
public class DMXMaxHeightLinearLayout extends LinearLayout {
    private int maxHeightPx;

    public DMXMaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeightPx(int maxHeightPx) {
        // Setting the same value again does nothing; a new value asks for a layout so that the
        // next onMeasure applies it.
        if (this.maxHeightPx != maxHeightPx) {
            this.maxHeightPx = maxHeightPx;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeightPx > 0) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // UNSPECIFIED has no usable size, so the cap becomes the size; otherwise the smaller
            // one wins, e.g. a parent offering 900 px with a 600 px cap gives 600.
            int capped = mode == MeasureSpec.UNSPECIFIED ? maxHeightPx : Math.min(size, maxHeightPx);
            // EXACTLY stays exact at the capped size, while AT_MOST and UNSPECIFIED both become
            // AT_MOST, so content shorter than the cap still wraps.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(capped, mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
