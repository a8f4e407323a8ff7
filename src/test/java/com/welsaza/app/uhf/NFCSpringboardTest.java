/*
 * Drives the room-controller screen against a tag whose board records every frame it gets. Buttons
 * and vertical swipes must each send a two-byte frame of '*' (0x2A) and a command byte, while a
 * click before any tag is touched only raises a toast.
 */
package com.welsaza.app.uhf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static standin.Until.appIntent;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welsaza.demo.R;
import com.welsaza.library.utils.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.FrameLogBoard;
import standin.SIC4310Tag;

/** Room controller: each button and each vertical swipe sends ['*', command] down the UART. */
@RunWith(RobolectricTestRunner.class)
public class NFCSpringboardTest {
	private final FrameLogBoard board = new FrameLogBoard();
	private final SIC4310Tag chip = new SIC4310Tag(board);

	@After
	public void takeTagAway() {
		chip.remove();
	}

	/**
	 * Sends only a down and an up event, 200 ms apart, with no move events between them.
	 */
	private static void swipe(View v, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void buttonsAndSwipesSendTheirCommands() {
		ActivityController<NFCSpringboard> c = Robolectric.buildActivity(NFCSpringboard.class, appIntent(5, 4)).setup();
		NFCSpringboard a = c.get();
		a.findViewById(R.id.btn_light_1).performClick(); // before any touch
		ShadowLooper.idleMainLooper();
		assertEquals("Please touch tag.", getTextOfLatestToast());

		c.newIntent(chip.intent());
		// The button order fixes the first five expected frames: 2A00, 2A01, 2A20, 2A10 and 2A30.
		for (int id : new int[] { R.id.btn_light_1, R.id.btn_light_2, R.id.btn_door, R.id.btn_tv, R.id.btn_air })
			a.findViewById(id).performClick();
		View room = a.findViewById(R.id.parent);
		swipe(room, 200, 300, 220, 450); // down: AC colder
		swipe(room, 200, 450, 180, 300); // up: AC warmer
		// Neither of these two gestures sends a frame: 50 px down is too short, and 300 px
		// sideways against 150 px up is too far off vertical.
		swipe(room, 200, 300, 200, 350); // too short
		swipe(room, 100, 450, 400, 300); // too far sideways
		String sent = "";
		// Each frame is written as hex with a trailing space, in the order the board received the
		// frames.
		for (byte[] frame : board.frames)
			sent += Tools.parseByteArrayToHexString(frame) + " ";
		assertEquals("2A00 2A01 2A20 2A10 2A30 2A32 2A31 ", sent);
	}
}
