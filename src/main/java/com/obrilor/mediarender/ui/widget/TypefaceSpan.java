package com.obrilor.mediarender.ui.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that swaps in a given typeface for both measuring and drawing, keeping the paint's existing
 * bold/italic request.
 */
public class TypefaceSpan  extends MetricAffectingSpan{

    private Typeface typeface;
    /**
     * Creates a span that draws and measures text with the given {@link Typeface}.
     */
    public TypefaceSpan(Typeface typeface) {
         this.typeface = typeface;
    }
    @Override 
    public void updateMeasureState(TextPaint p) {
         applyTypeface(p, typeface);
    }

    @Override 
    public void updateDrawState(TextPaint tp) {
         applyTypeface(tp, typeface);
    }

    /**
     * Applies the typeface in the paint's current style, faking bold and italic
     * where the resulting typeface does not provide them.
     */
    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            // A paint with no typeface counts as NORMAL style, so nothing is faked.
            oldStyle = Typeface.NORMAL;
        } else {
            oldStyle = old.getStyle();
        }

        Typeface styled = Typeface.create(tf, oldStyle);
        // Style bits the paint asks for but the created typeface lacks. For example, BOLD_ITALIC
        // against a result that is only bold leaves ITALIC to fake.
        int fake = oldStyle & ~styled.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // Negative skew slants glyphs to the right to imitate italic.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(styled);
    }
}
