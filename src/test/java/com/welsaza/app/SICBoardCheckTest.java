package com.welsaza.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.welsaza.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.SIC4310Tag;
import standin.TempSensorBoard;

/** The board check: the ids the board answers, decoded on screen. */
@RunWith(RobolectricTestRunner.class)
public class SICBoardCheckTest {

	private static String shown(SICBoardCheck check) {
		int[] ids = { R.id.txt_board_id, R.id.txt_board_type, R.id.txt_board_version };
		String text = "";
		for (int id : ids)
			text += ((TextView) check.findViewById(id)).getText() + "\n";
		return text;
	}

	@Test
	public void boardCheckShowsTheBoardsIds() {
		ActivityController<SICBoardCheck> controller = Robolectric.buildActivity(SICBoardCheck.class).setup();
		SICBoardCheck check = controller.get();
		TempSensorBoard board = new TempSensorBoard(25); // application id 0x20
		board.boardId = 0x14;
		board.firmwareVersion = 0x4A;
		SIC4310Tag chip = new SIC4310Tag(board);
		controller.newIntent(chip.intent());
		assertEquals("Application : 4310-Passive Temp Sensor(32)\nMCU : STM8L15x(20)\nVersion : 1.1.2(74)\n", shown(check));
		// The touch-tag dialog is gone.
		assertEquals(View.VISIBLE, check.findViewById(android.R.id.content).getVisibility());
		// The MCU stops answering (its UART oscillator off): the ids read 0, not the last board's.
		chip.setRegister(0x0D, 0x10);
		controller.newIntent(chip.intent());
		assertEquals("Application : UNKNOWN(0)\nMCU : UNKNOWN(0)\nVersion : 0.0.0(0)\n", shown(check));
	}
}
