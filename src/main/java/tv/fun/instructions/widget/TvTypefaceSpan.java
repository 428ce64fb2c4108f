/*
 * Text span that applies a given typeface both when text is measured and when it is drawn, while
 * keeping the paint's current bold and italic style. applyTypeface reads the style from the
 * paint's existing typeface and builds a variant of the new face with that style. It then
 * simulates any bold or italic the variant cannot provide. The tab indicator uses it to render a
 * subtitle in the icon font.
 */
package tv.fun.instructions.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * This span changes the type face of a segment of text.
 */
public class TvTypefaceSpan extends MetricAffectingSpan implements ParcelableSpan {

    private Typeface typeface;

    /**
     * Creates a new {@link TvTypefaceSpan} with a static typeface.
     *
     * @param typeface face instance
     */
    public TvTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        // Measuring and drawing use the same typeface, so measured widths match the glyphs that
        // are drawn.
        applyTypeface(tp, typeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface newTypeface) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        // A paint without a typeface counts as normal style.
        if (old == null) {
            oldStyle = Typeface.NORMAL;
        } else {
            oldStyle = old.getStyle();
        }

        Typeface tf = Typeface.create(newTypeface, oldStyle);
        // Style bits requested but not provided by tf. Example: old style BOLD_ITALIC (3) with tf
        // style BOLD (1) gives fake = 3 & ~1 = 2, so only italic is simulated.
        int fake = oldStyle & ~tf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A horizontal skew of -0.25 slants the glyphs to imitate italic.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    @Override
    public int getSpanTypeId() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    @Override
    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }
}
