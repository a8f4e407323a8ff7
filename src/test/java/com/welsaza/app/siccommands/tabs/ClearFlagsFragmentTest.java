/*
 * Checks that the Clear Flags tab keeps its hex mask text and its bit boxes in step both ways: a
 * two-digit mask ticks the boxes, and each box click toggles its own bit in the text.
 */
package com.welsaza.app.siccommands.tabs;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welsaza.app.siccommands.SIC4310Commands;
import com.welsaza.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The Clear Flags tab keeps its hex mask and its five bit boxes in step. */
@RunWith(RobolectricTestRunner.class)
public class ClearFlagsFragmentTest {
	private static final int[] BOXES = { R.id.cmd_cbx_00, R.id.cmd_cbx_02, R.id.cmd_cbx_03, R.id.cmd_cbx_04,
			R.id.cmd_cbx_05 };
	private View tab;

	/**
	 * Reads the boxes as 0s and 1s in BOXES order; for example 0x25 sets bits 0, 2 and 5, which
	 * gives "11001".
	 */
	private String ticked() {
		String s = "";
		for (int id : BOXES)
			s += ((CheckBox) tab.findViewById(id)).isChecked() ? "1" : "0";
		return s;
	}

	@Test
	public void maskAndBoxesFollowEachOther() {
		SIC4310Commands activity = Robolectric.buildActivity(SIC4310Commands.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		// The pager's fragments are found by the tag FragmentPagerAdapter gives them, built from
		// the pager id and the position; the looper idle before it lets the fragment for tab 3 be
		// attached.
		tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3")
				.getView();
		EditText code = (EditText) tab.findViewById(R.id.cmd_edt_code);

		code.setText("25"); // bits 0, 2, 5
		assertEquals("11001", ticked());
		// A single digit is not a whole mask, so the boxes keep the state "25" gave them.
		code.setText("1"); // one digit leaves the boxes
		assertEquals("11001", ticked());

		code.setText("25");
		// Starting from 0x25: box 3 adds 0x08 to give 2D, box 0 removes 0x01 to give 2C, and box 4
		// adds 0x10 to give 3C, which is bits 2 to 5.
		tab.findViewById(R.id.cmd_cbx_03).performClick();
		assertEquals("2D", code.getText().toString());
		tab.findViewById(R.id.cmd_cbx_00).performClick();
		assertEquals("2C", code.getText().toString());
		tab.findViewById(R.id.cmd_cbx_04).performClick();
		assertEquals("3C", code.getText().toString());
		assertEquals("01111", ticked());
	}
}
