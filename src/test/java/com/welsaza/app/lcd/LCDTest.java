package com.welsaza.app.lcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Until.until;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welsaza.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import standin.LcdBoard;
import standin.SIC4310Tag;
import standin.Until;

/** The LCD board shows the text, the time or the send counter; realtime off sends once a Send; Reset restarts the count. */
@RunWith(RobolectricTestRunner.class)
public class LCDTest {
	private LCD lcd;

	private void check(int id) {
		((RadioButton) lcd.findViewById(id)).setChecked(true);
	}

	@Test
	public void textTimeCounterOnceOrRealtimeAndReset() throws Exception {
		final LcdBoard board = new LcdBoard();
		lcd = Robolectric.buildActivity(LCD.class, Until.appIntent(4, 1)).setup().newIntent(new SIC4310Tag(board).intent()).get();
		final Button send = (Button) lcd.findViewById(R.id.btn_send);
		EditText input = (EditText) lcd.findViewById(R.id.edt_texture);
		CheckBox realtime = (CheckBox) lcd.findViewById(R.id.cbx_realtime);

		// Realtime (the default): the first touch starts sending and every edit follows.
		input.setText("Hello LCD");
		until(() -> board.text.equals("Hello LCD"));
		check(R.id.rdb_current_time);
		until(() -> board.text.length() == 32 && !board.text.startsWith("Hello"));
		long shown = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(board.text).getTime();
		assertTrue(board.text, Math.abs(System.currentTimeMillis() - shown) < 10000 && board.text.trim().length() == 19);
		check(R.id.rdb_time_counter);
		until(() -> board.text.matches("Total send: \\d+ *") && board.text.length() == 16);

		// Once: realtime off ends the sending; an edit no longer reaches the LCD, each Send puts it there once.
		realtime.setChecked(false);
		until(() -> send.getText().toString().equals("Send"));
		String last = board.text;
		check(R.id.rdb_text);
		input.setText("sent once");
		assertEquals(last, board.text);
		send.performClick();
		assertEquals("sent once", board.text);
		assertEquals("Send", send.getText().toString());
		assertTrue(((TextView) lcd.findViewById(R.id.txt_detail)).getText().toString().endsWith("Set LCD Text : sent once\n"));
		check(R.id.rdb_time_counter);
		send.performClick();
		String first = board.text;
		send.performClick();
		assertEquals(Integer.parseInt(first.substring(12).trim()) + 1, Integer.parseInt(board.text.substring(12).trim()));

		// Reset clears the screen and the count: the next Send shows the first send.
		lcd.findViewById(R.id.btn_reset).performClick();
		assertEquals("", input.getText().toString());
		realtime.setChecked(true);
		assertEquals("\nsending text automatically.\n", ((TextView) lcd.findViewById(R.id.txt_detail)).getText().toString());
		check(R.id.rdb_time_counter);
		send.performClick();
		until(() -> board.text.equals("Total send: 1   "));
		lcd.finish();
	}
}
