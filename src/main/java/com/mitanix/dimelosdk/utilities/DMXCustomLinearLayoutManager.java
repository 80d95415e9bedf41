package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager for a horizontal carousel whose height wraps its cards: the list keeps the
 * height of the tallest card laid out so far, so a taller card that scrolls in isn't cut off. A
 * new adapter (another message) starts again from its own cards.
 */
public class DMXCustomLinearLayoutManager extends LinearLayoutManager {
    private final RecyclerView recyclerView;

    public DMXCustomLinearLayoutManager(Context context, RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        keepTallestChild();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        keepTallestChild();
        return scrolled;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        recyclerView.setMinimumHeight(0);
    }

    private void keepTallestChild() {
        if (getOrientation() != HORIZONTAL) {
            return;
        }
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            tallest = Math.max(tallest, getDecoratedMeasuredHeight(child) + params.topMargin + params.bottomMargin);
        }
        final int needed = tallest + getPaddingTop() + getPaddingBottom();
        if (needed > recyclerView.getMinimumHeight()) {
            // Not during layout: a new minimum height asks for another one
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (needed > recyclerView.getMinimumHeight()) {
                        recyclerView.setMinimumHeight(needed);
                    }
                }
            });
        }
    }
}
