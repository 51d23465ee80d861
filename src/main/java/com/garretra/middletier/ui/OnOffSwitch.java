/*
 * A custom-drawn switch that flips its state on each click and then tells the listener. setOn only
 * redraws and never calls the listener, so code can set the state without feedback loops. The size
 * comes from onMeasure, and the look comes from the state and whether the view is enabled.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A two-state switch: a track with a knob on the left (off, grey) or on the
 * right (on, emerald). A tap turns it over and tells the listener; setOn only
 * shows the given state.
 */
public class OnOffSwitch extends View implements View.OnClickListener {

	private static final int ON_COLOR = 0xFF59D9A4;
	private static final int OFF_COLOR = 0xFFB0B0B0;

	private boolean on = false;
	private OnSwitchListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();

	public OnOffSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setListener(OnSwitchListener listener) {
		this.listener = listener;
	}

	public void setOn(boolean on) {
		this.on = on;
		invalidate();
	}

	@Override
	public void onClick(View v) {
		// The state is flipped first, so the listener receives the new value.
		setOn(!on);
		if (listener != null) {
			listener.onSwitchChanged(on);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// It asks for 52 by 28 dp, converted to pixels with the screen density; resolveSize lets
		// an exact or smaller size from the parent win.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight();
		float width = getWidth();
		float radius = height / 2;

		track.set(0, 0, width, height);
		paint.setColor(on ? ON_COLOR : OFF_COLOR);
		canvas.drawRoundRect(track, radius, radius, paint);

		paint.setColor(isEnabled() ? Color.WHITE : 0xFFE0E0E0);
		// The knob's centre sits one radius in from the chosen end. Its radius is 80% of half the
		// height, which leaves a rim of track colour around it.
		float knobX = on ? width - radius : radius;
		canvas.drawCircle(knobX, radius, radius * 0.8f, paint);
	}

}
