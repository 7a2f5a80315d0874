/*
 * Draws a ring whose look follows the state given to setState: nothing in state 0, an orange arc
 * that grows from the top in state 1, and a dark grey quarter arc that circles in any other state.
 * Each draw measures the time since the last setState against the duration, and it schedules the
 * next frame while the animation is still moving.
 */
package com.tellevia.vigodemo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.tellevia.vigodemo.R;

/**
 * The ring around the record button. State 0 is idle (empty), 1 recording (the ring fills over the
 * duration) and 2 processing (an arc runs round once per duration until the state changes).
 */
public class ProgressCircle extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int state;
	private int durationMs;
	private long startTime;

	public ProgressCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
	}

	public void setState(int state, int durationMs) {
		this.state = state;
		this.durationMs = durationMs;
		startTime = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (state == 0 || durationMs <= 0) {
			return;
		}
		// The stroke is centred on the oval's edge, so insetting by half its width on every side
		// keeps the whole stroke inside the view.
		float inset = paint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		float fraction = (float) (SystemClock.uptimeMillis() - startTime) / durationMs;
		if (state == 1) {
			paint.setColor(getResources().getColor(R.color.orange));
			canvas.drawArc(bounds, -90, 360 * Math.min(fraction, 1f), false, paint);
		} else {
			paint.setColor(getResources().getColor(R.color.dark_grey));
			// The fractional part restarts the run each duration: at 2.25 durations the quarter
			// arc starts at -90 + 90 = 0 degrees.
			canvas.drawArc(bounds, -90 + 360 * (fraction % 1f), 90, false, paint);
		}
		// Recording stops redrawing once the ring is full, while processing keeps redrawing until
		// setState changes the state.
		if (state == 2 || fraction < 1f) {
			postInvalidateOnAnimation();
		}
	}
}
