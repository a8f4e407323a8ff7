package com.welsaza.app.siccommands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static standin.Until.appIntent;
import static standin.Until.until;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsaza.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.FrameLogBoard;
import standin.SIC4310Tag;
import standin.TempSensorBoard;

/** The eight command tabs: each one's button sends its command to the tag and the tab logs the reply. */
@RunWith(RobolectricTestRunner.class)
public class SIC4310CommandsTest {
	/** A board looping every frame back, and saying "OK" whenever the uplink is read. */
	private final FrameLogBoard board = new FrameLogBoard() {
		@Override
		public byte[] onFrame(byte[] frame) {
			super.onFrame(frame);
			return frame;
		}

		@Override
		public byte[] onRead() {
			reads++;
			return new byte[] { 'O', 'K' };
		}
	};
	private volatile int reads;
	private final SIC4310Tag chip = new SIC4310Tag(board);
	private SIC4310Commands a;
	private View tab;
	private final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void catchCrashes() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void takeTagAway() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
		chip.remove();
	}

	private ActivityController<SIC4310Commands> touched() {
		ActivityController<SIC4310Commands> c = Robolectric.buildActivity(SIC4310Commands.class, appIntent(0, 3)).setup();
		a = c.get();
		c.newIntent(chip.intent());
		return c;
	}

	private void open(int position) {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position);
		ShadowLooper.idleMainLooper();
		tab = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	private void type(int id, String text) {
		((TextView) tab.findViewById(id)).setText(text);
	}

	/** Presses the tab's button and waits for the log entry holding sent and received. */
	private void transmit(String sent, String received) throws Exception {
		tab.findViewById(R.id.cmd_btn_complete).performClick();
		final TextView log = (TextView) tab.findViewById(R.id.cmd_txt_scripts);
		final String entry = "Transmission (Hex) : " + sent + "\nReceiver (Hex) : " + received + "\n";
		until(() -> log.getText().toString().contains(entry));
	}

	@Test
	public void eachTabSendsItsCommand() throws Exception {
		touched();

		open(1); // RxUR: the flags, then what the board said
		transmit("00", "1A4F4B");

		open(2); // TRxRU with a response time of 2^5 ms: the board's loop-back
		((Spinner) tab.findViewById(R.id.cmd_spn_time)).setSelection(5);
		type(R.id.cmd_edt_data, "C3D4");
		transmit("C3D4", "1AC3D4");
		assertEquals(5, chip.register(0x03));

		open(3); // Clear Flags: bit 0 of the two overflow flags
		chip.setRegister(0x00, 0x05);
		type(R.id.cmd_edt_code, "01");
		transmit("01", "1E");

		open(4); // Read Register, after a wrong address
		TextView detail = (TextView) tab.findViewById(R.id.cmd_txt_detail);
		type(R.id.cmd_edt_addr, "1F");
		assertTrue(detail.getText().toString().endsWith("Address Incorrect.\n"));
		type(R.id.cmd_edt_addr, "3");
		assertTrue(detail.getText().toString().startsWith("0x03 : TRxRU Response Time\n"));
		transmit("03", "1A05");

		open(5); // Write Register
		type(R.id.cmd_edt_addr, "C");
		type(R.id.cmd_edt_data, "F0");
		transmit("0CF0", "1A");
		assertEquals(0xF0, chip.register(0x0C));

		open(7); // Write EEPROM, after too few bytes
		type(R.id.cmd_edt_addr, "5");
		type(R.id.cmd_edt_data, "1122");
		tab.findViewById(R.id.cmd_btn_complete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Please check data input.", getTextOfLatestToast());
		type(R.id.cmd_edt_data, "11223344");
		transmit("0511223344", "0A");
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x44 }, Arrays.copyOfRange(chip.eeprom(), 20, 24));

		open(6); // Read EEPROM: blocks 5 to 8
		type(R.id.cmd_edt_addr, "5");
		transmit("05", "11223344000000000000000000000000");

		open(0); // TxRU: the frame goes; its loop-back is still on the UART
		type(R.id.cmd_edt_data, "A1B2");
		transmit("A1B2", "1A");
		assertEquals("[-95, -78]", Arrays.toString(board.frames.get(board.frames.size() - 1)));
	}

	private int count(String text, String entry) {
		return text.split(Pattern.quote(entry), -1).length - 1;
	}

	/** TRxRU's auto response time: found, set and used; too short a time leaves the answer to RxUR; no answer ends the search. */
	@Test
	public void trxruFindsTheResponseTime() throws Exception {
		final SIC4310Tag sensor = new SIC4310Tag(new TempSensorBoard(21.5f)); // ADC 2D is answered 2D 15 05
		try {
			ActivityController<SIC4310Commands> c = Robolectric.buildActivity(SIC4310Commands.class, appIntent(4, 6)).setup();
			a = c.get();
			c.newIntent(sensor.intent());
			// The screen's own poller reads the uplink a second after the touch and stops at an empty one.
			Thread.sleep(1200);
			open(2);
			final TextView log = (TextView) tab.findViewById(R.id.cmd_txt_scripts);
			final Button button = (Button) tab.findViewById(R.id.cmd_btn_complete);
			final String answered = "Transmission (Hex) : 2D\nReceiver (Hex) : 1A2D1505\n";
			type(R.id.cmd_edt_data, "2D");
			((CheckBox) tab.findViewById(R.id.cmd_cbx_time)).setChecked(true);
			((CheckBox) tab.findViewById(R.id.cmd_cbx_loop)).setChecked(true);
			type(R.id.cmd_edt_loop, "3");
			button.performClick();
			until(() -> count(log.getText().toString(), answered) == 3 && button.getText().toString().equals("Transmit"));
			Matcher found = Pattern.compile("Response Time is : (\\d+) ms").matcher(log.getText());
			assertTrue(found.find());
			int exponent = Integer.numberOfTrailingZeros(Integer.parseInt(found.group(1)));
			assertEquals(exponent, sensor.register(0x03));
			assertEquals(exponent, ((Spinner) tab.findViewById(R.id.cmd_spn_time)).getSelectedItemPosition());

			// 1 ms is too short for the 4 ms the answer takes: RxUR reads it then.
			((Spinner) tab.findViewById(R.id.cmd_spn_time)).setSelection(0);
			transmit("2D", "1A");
			open(1);
			transmit("00", "1A2D1505");

			// A frame the board does not answer: the search gives up after 2 seconds, and the tab goes on.
			open(2);
			type(R.id.cmd_edt_data, "2E");
			((CheckBox) tab.findViewById(R.id.cmd_cbx_time)).setChecked(true);
			button.performClick();
			until(() -> log.getText().toString().contains("Out of 2 seconds. No data returned.") && button.isClickable());
			((CheckBox) tab.findViewById(R.id.cmd_cbx_time)).setChecked(false);
			type(R.id.cmd_edt_data, "2D");
			((Spinner) tab.findViewById(R.id.cmd_spn_time)).setSelection(3);
			final int before = count(log.getText().toString(), answered);
			button.performClick();
			until(() -> count(log.getText().toString(), answered) == before + 1);

			// Stop during a looped search, then Transmit again: the old search is not retried.
			type(R.id.cmd_edt_data, "2E");
			((CheckBox) tab.findViewById(R.id.cmd_cbx_time)).setChecked(true);
			((CheckBox) tab.findViewById(R.id.cmd_cbx_loop)).setChecked(true);
			type(R.id.cmd_edt_loop, "3");
			button.performClick();
			button.performClick(); // Stop
			new Thread(() -> { // else the tag leaves after 8 s, ending the search
				try {
					Thread.sleep(8000);
				} catch (InterruptedException e) {
				}
				sensor.remove();
			}).start();
			long start = System.currentTimeMillis();
			button.performClick();
			assertTrue(System.currentTimeMillis() - start < 4000);
			button.performClick(); // Stop
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			sensor.remove();
		}
	}

	/** A count or a delay too large for an int: refused, or the delay falls back to a second. */
	@Test
	public void tooLargeCountsAndDelays() throws Exception {
		touched();
		open(1); // RxUR
		type(R.id.cmd_edt_time, "99999999999");
		tab.findViewById(R.id.cmd_btn_complete).performClick();
		until(() -> "Please check data input.".equals(getTextOfLatestToast()));
		for (int position : new int[] { 0, 2 }) { // TxRU, TRxRU
			open(position);
			type(R.id.cmd_edt_data, "A1");
			((CheckBox) tab.findViewById(R.id.cmd_cbx_loop)).setChecked(true);
			type(R.id.cmd_edt_loop, "99999999999");
			tab.findViewById(R.id.cmd_btn_complete).performClick();
			assertEquals("Transmit", ((Button) tab.findViewById(R.id.cmd_btn_complete)).getText().toString());
		}
		Thread.sleep(1200);
		assertEquals(Collections.emptyList(), crashes);
	}

	/** Leaving the screen ends its poller; commands still on their way end quietly. */
	@Test
	public void leavingTheScreenEndsItsThreads() throws Exception {
		ActivityController<SIC4310Commands> c = touched();
		until(() -> reads > 0);
		synchronized (chip) { // the tag answers once the screen has gone
			for (int position = 3; position <= 7; position++) {
				open(position);
				type(position == 3 ? R.id.cmd_edt_code : R.id.cmd_edt_addr, "05");
				if (position == 5 || position == 7)
					type(R.id.cmd_edt_data, "11223344");
				tab.findViewById(R.id.cmd_btn_complete).performClick();
			}
			c.pause().stop().destroy();
		}
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		int before = reads;
		Thread.sleep(1500);
		assertEquals(before, reads);
		assertEquals(Collections.emptyList(), crashes);
	}
}
