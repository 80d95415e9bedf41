/*
 * Lays out quick-reply chips in wrapping rows and lets the user select one at a time. setItems
 * builds a TextView per PickerItem from the look fields as they are at that moment, so later
 * setter calls don't restyle existing chips. onMeasure measures every chip and sums row heights.
 * onLayout splits the chips into rows again with its final width and shifts each row by the
 * horizontal part of the gravity. A click marks one chip selected and reports its item and index,
 * and clicks are ignored while the picker is disabled.
 */
package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitanix.dimelosdk.main.PickerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick-reply chips laid out in rows that wrap, each row aligned by the gravity. Tapping a chip
 * selects it and tells the listener. Set the look before {@link #setItems}.
 */
public class DMXCollectionPicker extends LinearLayout {

    public interface OnItemClickListener {
        /**
         * position is the item's index in the list last given to setItems.
         */
        void onItemClick(PickerItem item, int position);
    }

    private OnItemClickListener listener;
    // Not initialised here: LinearLayout's constructor may already call setGravity
    private int gravity;
    private float textSize;
    private int textColor;
    private int selectedTextColor;
    private int borderWidth;
    private int borderColor;
    private int selectedBorderColor;
    private int backgroundColorNormal;
    private int backgroundColorPressed;
    private int itemHorizontalMargin;
    private int itemVerticalMargin;
    private int textPaddingLeft;
    private int textPaddingTop;
    private int textPaddingRight;
    private int textPaddingBottom;
    private Typeface textFont;

    public DMXCollectionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default is 14 sp converted to pixels, since the setter and createChip treat textSize
        // as pixels. At scaled density 2 this is 28 px.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
    }

    public void setTextSize(float px) {
        textSize = px;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
    }

    public void setBorderWidth(int px) {
        borderWidth = px;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setSelectedBorderColor(int color) {
        selectedBorderColor = color;
    }

    public void setLayoutBackgroundColorNormal(int color) {
        backgroundColorNormal = color;
    }

    public void setLayoutBackgroundColorPressed(int color) {
        backgroundColorPressed = color;
    }

    public void setItemHorizontalMargin(int px) {
        itemHorizontalMargin = px;
    }

    public void setItemVerticalMargin(int px) {
        itemVerticalMargin = px;
    }

    public void setTextPaddingLeft(int px) {
        textPaddingLeft = px;
    }

    public void setTextPaddingTop(int px) {
        textPaddingTop = px;
    }

    public void setTextPaddingRight(int px) {
        textPaddingRight = px;
    }

    public void setTexPaddingBottom(int px) {
        textPaddingBottom = px;
    }

    public void setTextFont(Typeface font) {
        textFont = font;
    }

    @Override
    public void setGravity(int gravity) {
        // Stored for onLayout, which places rows by it; requestLayout makes the new value take
        // effect.
        super.setGravity(gravity);
        this.gravity = gravity;
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Replaces the chips; the picker starts enabled with nothing selected. */
    public void setItems(List<PickerItem> items) {
        removeAllViews();
        // Re-enables a picker that was disabled, because chip clicks check isEnabled. Chips are
        // added in list order, so each child index equals its position.
        setEnabled(true);
        for (int i = 0; i < items.size(); i++) {
            addView(createChip(items.get(i), i));
        }
    }

    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
    }

    private TextView createChip(final PickerItem item, final int position) {
        TextView chip = new TextView(getContext());
        chip.setText(item.title);
        chip.setGravity(Gravity.CENTER);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The first matching state set wins, and the empty set matches any state, so it must come
        // last. Selected or pressed chips use selectedTextColor.
        chip.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {android.R.attr.state_pressed}, {}},
                new int[]{selectedTextColor, selectedTextColor, textColor}));
        if (textFont != null) {
            chip.setTypeface(textFont);
        }
        chip.setPadding(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
        StateListDrawable background = new StateListDrawable();
        // Same order as the text colours. Selected and pressed share the pressed fill and differ
        // only in border colour.
        background.addState(new int[]{android.R.attr.state_selected}, chipShape(backgroundColorPressed, selectedBorderColor));
        background.addState(new int[]{android.R.attr.state_pressed}, chipShape(backgroundColorPressed, borderColor));
        background.addState(new int[]{}, chipShape(backgroundColorNormal, borderColor));
        chip.setBackground(background);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the picker's enabled state, not the chip's.
                if (!isEnabled()) {
                    return;
                }
                // Clearing before selecting keeps at most one chip selected.
                clearSelection();
                view.setSelected(true);
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
            }
        });
        return chip;
    }

    private GradientDrawable chipShape(int fillColor, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        shape.setStroke(borderWidth, strokeColor);
        // Larger than any chip: the ends are half circles
        shape.setCornerRadius(100 * getResources().getDisplayMetrics().density);
        return shape;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width nothing wraps. Half of MAX_VALUE leaves room for rows() to add
        // a margin and a width without int overflow.
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE / 2 : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            // Each chip is measured against the picker's width spec with unbounded height, so it
            // takes its natural height.
            measureChild(getChildAt(i), widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int width = 0;
        int height = 0;
        List<List<View>> rows = rows(available);
        for (List<View> row : rows) {
            width = Math.max(width, rowWidth(row));
            height += rowHeight(row);
        }
        // Margins go only between rows, so three rows add two margins.
        height += itemVerticalMargin * Math.max(0, rows.size() - 1);
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The final width may differ from the one measured against, so rows are computed again
        // here.
        int available = right - left - getPaddingLeft() - getPaddingRight();
        // getAbsoluteGravity turns START and END into LEFT or RIGHT for the current layout
        // direction.
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int y = getPaddingTop();
        for (List<View> row : rows(available)) {
            int free = available - rowWidth(row);
            // With available 300 and a row 200 wide, free is 100. RIGHT starts the row at padding
            // plus 100, CENTER_HORIZONTAL at padding plus 50, and anything else at the padding. A
            // chip wider than available sits alone in its row, and free goes negative.
            int x = getPaddingLeft() + (horizontal == Gravity.RIGHT ? free : horizontal == Gravity.CENTER_HORIZONTAL ? free / 2 : 0);
            for (View child : row) {
                // Every chip is placed at the row's top y, so chips shorter than the row's tallest
                // are top-aligned.
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + itemHorizontalMargin;
            }
            y += rowHeight(row) + itemVerticalMargin;
        }
    }

    /** The visible chips, split into rows no wider than {@code available}. */
    private List<List<View>> rows(int available) {
        List<List<View>> rows = new ArrayList<>();
        List<View> row = null;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE chips take no space and are never in a row, so rowWidth and rowHeight ignore
            // them.
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            // The first visible chip always opens a row, even when it is wider than available.
            // With available 300, margin 8 and widths 120, 120 and 80, the running widths are 120,
            // then 248, then 336. That last one exceeds 300, so the 80-wide chip starts a second
            // row.
            if (row == null || x + itemHorizontalMargin + childWidth > available) {
                row = new ArrayList<>();
                rows.add(row);
                x = childWidth;
            } else {
                x += itemHorizontalMargin + childWidth;
            }
            row.add(child);
        }
        return rows;
    }

    private int rowWidth(List<View> row) {
        // A row of n chips has n-1 margins. rows() never creates an empty row, so this is never
        // negative.
        int width = itemHorizontalMargin * (row.size() - 1);
        for (View child : row) {
            width += child.getMeasuredWidth();
        }
        return width;
    }

    private int rowHeight(List<View> row) {
        // A row is as tall as its tallest chip.
        int height = 0;
        for (View child : row) {
            height = Math.max(height, child.getMeasuredHeight());
        }
        return height;
    }
}
