/*
 * Loads drawables through ContextCompat and returns tinted copies of them through DrawableCompat.
 * The colour-resource variant resolves the colour first and then delegates to getTintedDrawable.
 */
package common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class DrawableUtils {

    private DrawableUtils() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /** The drawable, tinted with {@code color}; other users of the resource keep their colour. */
    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        // wrap followed by mutate gives the drawable its own state before the tint is set on it.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId)).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static Drawable getTintedDrawableFromResource(Context context, int resId, int colorResId) {
        // colorResId names a colour resource; it is resolved to a colour int before the tint is
        // set.
        return getTintedDrawable(context, resId, ContextCompat.getColor(context, colorResId));
    }
}
