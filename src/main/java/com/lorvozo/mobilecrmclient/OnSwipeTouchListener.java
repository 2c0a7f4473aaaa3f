/*
 * Turns a fast, mostly horizontal fling into a left or right swipe callback while still passing
 * every touch to the view. A GestureDetector is fed from onTouch, and the inner listener decides
 * whether the motion counts as a swipe.
 */
package com.lorvozo.mobilecrmclient;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft or onSwipeRight for a horizontal fling on the view it is set on. Callers
 * override the two methods.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	/**
	 * Both thresholds are raw pixels, not density-independent units, so on denser screens a
	 * physically shorter swipe passes.
	 */
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;
	private final GestureDetector _gestureDetector;

	public OnSwipeTouchListener(Context context) {
		_gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The view handles the touch as well, so a list keeps its item clicks.
		boolean viewHandled = view.onTouchEvent(event);
		return _gestureDetector.onTouchEvent(event) || viewHandled;
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Taking the down event lets the fling that follows reach this detector.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// For example, a fling from x=50 to x=200 while y moves 30, at velocityX 400, has
			// diffX 150. That is above 100 and above |diffY|, so onSwipeRight runs and the fling
			// is consumed.
			if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_DISTANCE
					&& Math.abs(velocityX) > SWIPE_VELOCITY) {
				if (diffX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				return true;
			}
			return false;
		}
	}
}
