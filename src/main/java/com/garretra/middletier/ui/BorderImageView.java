/*
 * An ImageView that, while showBorder is set, strokes a rectangle in the border paint over the
 * drawn image. Each setter invalidates the view so the change shows at once.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws a border of the given colour and width inside its edges when asked.
 */
public class BorderImageView extends ImageView {

	private Paint borderPaint = new Paint();
	private boolean showBorder = false;

	public BorderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int width) {
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setShowBorder(boolean showBorder) {
		this.showBorder = showBorder;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBorder) {
			// The stroke is centred on the rectangle's edge, so an inset of half the width keeps
			// the whole border inside the view; for example, width 4 draws from 2 to getWidth() -
			// 2.
			float half = borderPaint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
		}
	}
}
