package com.welsaza.app.poster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.appIntent;
import static standin.Until.until;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.PosterBoard;
import standin.SIC4310Tag;

/** The capsense poster boards: coupons for the pressed keys and their redeeming; the Multi-NDEF links. */
@RunWith(RobolectricTestRunner.class)
public class PosterTest {
	private PosterBoard board;
	private SIC4310Tag chip;

	@After
	public void takeTagAway() {
		chip.remove();
	}

	/** Touches a poster board, presses keys and waits for the coupon to slide in. */
	private InteractiveSmartPoster pressOn(int boardRow, int appRow, int applicationId, int keys, final int coupon)
			throws Exception {
		board = new PosterBoard(applicationId);
		chip = new SIC4310Tag(board);
		ActivityController<InteractiveSmartPoster> c = Robolectric
				.buildActivity(InteractiveSmartPoster.class, appIntent(boardRow, appRow)).setup();
		final InteractiveSmartPoster a = c.get();
		c.newIntent(chip.intent());
		board.press(keys);
		until(() -> a.findViewById(coupon).getVisibility() == View.VISIBLE);
		return a;
	}

	@Test
	public void pressedKeysShowTheirCouponsToRedeem() throws Exception {
		// UART board (0x41, SIC4310-SP): key 0 brings the last coupon
		pressOn(5, 1, 0x41, 0x01, R.id.iv7);
		chip.remove();
		// GPIO board (0x40, SIC4310-HV): key 2 pulls its pin low; released, its coupon stays
		final InteractiveSmartPoster a = pressOn(2, 3, 0x40, 0x04, R.id.iv2);
		board.press(0);
		board.press(0x01);
		until(() -> a.findViewById(R.id.iv0).getVisibility() == View.VISIBLE);
		View coupon = a.findViewById(R.id.iv2);
		assertEquals(View.VISIBLE, coupon.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iv1).getVisibility());

		coupon.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.food), ((TextView) dialog.findViewById(R.id.tv1)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, coupon.getVisibility());
	}

	/** Touches the board in setting mode, types the links from link 1 on and sends them; returns the failure line. */
	private TextView sendLinks(String... links) {
		board = new PosterBoard(0x44);
		chip = new SIC4310Tag(board);
		ActivityController<MultiNDEFEditor> c = Robolectric.buildActivity(MultiNDEFEditor.class, appIntent(5, 2)).setup();
		MultiNDEFEditor a = c.get();
		c.newIntent(chip.intent());
		int[] ids = { R.id.edt_link_1, R.id.edt_link_2, R.id.edt_link_3 };
		for (int i = 0; i < links.length; i++)
			((EditText) a.findViewById(ids[i])).setText(links[i]);
		assertTrue(((CheckBox) a.findViewById(R.id.cbx_link_2)).isChecked());
		TextView failed = (TextView) a.findViewById(R.id.txt_failed);
		ViewGroup form = (ViewGroup) failed.getParent();
		form.getChildAt(form.indexOfChild(failed) - 1).performClick(); // Send Links
		return failed;
	}

	private static String x(int n) {
		return new String(new char[n]).replace('\0', 'x');
	}

	@Test
	public void typedLinksLandOnTheBoard() throws Exception {
		// link 2 is blank: ticked, but skipped; link 3 is too long for the board
		final TextView failed = sendLinks("HTTP://www.Example.com/Shop", "   ", x(300));
		until(() -> failed.getText().toString().equals("Link 3 failed"));
		assertEquals("example.com\\shop", board.links[0]);
		assertNull(board.links[1]);
		assertNull(board.links[2]);
	}

	/** Links of 128 to 255 characters: their length byte reads negative as a Java byte. */
	@Test
	public void linksOf128To255CharactersAreSent() throws Exception {
		sendLinks(x(200), "b.example");
		until(() -> board.links[1] != null);
		assertEquals(x(200), board.links[0]);
	}
}
