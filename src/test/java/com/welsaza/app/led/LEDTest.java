package com.welsaza.app.led;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.Until.appIntent;
import static standin.Until.until;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsaza.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.FrameLogBoard;
import standin.SIC4310Tag;

/** The LED screens: LEDs switched and blinking at the seek bar's rate, the single-LED board, the hidden NDEF clean and write; the LED poster. */
@RunWith(RobolectricTestRunner.class)
public class LEDTest {
	private volatile int driven;
	/** Changes of the driven pins: {nanoTime, pins}. */
	private final List<long[]> edges = Collections.synchronizedList(new ArrayList<long[]>());
	private final SIC4310Tag chip = new SIC4310Tag(new FrameLogBoard() {
		@Override
		public void onGPIOOut(int direction, int out) {
			if ((direction & out) != driven)
				edges.add(new long[] { System.nanoTime(), direction & out });
			driven = direction & out;
		}
	});
	private LED led;
	private ActivityController<?> screen;

	/** The LEDs' states and the NDEF mode outlive the screen: switched back off. */
	@After
	public void takeTagAway() {
		if (led != null) {
			led.setNDEFEnable(false);
			if (text(led, R.id.txt_led_00).equals("ON"))
				led.findViewById(R.id.ibn_led_00).performClick();
		}
		chip.remove();
	}

	private <T extends Activity> T touched(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		c.newIntent(chip.intent());
		this.screen = c;
		return c.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Milliseconds between the last two times pins went high. */
	private long lastPeriod(int pins) {
		long[] rises = { -1, -1 };
		synchronized (edges) {
			for (int i = 1; i < edges.size(); i++)
				if ((edges.get(i)[1] & pins) != 0 && (edges.get(i - 1)[1] & pins) == 0)
					rises = new long[] { rises[1], edges.get(i)[0] };
		}
		return rises[0] < 0 ? -1 : (rises[1] - rises[0]) / 1000000;
	}

	@Test
	public void ledsBlinkAtTheSeekBarsRate() throws Exception {
		led = touched(LED.class, appIntent(3, 1)); // SIC4310-HVU: four LEDs
		led.findViewById(R.id.ibn_led_00).performClick();
		assertEquals("ON", text(led, R.id.txt_led_00));
		assertEquals(0x40, driven);

		SeekBar freq = (SeekBar) led.findViewById(R.id.skb_freq);
		freq.setProgress(495); // low 8 ms, high 6 ms
		edges.clear();
		until(() -> edges.size() >= 6);
		assertTrue(lastPeriod(0x40) < 150);
		freq.setProgress(300); // low 203 ms, high 201 ms
		edges.clear();
		until(() -> edges.size() >= 6);
		assertTrue(lastPeriod(0x40) >= 400);
	}

	/** A re-touch starts a new worker; the old one, interrupted, must not stop it. */
	@Test
	public void blinkingGoesOnAfterARetouch() throws Exception {
		led = touched(LED.class, appIntent(3, 1));
		led.findViewById(R.id.ibn_led_00).performClick();
		((SeekBar) led.findViewById(R.id.skb_freq)).setProgress(1); // high and low for about 500 ms each
		edges.clear();
		until(() -> edges.size() >= 2 && (edges.get(edges.size() - 1)[1] & 0x40) != 0);
		screen.newIntent(chip.intent()); // while the worker sleeps with the LED lit
		edges.clear();
		until(() -> lastPeriod(0x40) >= 0);
	}

	@Test
	public void singleLedBoardAndHiddenNdefCleanAndWrite() throws Exception {
		led = touched(LED.class, appIntent(4, 2)); // SIC4310-FU: one LED on pin 0x40, pin 0x80 held low
		assertEquals(View.GONE, led.findViewById(R.id.ibn_led_00).getVisibility());
		assertEquals(0x80, chip.register(0x08) & 0x80);
		View alone = led.findViewById(R.id.ibn_led_alone);
		alone.performClick();
		assertEquals("ON", text(led, R.id.txt_led_alone));
		assertEquals(0x40, driven & 0xC0);
		alone.performClick();
		assertEquals("OFF", text(led, R.id.txt_led_alone));
		assertEquals(0, driven & 0xC0);

		for (int i = 0; i < 11; i++) // the eleventh tap on the header opens the NDEF mode
			led.findViewById(R.id.txt_header).performClick();
		led.findViewById(R.id.txt_minus).performClick(); // clean
		byte[] eeprom = chip.eeprom();
		assertArrayEquals(new byte[] { (byte) 0xE1, 0x10, 24, 0, 3, 0, 0, 0 }, Arrays.copyOfRange(eeprom, 12, 20));
		assertNull(chip.ndefMessage());

		screen.newIntent(chip.intent()); // retouch
		led.findViewById(R.id.txt_plus).performClick(); // write
		until(() -> chip.ndefMessage() != null);
		assertEquals("com.welsaza.demo", new String(chip.ndefMessage().getRecords()[0].getPayload(), "US-ASCII"));
	}

	@Test
	public void ledPosterSwitchesAndBlinksItsSixLeds() throws Exception {
		Activity a = touched(LEDPoster.class, appIntent(5, 3)); // SIC4310-SP's LED Poster
		assertEquals(0x7E, chip.register(0x08) & 0x7E);
		a.findViewById(R.id.ibn_led_02).performClick();
		a.findViewById(R.id.ibn_led_10).performClick();
		assertEquals("ON", text(a, R.id.txt_led_02));
		assertEquals("OFF", text(a, R.id.txt_led_00));
		assertEquals(0x18, driven);

		((SeekBar) a.findViewById(R.id.skb_freq1)).setProgress(495);
		edges.clear();
		until(() -> lastPeriod(0x18) >= 0);

		a.findViewById(R.id.ibn_led_02).performClick();
		a.findViewById(R.id.ibn_led_10).performClick();
		assertEquals("OFF", text(a, R.id.txt_led_10));
	}
}
