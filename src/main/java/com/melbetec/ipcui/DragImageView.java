/*
 * Moves the view under the finger by adding each move's screen-space delta to its current edges,
 * then relaying it out directly. The drag area comes from setScreen_W and setScreen_H, which must
 * be set before dragging. Until they are set, the area is 0x0 and keepIn pins the view at the
 * origin.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView the finger drags about, kept within the screen area set by setScreen_W/H.
 */
public class DragImageView extends ImageView {
	private Activity mActivity;
	private int screen_W, screen_H;
	/**
	 * These hold the raw screen position of the previous event, updated on every event so the
	 * first move is measured from the touch-down.
	 */
	private int lastX, lastY;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw coordinates are used because the view itself moves, so view-relative coordinates
		// would shift under the finger.
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int left = keepIn(getLeft() + x - lastX, screen_W - getWidth());
			int top = keepIn(getTop() + y - lastY, screen_H - getHeight());
			layout(left, top, left + getWidth(), top + getHeight());
		}
		lastX = x;
		lastY = y;
		// Returning true on the touch-down keeps the following move events coming to this view.
		return true;
	}

	/**
	 * Limits an edge to between 0 and room (room is negative when the view is larger).
	 */
	private static int keepIn(int edge, int room) {
		// With room 300, an edge of 350 becomes 300 and -20 becomes 0. With room -100, an edge of
		// -150 becomes -100 and 10 becomes 0.
		return Math.max(Math.min(0, room), Math.min(Math.max(0, room), edge));
	}
}
