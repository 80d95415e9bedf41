package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view whose picture is cut to the opaque area of a shape drawable (e.g. rounded top corners). */
public class DMXShapesImage extends AppCompatImageView {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable shape;

    public DMXShapesImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setShapeDrawable(Drawable shape) {
        this.shape = shape;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shape == null) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int saved = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        // The shape, drawn in a layer merged with DST_IN, keeps the picture only where the shape is
        canvas.saveLayer(0, 0, width, height, maskPaint);
        shape.setBounds(0, 0, width, height);
        shape.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
