/*
 * Draws a tooltip: a rounded rectangle in the upper half of the view with a downward arrow whose
 * tip is at arrowOffset, plus text centred in the rectangle. The stroked outline also continues as
 * a stem below the arrow. showTip moves the view so the arrow points at a given spot and stores
 * the text. onDraw then strokes, fills and writes the text, all reusing bubbleRect and bubblePath.
 */
package com.obrilor.mediarender.remotemediarender.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class TipTextView extends View
{
	private Paint strokePaint = null;
	private Paint fillPaint = null;
	private Paint textPaint = null;
	private RectF bubbleRect = null;
	private RectF cornerRect = null;
	private Path bubblePath = null;
	private String tipText = null;
	private Rect textBounds = null;
	/**
	 * Horizontal position of the arrow tip inside this view, set by showTip.
	 */
	private float arrowOffset = -1;

	public TipTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		fillPaint = new Paint();
		fillPaint.setColor(0x00EEEEEE);
		// setAlpha replaces the colour's alpha byte, so the fill is drawn at 51 and the stroke at
		// 136 of 255.
		fillPaint.setAlpha(51);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setColor(0x00FFFFFF);
		strokePaint.setAlpha(136);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);

		bubbleRect = new RectF();
		cornerRect = new RectF();
		bubblePath = new Path();
		bubblePath.setFillType(Path.FillType.EVEN_ODD);

		textPaint = new Paint();
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(dpToPx(16));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);

		textBounds = new Rect();
	}

	private int dpToPx(float dp)
	{
		// scaledDensity follows the user's font scale, and adding 0.5 rounds, so 16 dp at 2.0
		// gives 32 px.
		return (int)(dp * getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	private void drawBubbleFill(Canvas canvas)
	{
		bubblePath.reset();

		int dispWidth, dispHeight;
		int arrowWidth = 15;
		int arrowHeight = 20;
		int cornerRadius = 10;
		float x, y;

		dispWidth = getWidth();
		dispHeight = getHeight();
		// The rectangle is inset by the corner radius and uses half the height, leaving the lower
		// half for the arrow. Example: 120x80 gives left 10, top 10, right 109 and bottom 29, with
		// the arrow tip at 48.
		bubbleRect.left = cornerRadius;
		bubbleRect.top = cornerRadius;
		bubbleRect.right = bubbleRect.left + dispWidth - cornerRadius * 2 - 1;
		bubbleRect.bottom = bubbleRect.top + dispHeight / 2 - cornerRadius * 2 - 1;
		bubblePath.addRoundRect(bubbleRect, cornerRadius, cornerRadius, Path.Direction.CW);

		x = this.arrowOffset;
		y = bubbleRect.bottom + arrowHeight - 1;
		bubblePath.moveTo(x - arrowWidth + 1, bubbleRect.bottom);
		bubblePath.lineTo(x, y);
		bubblePath.lineTo(x + arrowWidth - 1, bubbleRect.bottom);

		canvas.drawPath(bubblePath, fillPaint);
	}

	/**
	 * Traces the outline clockwise from the top-left arc, opening the bottom edge where the arrow
	 * joins it.
	 */
	private void drawBubbleStroke(Canvas canvas)
	{
		bubblePath.reset();

		int dispWidth, dispHeight;
		int arrowWidth = 15;
		int arrowHeight = 20;
		int cornerRadius = 10;
		float arrowLeft, arrowRight, arrowBottom;

		dispWidth = getWidth();
		dispHeight = getHeight();
		bubbleRect.left = cornerRadius;
		bubbleRect.top = cornerRadius;
		bubbleRect.right = bubbleRect.left + dispWidth - cornerRadius * 2 - 1;
		bubbleRect.bottom = bubbleRect.top + dispHeight / 2 - cornerRadius * 2 - 1;

		cornerRect.left = bubbleRect.left;
		cornerRect.top = bubbleRect.top;
		cornerRect.right = cornerRect.left + cornerRadius * 2 - 1;
		cornerRect.bottom = cornerRect.top + cornerRadius * 2 - 1;
		bubblePath.addArc(cornerRect, 180, 90);

		bubblePath.lineTo(bubbleRect.right - cornerRadius + 1, bubbleRect.top);
		cornerRect.offsetTo(bubbleRect.right - cornerRadius * 2 + 1, bubbleRect.top);
		bubblePath.addArc(cornerRect, 270, 90);

		bubblePath.lineTo(bubbleRect.right, bubbleRect.bottom - cornerRadius + 1);
		cornerRect.offsetTo(bubbleRect.right - cornerRadius * 2 + 1, bubbleRect.bottom - cornerRadius * 2 + 1);
		bubblePath.addArc(cornerRect, 0, 90);

		arrowLeft = this.arrowOffset - arrowWidth;
		arrowRight = this.arrowOffset + arrowWidth;
		arrowBottom = bubbleRect.bottom + arrowHeight - 1;

		bubblePath.lineTo(arrowRight - 1, bubbleRect.bottom);
		bubblePath.lineTo(arrowOffset, arrowBottom);
		// Goes down from the tip to cornerRadius above the view's bottom and back, drawing a stem.
		// At height 80 it ends at y 69.
		bubblePath.lineTo(arrowOffset, getHeight() - 1 - cornerRadius);

		bubblePath.lineTo(arrowOffset, arrowBottom);
		bubblePath.lineTo(arrowLeft + 1, bubbleRect.bottom);
		bubblePath.lineTo(bubbleRect.left + cornerRadius - 1, bubbleRect.bottom);
		cornerRect.offsetTo(bubbleRect.left, bubbleRect.bottom - cornerRadius * 2 + 1);
		bubblePath.addArc(cornerRect, 90, 90);

		bubblePath.lineTo(bubbleRect.left, bubbleRect.top + cornerRadius - 1);

		canvas.drawPath(bubblePath, strokePaint);
	}

	private void drawTipText(Canvas canvas)
	{
		if (tipText == null)
		{
			return;
		}

		// Needs bubbleRect computed by a draw method earlier in the same onDraw.
		textPaint.getTextBounds(tipText, 0, tipText.length(), textBounds);
		float centerX, centerY, x, y;

		centerX = (bubbleRect.left + bubbleRect.right) / 2;
		centerY = (bubbleRect.top + bubbleRect.bottom) / 2;
		x = centerX - textBounds.width() / 2 + 1;
		y = centerY + textBounds.height() / 2 - 1;
		canvas.drawText(tipText, x, y, textPaint);
	}

	public void showTip(float x, float y, String text, int leftMargin, int rightMargin)
	{
		float thisViewX;
		float thisViewY;
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		// Centres the view on x and puts its bottom row on y. Example: width 100, x 30 and
		// leftMargin 0 give -19, which is clamped to 0. arrowOffset becomes 30, so the arrow still
		// points at x.
		thisViewX = x - viewWidth / 2 + 1;
		thisViewY = y - viewHeight + 1;
		// 保持提示框在左右边界之内，箭头仍指向 x
		if (thisViewX < leftMargin) {
			thisViewX = leftMargin;
		} else if (thisViewX > rightMargin - viewWidth) {
			thisViewX = rightMargin - viewWidth;
		}
		this.arrowOffset = x - thisViewX;

		setX(thisViewX);
		setY(thisViewY);
		tipText = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The stroke comes first so the translucent fill lies over it. The text relies on
		// bubbleRect set by these calls.
		drawBubbleStroke(canvas);
		drawBubbleFill(canvas);
		drawTipText(canvas);
		super.onDraw(canvas);
	}
}
