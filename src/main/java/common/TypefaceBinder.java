package common;

import android.graphics.Typeface;
import android.os.Binder;

/** Carries a Typeface in a Bundle (putBinder / getBinder) to another screen of the same process. */
public class TypefaceBinder extends Binder {
    private final Typeface typeface;

    public TypefaceBinder(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
