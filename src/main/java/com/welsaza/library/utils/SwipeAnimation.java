/*
 * Turns horizontal flings on a ViewFlipper into page changes with push animations, and adds
 * layouts to it as pages. SetViewFlipper must run before addLayout or any fling, since both read
 * the static activity and flipper it stores; calling it again replaces them for all callers.
 */
package com.welsaza.library.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.welsaza.library.R;

/** A horizontal fling on the flipper shows its next (leftward) or previous (rightward) layout. */
public class SwipeAnimation {
	private static final int MIN_DISTANCE = 100;
	private static final int MIN_VELOCITY = 200;

	private static Activity mActivity;
	private static ViewFlipper mFlipper;

	public static void SetViewFlipper(Activity activity, ViewFlipper flipper) {
		mActivity = activity;
		mFlipper = flipper;

		final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on the down event keeps the detector receiving the gesture;
				// otherwise onFling is never reached.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float dx = e2.getX() - e1.getX();
				// A fling that is too short, more vertical than horizontal, or too slow is
				// ignored: e.g. dx -120 with dy 130 is ignored.
				if (Math.abs(dx) < MIN_DISTANCE || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())
						|| Math.abs(velocityX) < MIN_VELOCITY)
					return false;

				// A leftward swipe (dx below 0) shows the next page.
				if (dx < 0) {
					mFlipper.setInAnimation(mActivity, R.anim.push_in_from_right);
					mFlipper.setOutAnimation(mActivity, R.anim.push_out_to_left);
					mFlipper.showNext();
				} else {
					mFlipper.setInAnimation(mActivity, R.anim.push_in_from_left);
					mFlipper.setOutAnimation(mActivity, R.anim.push_out_to_right);
					mFlipper.showPrevious();
				}
				return true;
			}
		});

		flipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
	}

	/** Makes the layout a page of the flipper, moving it there if it sits elsewhere. */
	public static void addLayout(View layout) {
		if (layout.getParent() == mFlipper)
			return;
		if (layout.getParent() != null)
			((ViewGroup) layout.getParent()).removeView(layout);
		mFlipper.addView(layout);
	}
}
