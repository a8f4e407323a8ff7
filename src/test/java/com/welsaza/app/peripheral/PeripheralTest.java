package com.welsaza.app.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static standin.Until.appIntent;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welsaza.demo.R;
import com.welsaza.library.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.FrameLogBoard;
import standin.SIC4310Tag;

/** Peripheral: the input in each of the five formats goes to the MCU as a UART (2A) or SPI (2B) frame. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {
	private final FrameLogBoard board = new FrameLogBoard();
	private final SIC4310Tag chip = new SIC4310Tag(board);
	private Peripheral a;
	private EditText input;

	@Before
	public void touch() {
		ActivityController<Peripheral> c = Robolectric.buildActivity(Peripheral.class, appIntent(4, 3)).setup();
		a = c.get();
		input = (EditText) a.findViewById(R.id.edt_input);
		c.newIntent(chip.intent());
	}

	@After
	public void takeTagAway() {
		chip.remove();
	}

	/** Types text, sends it on bus, and returns the frame the board got, in hex. */
	private String send(String text, int bus) {
		input.setText(text);
		int frames = board.frames.size();
		a.findViewById(bus).performClick();
		ShadowLooper.idleMainLooper();
		return board.frames.size() == frames ? "" : Tools.parseByteArrayToHexString(board.frames.get(frames));
	}

	@Test
	public void fiveFormatsGoOutOverUartAndSpi() {
		Object[][] steps = { // format box, text the box shows for the last bytes, typed, bus, frame
				{ null, null, "A5FF", R.id.btn_uart, "2AA5FF" },
				{ R.id.cbx_dec, "165255", "001128", R.id.btn_spi, "2B0180" },
				{ R.id.cbx_oct, "001200", "377000", R.id.btn_uart, "2AFF00" },
				{ R.id.cbx_bin, "1111111100000000", "01000001", R.id.btn_spi, "2B41" },
				{ R.id.cbx_str, "A", "Hi!", R.id.btn_uart, "2A486921" } };
		for (Object[] s : steps) {
			if (s[0] != null) {
				a.findViewById((Integer) s[0]).performClick();
				assertEquals(s[1], input.getText().toString());
			}
			assertEquals(s[4], send((String) s[2], (Integer) s[3]));
		}
		assertTrue(((TextView) a.findViewById(R.id.txt_detail)).getText().toString()
				.contains("Number : 5 UART\nTransmission (Hex) : 486921\n"));
		assertEquals("", send("", R.id.btn_spi)); // nothing to send
		assertEquals("Please check data input.", getTextOfLatestToast());
	}

	/** Half a byte does not parse: nothing is sent. A click on the checked format box keeps the text. */
	@Test
	public void halfAByteIsRefused() {
		assertEquals("", send("ABC", R.id.btn_uart));
		assertEquals("Please check data input.", getTextOfLatestToast());
		a.findViewById(R.id.cbx_hex).performClick();
		assertEquals("ABC", input.getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.cbx_hex)).isChecked());
	}
}
