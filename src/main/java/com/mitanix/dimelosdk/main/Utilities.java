/*
 * Holds a span that applies one typeface to the text it covers.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class Utilities {

    private Utilities() {
    }

    /** Draws and measures the spanned text in the given typeface. */
    public static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        /**
         * Setting the typeface in both draw and measure states makes layout measure the same
         * glyphs that are drawn.
         */
        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
