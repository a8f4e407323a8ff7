package com.welsaza.app.gpio;

import static org.junit.Assert.assertEquals;
import static standin.Until.appIntent;
import static standin.Until.until;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welsaza.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.FrameLogBoard;
import standin.SIC4310Tag;

/** The SIC4310-MC board's GPIO screens: the input pins shown with and without pull-up; the switches driving the outputs. */
@RunWith(RobolectricTestRunner.class)
public class GPIOTest {
	private volatile int driven;
	private final SIC4310Tag chip = new SIC4310Tag(new FrameLogBoard() {
		@Override
		public void onGPIOOut(int direction, int out) {
			driven = direction & out;
		}
	});

	@After
	public void takeTagAway() {
		chip.remove();
	}

	private static String pins(Activity a, int... ids) {
		String s = "";
		for (int id : ids)
			s += ((ToggleButton) a.findViewById(id)).isChecked() ? "1" : "0";
		return s;
	}

	@Test
	public void inputPinsAreShownAndPullUpRaisesTheFreeOnes() throws Exception {
		ActivityController<GPIOInput> c = Robolectric.buildActivity(GPIOInput.class, appIntent(0, 1)).setup();
		final GPIOInput a = c.get();
		final int[] tb = { R.id.tb0, R.id.tb1, R.id.tb2, R.id.tb3, R.id.tb4, R.id.tb5, R.id.tb6, R.id.tb7 };
		chip.setGPIOIn(0x05, true); // the board drives pins 0 and 2 high, the others float
		c.newIntent(chip.intent());
		until(() -> pins(a, tb).equals("10100000"));
		assertEquals("0 1 2 3 4 5 6 7\n1 0 1 0 0 0 0 0 \n", ((TextView) a.findViewById(R.id.description)).getText().toString());

		a.findViewById(R.id.switch1).performClick(); // pull-up on, applied at the next touch
		c.newIntent(chip.intent());
		assertEquals(0xFF, chip.register(0x0C));
		until(() -> pins(a, tb).equals("11111111"));

		a.findViewById(R.id.switch1).performClick(); // pull-up off again: cleared at the next touch
		c.newIntent(chip.intent());
		assertEquals(0x00, chip.register(0x0C));
		until(() -> pins(a, tb).equals("10100000"));

		// A second visit shows the pins at its first reading.
		a.onBackPressed();
		final GPIOInput again = Robolectric.buildActivity(GPIOInput.class, appIntent(0, 1)).setup().newIntent(chip.intent()).get();
		until(() -> pins(again, tb).equals("10100000"));
	}

	@Test
	public void switchesDriveTheOutputPins() {
		ActivityController<GPIOOutput> c = Robolectric.buildActivity(GPIOOutput.class, appIntent(0, 2)).setup();
		GPIOOutput a = c.get();
		((ToggleButton) a.findViewById(R.id.tgb_gpio0)).setChecked(true);
		((ToggleButton) a.findViewById(R.id.tgb_gpio7)).setChecked(true); // hidden on the MC board: not driven
		c.newIntent(chip.intent());
		assertEquals(0xFF, chip.register(0x08));
		assertEquals(0x01, driven);
		assertEquals(View.GONE, a.findViewById(R.id.tgb_gpio7).getVisibility());

		a.findViewById(R.id.tgb_gpio3).performClick();
		assertEquals(0x09, driven);
		a.findViewById(R.id.tgb_gpio0).performClick();
		assertEquals(0x08, driven);
	}
}
