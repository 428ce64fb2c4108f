/*
 * Draws nothing but the view's GradientDrawable, anchored at the left edge. Without an Integer tag
 * nothing appears at all, because super.onDraw is never called.
 */
package com.obrilor.mediarender.remotemediarender.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按标签给出的宽度拉伸绘制圆角渐变图片。
 *
 */
public class ImageStretchView extends ImageView {
	/**
	 * Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the left
	 * corners are rounded.
	 */
	private final float[] leftCornerRadii = {15, 15, 0, 0, 0, 0, 15, 15};
	private final float[] allCornerRadii = {15, 15, 15, 15, 15, 15, 15, 15};
	
	public ImageStretchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		GradientDrawable bubble = (GradientDrawable)getDrawable();
		Integer x = (Integer)getTag();

		if (x != null)
		{
			int x0 = x.intValue();
			int width = getWidth();
			
			float[] corners;
			
			// Example with width 200: tag 190 gives 205 ≥ 200, so the full width with all corners
			// rounded; tag 100 gives 100 px; tag 5 is widened to 15.
			if (x0 + 15 >= width)
			{
				bubble.setBounds(0, 0, width, getHeight());
				corners = allCornerRadii;
			}
			else
			{
				bubble.setBounds(0, 0, Math.max(x0, 15), getHeight());
				corners = leftCornerRadii;
			}
			
			bubble.setCornerRadii(corners);
			bubble.draw(canvas);
		}
	}
}
