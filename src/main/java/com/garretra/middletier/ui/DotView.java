/*
 * Draws a filled circle in the set colour with a thin grey ring on top. setColor invalidates the
 * view to redraw it.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round dot in the given colour, with a grey ring so that light colours show.
 */
public class DotView extends View {

	private int color = 0xFF000000;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DotView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius comes from the shorter side, so the dot stays round in a view that is not
		// square. Subtracting 1 keeps most of the 2-wide ring, which is centred on the circle's
		// edge, inside the view.
		float radius = Math.min(getWidth(), getHeight()) / 2f;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - 1, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(0xFF808080);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - 1, paint);
	}

}
