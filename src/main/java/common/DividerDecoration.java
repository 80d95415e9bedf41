/*
 * Gives every item a left gap and only the last item a right gap too, so n thumbnails get n + 1
 * equal gaps.
 */
package common;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Puts a small gap between the thumbnails of a horizontal list. */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public DividerDecoration(Context context) {
        // 4 dp in pixels, rounded, e.g. 8 px at density 2.0 or 11 px at 2.75.
        space = Math.round(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last adapter item, index itemCount - 1 (e.g. 9 of 10), gets the gap on its right as
        // well; vertical offsets stay 0.
        outRect.set(space, 0, parent.getChildAdapterPosition(view) == state.getItemCount() - 1 ? space : 0, 0);
    }
}
