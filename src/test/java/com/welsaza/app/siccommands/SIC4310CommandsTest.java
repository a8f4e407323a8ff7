package com.welsaza.app.siccommands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static standin.Until.appIntent;
import static standin.Until.until;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsaza.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.FrameLogBoard;
import standin.SIC4310Tag;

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
			return new byte[] { 'O', 'K' };
		}
	};
	private final SIC4310Tag chip = new SIC4310Tag(board);
	private SIC4310Commands a;
	private View tab;

	@After
	public void takeTagAway() {
		chip.remove();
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
		ActivityController<SIC4310Commands> c = Robolectric.buildActivity(SIC4310Commands.class, appIntent(0, 3)).setup();
		a = c.get();
		c.newIntent(chip.intent());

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

		open(0); // TxRU: the board's loop-back waits in the uplink
		type(R.id.cmd_edt_data, "A1B2");
		transmit("A1B2", "18");
		assertEquals("[-95, -78]", Arrays.toString(board.frames.get(board.frames.size() - 1)));
	}
}
