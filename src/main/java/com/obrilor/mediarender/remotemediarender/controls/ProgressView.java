/*
 * Draws a progress bar from a three-layer drawable: layer 0 in full, layer 1 cut to
 * secondaryProgress/max of the width, and layer 2 cut to progress/max. setProgress treats -1 as
 * "keep current" and raises the secondary value to at least progress. It redraws only when
 * progress or max changes. If the drawable is not a LayerDrawable, nothing is drawn.
 */
package com.obrilor.mediarender.remotemediarender.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProgressView extends ImageView {
	private final static float[] leftCornerRadii = {15, 15, 2, 2, 2, 2, 15, 15};
	private final static float[] allCornerRadii = {15, 15, 15, 15, 15, 15, 15, 15};
	private int progress = 0;
	private int secondaryProgress = 0;
	private int max = 1;
	private LayerDrawable layerDrawable = null;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (drawable instanceof LayerDrawable) {
				layerDrawable = (LayerDrawable) drawable;
			}
		}
	}

	private void drawLayer(Canvas canvas, Drawable drawable) {
		drawable.draw(canvas);
	}

	/**
	 * Only GradientDrawable layers are drawn. Example with width 300 and max 1000: value 500 gives
	 * a 150 px bar that is mostly round on the left. Value 960 gives x0 288, and 303 ≥ 300 selects
	 * full width with all corners round. Value 0 still draws 15 px.
	 */
	private void drawClippedLayer(Canvas canvas, Drawable drawable, int value) {
		if (drawable == null) {
			return;
		} else if (!(drawable instanceof GradientDrawable)) {
			return;
		}

		GradientDrawable bubble = (GradientDrawable) drawable;
		int width = getWidth();
		int x0 = (int) (width * ((float) value / max));
		float[] corners;

		if (x0 + 15 >= width) {
			bubble.setBounds(0, 0, width, getHeight());
			corners = allCornerRadii;
		} else {
			bubble.setBounds(0, 0, Math.max(x0, 15), getHeight());
			corners = leftCornerRadii;
		}

		bubble.setCornerRadii(corners);
		bubble.draw(canvas);
	}

	public void setProgress(int progress, int secondProgress, int max) {
		boolean needsReDraw = false;

		if (progress != -1) {
			needsReDraw = true;
			this.progress = progress;
		}

		if (max != -1) {
			needsReDraw = true;
			this.max = max;
		}

		if (secondProgress != -1)
		{
			this.secondaryProgress = secondProgress;
		}
		if (this.secondaryProgress < this.progress)
		{
			this.secondaryProgress = this.progress;
		}

		if (needsReDraw) {
			invalidate();
		}
	}

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable layer;

		if (layerDrawable != null) {
			layer = layerDrawable.getDrawable(0);
			drawLayer(canvas, layer);
			layer = layerDrawable.getDrawable(1);
			drawClippedLayer(canvas, layer, secondaryProgress);
			layer = layerDrawable.getDrawable(2);
			drawClippedLayer(canvas, layer, progress);
		}
	}
}
