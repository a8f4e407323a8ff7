package com.welsaza.app.melody;

import static org.junit.Assert.assertEquals;
import static standin.Until.appIntent;
import static standin.Until.until;

import android.widget.Spinner;
import android.widget.TextView;

import com.welsaza.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.FrameLogBoard;
import standin.SIC4310Tag;

/** Melody: each note sets the UART divisors (0x05, 0x06) and sends a run of 0x55 bytes, five per length unit. */
@RunWith(RobolectricTestRunner.class)
public class MelodyTest {
	/** Each frame as "divisor m, divisor n, length" in hex. */
	private final List<String> notes = Collections.synchronizedList(new ArrayList<String>());
	private final SIC4310Tag chip = new SIC4310Tag(new FrameLogBoard() {
		@Override
		public byte[] onFrame(byte[] frame) {
			// ISO-8859-1 maps each byte to one char, so 0x55 becomes 'U' and a frame of only 0x55
			// bytes matches; any other byte makes the length "?".
			boolean runs = new String(frame, StandardCharsets.ISO_8859_1).matches("U*"); // 0x55 bytes
			notes.add(String.format("%02X %02X %s", chip.register(5), chip.register(6), runs ? frame.length : "?"));
			return super.onFrame(frame);
		}
	});

	@After
	public void takeTagAway() {
		chip.remove();
	}

	@Test
	public void marioThenOwnNotesPlayOverTheUart() throws Exception {
		ActivityController<Melody> c = Robolectric.buildActivity(Melody.class, appIntent(2, 4)).setup();
		final Melody a = c.get();
		final TextView play = (TextView) a.findViewById(R.id.btn_send);
		c.newIntent(chip.intent()); // the first touch plays Mario: E E E C ...
		until(() -> notes.size() >= 4);
		// Lengths 15, 5, 15 and 10 are 3, 1, 3 and 2 units at five bytes each.
		assertEquals(Arrays.asList("23 28 15", "23 28 5", "23 28 15", "28 2C 10"), notes.subList(0, 4));
		play.performClick(); // Stop
		until(() -> play.getText().toString().equals("Play"));

		Spinner note = (Spinner) a.findViewById(R.id.spn_melody);
		// Spinner positions: 4 adds G, 1 adds D, -1 removes the last note, and 5 adds A.
		for (int n : new int[] { 4, 1, -1, 5 }) // G, D, remove D, A
			if (n < 0)
				a.findViewById(R.id.btn_remove).performClick();
			else {
				note.setSelection(n);
				a.findViewById(R.id.btn_add).performClick();
			}
		assertEquals("G A ", ((TextView) a.findViewById(R.id.txt_replay)).getText().toString());
		// Cleared so that only the own tune's frames are compared.
		notes.clear();
		play.performClick();
		until(() -> play.getText().toString().equals("Play"));
		assertEquals(Arrays.asList("1C 2A 10", "1D 24 10"), notes);
		assertEquals("G A ", ((TextView) a.findViewById(R.id.txt_detail)).getText().toString());
	}
}
