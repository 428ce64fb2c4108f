/*
 * When checked, draws a check icon after the normal radio button drawing. The icon is placed using
 * a right padding read from the tag, but never starts left of the point half the text width past
 * the centre.
 */
package com.obrilor.mediarender.remotemediarender.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.obrilor.mediarender.AppResources;

public class RightIconRadioButton extends RadioButton
{
	public RightIconRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private static Bitmap scaleBitmap(Bitmap src, int dstWidth)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap dst;
		float scale;
		Matrix matrix = new Matrix();

		// One factor on both axes keeps the aspect ratio, so the height follows the new width.
		scale = (float)dstWidth / w;
		matrix.postScale(scale, scale);
		dst = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
		return dst;
	}
	private void drawCheckIcon(Canvas canvas)
	{
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), AppResources.DrawableResources.settings_radio_check);
		int dispWidth, dispHeight;
		int paddingRight;
		int left;
		int top;

		dispWidth = getWidth();
		dispHeight = getHeight();
		// The tag must be a numeric String giving the gap from the right edge.
		paddingRight = Integer.parseInt((String)getTag());

		int bmpWidth, bmpHeight;
		int textWidth;
		int minLeft;

		bmpWidth = bmp.getWidth();
		bmpHeight = bmp.getHeight();
		bmp = scaleBitmap(bmp, bmpWidth / 2);
		bmpWidth = bmp.getWidth();
		bmpHeight = bmp.getHeight();
		textWidth = (int)getPaint().measureText(getText().toString()) + 1;

		// Example: width 400, padding 20 and a 40 px icon give left 340. With 300 px of text,
		// minLeft is 200+150+5 = 355, so the icon moves to 355.
		left = dispWidth - paddingRight - bmpWidth;
		minLeft = dispWidth / 2 + textWidth / 2 + 5;

		if (left < minLeft)
		{
			left = minLeft;
		}

		top = dispHeight / 2 - bmpHeight / 2;

		canvas.drawBitmap(bmp, left, top, getPaint());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (isChecked())
		{
			drawCheckIcon(canvas);
		}
	}
}
