/*
 * Adds nine plain child views, which it measures and places as a 3 by 3 grid, and reads touches
 * itself. A press clears the pattern, moves add each tile under the finger once, and lifting hands
 * the result to the fragment given through setFragmentReference. Press, release and cancel all
 * reset the pattern and the tile colours, so one swipe never carries into the next.
 */
package com.tellevia.vigodemo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tellevia.vigodemo.R;
import com.tellevia.vigodemo.fragment.PinSwipeFragment;

/**
 * A square grid of tiles for the swipe pattern. A swipe hands the numbers of the tiles it crossed,
 * in order (e.g. "0367"), to the fragment, or null when it crossed fewer than four.
 */
public class PatternLayout extends ViewGroup {

	private static final int SIDE = 3;
	private static final int MIN_TILES = 4;

	private final StringBuilder pattern = new StringBuilder();
	private PinSwipeFragment fragment;

	public PatternLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < SIDE * SIDE; i++) {
			addView(new View(context));
		}
		clearTiles();
	}

	public void setFragmentReference(PinSwipeFragment fragment) {
		this.fragment = fragment;
	}

	private void clearTiles() {
		pattern.setLength(0);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tile));
		}
	}

	private void cross(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View tile = getChildAt(i);
			if (x >= tile.getLeft() && x < tile.getRight() && y >= tile.getTop()
					&& y < tile.getBottom() && pattern.indexOf(Integer.toString(i)) < 0) {
				pattern.append(i);
				tile.setBackgroundColor(getResources().getColor(R.color.tile_crossed));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			clearTiles();
			cross(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Points batched between move events are crossed too, so a fast swipe does not skip a
			// tile.
			for (int h = 0; h < event.getHistorySize(); h++) {
				cross(event.getHistoricalX(h), event.getHistoricalY(h));
			}
			cross(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			// Taken before clearTiles empties the pattern; for example, crossing only tiles 0, 3
			// and 6 gives null.
			String entered = pattern.length() >= MIN_TILES ? pattern.toString() : null;
			clearTiles();
			if (fragment != null) {
				fragment.onPatternEntered(entered);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearTiles();
			break;
		}
		// Claims every touch, so the move and up events keep coming here.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int cell = Math.min(getMeasuredWidth(), getMeasuredHeight()) / SIDE;
		// Each tile is three quarters of a cell; on a 300 by 400 px layout a cell is 100 px and a
		// tile is 75 px.
		int spec = MeasureSpec.makeMeasureSpec(cell - cell / 4, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int cell = Math.min(right - left, bottom - top) / SIDE;
		// Centres the grid and adds an eighth of a cell, half the gap, so each tile sits in the
		// middle of its cell; for 300 by 400, startX = 0 + 12 = 12 and startY = 50 + 12 = 62.
		int startX = (right - left - cell * SIDE) / 2 + cell / 8;
		int startY = (bottom - top - cell * SIDE) / 2 + cell / 8;
		for (int i = 0; i < getChildCount(); i++) {
			int x = startX + (i % SIDE) * cell;
			int y = startY + (i / SIDE) * cell;
			getChildAt(i).layout(x, y, x + cell - cell / 4, y + cell - cell / 4);
		}
	}
}
