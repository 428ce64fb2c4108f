/*
 * ImageView that shows every image through a RoundImageDrawable built from a style and radius read
 * from XML. Drawables, bitmaps and resources set on it are wrapped or decoded into that drawable.
 * The scale type is kept in a field and pushed into the drawable, while the base ImageView is
 * mostly set to FIT_XY, so the drawable does its own fitting.
 */
package tv.fun.instructions.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.fun.instructions.AppResources;

public class RoundImageView extends ImageView {
	private int roundStyle = 0;
	private int roundRadius = 0;
	private Drawable drawable;
	private ScaleType scaleType = ScaleType.FIT_CENTER;

    private Callback callback;

	/**
	 * Ordered to match the integer values of android:scaleType in XML, so the attribute value
	 * indexes straight into this array.
	 */
	private static final ScaleType[] scaleTypes;

    static {
        scaleTypes = new ScaleType[] {
                ScaleType.MATRIX,
                ScaleType.FIT_XY,
                ScaleType.FIT_START,
                ScaleType.FIT_CENTER,
                ScaleType.FIT_END,
                ScaleType.CENTER,
                ScaleType.CENTER_CROP,
                ScaleType.CENTER_INSIDE,
        };
    }

	public RoundImageView(Context context) {
		super(context);
		init(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		float density = context.getResources().getDisplayMetrics().density;
		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.RoundImageView);
			roundStyle = a.getInteger(AppResources.Styleable.RoundImageView_roundStyle, 0);
			roundRadius = a.getDimensionPixelSize(AppResources.Styleable.RoundImageView_roundRadius, 0);
			if (roundRadius <= 0) {
                // A missing or non-positive radius falls back to the default from TabResources.
                roundRadius = TabResources.getDefaultRoundRadius();
            }
			// The source is read after the style and radius, so the wrap in setImageDrawable uses
			// them.
			Drawable src = a.getDrawable(AppResources.Styleable.RoundImageView_android_src);
			if (src != null) {
                setImageDrawable(src);
            }

			int index =  a.getInt(AppResources.Styleable.RoundImageView_android_scaleType, -1);
			if (index >= 0) {
                // For example, centerCrop in XML reads as 6 and selects CENTER_CROP.
                setScaleType(scaleTypes[index]);
			} else {
                setScaleType(ScaleType.FIT_CENTER);
            }
			applyRoundDrawable();
			a.recycle();
		} else {
			roundRadius *= density;
		}
	}

	private void applyRoundDrawable() {
	    applyScaleType(drawable);
    }

    private void applyScaleType(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // Only round drawables receive the scale type; a null or other drawable is left unchanged.
        if (drawable instanceof RoundImageDrawable) {
            RoundImageDrawable roundImgDrawable = (RoundImageDrawable) drawable;
            roundImgDrawable.setScaleType(scaleType);
        }
    }

    @Override
	public ScaleType getScaleType() {
		return scaleType;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		assert (scaleType != null);
		// Acts only when the type changes; setting the current type again does nothing.
		if (this.scaleType != scaleType) {
		    this.scaleType = scaleType;
		    switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    // The chosen type reaches the round drawable through applyRoundDrawable, and
                    // the base view only stretches the drawable across its bounds.
                    super.setScaleType(ScaleType.FIT_XY);
                    break;

                default:
                    super.setScaleType(scaleType);
                    break;
            }
            applyRoundDrawable();
            invalidate();
		}
	}

    @Override
	public void setImageDrawable(Drawable drawable) {
		// Wrapped with the current style and radius, then given the stored scale type before the
		// base view shows it.
		this.drawable = RoundImageDrawable.wrapDrawable(drawable, roundStyle, roundRadius);
		applyRoundDrawable();
		super.setImageDrawable(this.drawable);

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			this.drawable = new RoundImageDrawable(bm, roundStyle, roundRadius);
			applyRoundDrawable();
			super.setImageDrawable(this.drawable);
		} else {
			// A null bitmap clears both the stored drawable and the shown image.
			this.drawable = null;
			super.setImageDrawable(null);
		}
	}

	@Override
	public void setImageResource(int resId) {
		// An id of 0 is ignored and the current image stays; any other id is decoded to a bitmap
		// and passed through setImageBitmap.
		if (resId != 0) {
			setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
		}
	}

    public void setCallBack(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
    }

}
