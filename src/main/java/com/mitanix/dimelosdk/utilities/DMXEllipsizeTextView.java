package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/** A text view that shows as many lines as its height holds and ends the last one with an ellipsis. */
public class DMXEllipsizeTextView extends AppCompatTextView {
    /** The line limit of the layout, and the lower one set to fit the height (0: none set). */
    private final int layoutMaxLines;
    private int fittedLines;

    public DMXEllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -1 when the layout limits the height in pixels rather than in lines
        layoutMaxLines = getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE;
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // A new text gets the layout's limit back: it may fit in more lines than the last one
        if (fittedLines > 0) {
            fittedLines = 0;
            setMaxLines(layoutMaxLines);
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int available = getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        int lines = Math.max(1, available / Math.max(1, getLineHeight()));
        if (getLayout() != null && getLayout().getLineCount() > lines) {
            fittedLines = lines;
            setMaxLines(lines);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
