package com.welsaza.app.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.until;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;

import com.welsaza.demo.R;
import com.welsaza.library.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BootloaderBoard;
import standin.FirmwareServer;
import standin.SIC4310Tag;
import standin.Until;

/** Hex files from the work folder or the firmware site are flashed into the board's STM32 through its ROM bootloader. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderTest {
	private static final int BASE = 0x08000000;

	/**
	 * An STM32 board that can garble bytes of the first block written; it counts the reads back and
	 * the version queries, and is released when the app makes pin 0 an output again after a run.
	 */
	private static class Board extends BootloaderBoard {
		/** The data bytes of the first block written that the line garbles. */
		int[] garble;
		volatile int reads, versionQueries;
		volatile boolean released;

		Board(int... garble) {
			super(false);
			this.garble = garble;
		}

		@Override
		public synchronized byte[] onFrame(byte[] frame) {
			if (frame.length == 2 && frame[0] == 0x11)
				reads++;
			if (garble.length > 0 && frame.length == 258) {
				frame = frame.clone();
				for (int g : garble) {
					frame[g + 1] ^= 0x5A;
					frame[257] ^= 0x5A;
				}
				garble = new int[0];
			}
			return super.onFrame(frame);
		}

		@Override
		public synchronized void onGPIOOut(int direction, int out) {
			released = (direction & 1) != 0;
			super.onGPIOOut(direction, out);
		}

		@Override
		public byte[] receive(byte[] frame) {
			if (frame.length == 1 && frame[0] == 0x24)
				versionQueries++;
			return super.receive(frame);
		}
	}

	private ActivityController<Bootloader> controller;
	private AlertDialog last;

	private static byte[] raw(int id) throws Exception {
		return RuntimeEnvironment.getApplication().getResources().openRawResource(id).readAllBytes();
	}

	/** The data records' bytes (the bundled files are one run from BASE). */
	private static byte[] data(byte[] hex) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : new String(hex).split("\\s+"))
			if (line.length() > 11 && line.substring(7, 9).equals("00"))
				for (int i = 9; i < line.length() - 2; i += 2)
					out.write(Integer.parseInt(line.substring(i, i + 2), 16));
		return out.toByteArray();
	}

	private Board touch(int... garble) {
		if (controller == null)
			controller = Robolectric.buildActivity(Bootloader.class, Until.appIntent(4, 0)).setup();
		Board board = new Board(garble);
		controller.newIntent(new SIC4310Tag(board).intent());
		return board;
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
	}

	/** The next dialog the screen shows (not a progress dialog). */
	private AlertDialog next() throws Exception {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != last && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return last = ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i).toString());
		return items;
	}

	private void pick(AlertDialog list, String name) {
		shadowOf(list).clickOnItem(items(list).indexOf(name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void flash(Board board, boolean verify) throws Exception {
		click(R.id.btn_choose_file);
		pick(next(), "4310_full.hex");
		click(R.id.btn_bootloader);
		next().getButton(verify ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> board.jumpAddress() == BASE && board.released);
	}

	@Test
	public void localFileWithAndWithoutVerifyThenReset() throws Exception {
		byte[] hex = raw(R.raw.full);
		new File(FileUtils.DEFAULT_WORK_FOLDER).mkdirs();
		Files.write(new File(FileUtils.DEFAULT_WORK_FOLDER + "4310_full.hex").toPath(), hex);

		// Verify reads the flash back in 60-byte chunks and mends each byte the line garbled (three in
		// the second chunk, the last at its end).
		Board board = touch(100, 110, 119);
		flash(board, true);
		assertArrayEquals(data(hex), board.flash(BASE, 256));
		assertTrue(board.reads > 0);

		// A garbled byte among the last three of the data is re-written within the data.
		board = touch(253);
		flash(board, true);
		assertArrayEquals(data(hex), board.flash(BASE, 256));

		// Without verify nothing is read back.
		Board plain = touch();
		flash(plain, false);
		assertArrayEquals(data(hex), plain.flash(BASE, 256));
		assertEquals(0, plain.reads);

		// Reset forgets the chosen file: Download is off and asks nothing.
		click(R.id.btn_choose_file);
		pick(next(), "4310_full.hex");
		assertTrue(controller.get().findViewById(R.id.btn_bootloader).isEnabled());
		click(R.id.btn_reset);
		assertFalse(controller.get().findViewById(R.id.btn_bootloader).isEnabled());
		click(R.id.btn_bootloader);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Remote: the site's list, cut to this board and application; Yes to the download saves and flashes the file. */
	private void remote(Board board, String name) throws Exception {
		int asked = board.versionQueries;
		click(R.id.btn_remote);
		AlertDialog list = next();
		until(() -> board.versionQueries > asked);
		assertEquals(Arrays.asList("../outside.hex", "remote-test.hex"), items(list));
		pick(list, name);
		next().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void remoteListAndDownload() throws Exception {
		byte[] hex = raw(R.raw.epd);
		File site = Files.createTempDirectory("firmware").toFile();
		Files.write(new File(site, "remote-test.hex").toPath(), hex);
		FirmwareServer server = new FirmwareServer(site);
		server.add("../outside.hex", 0x49, 0x10, 0x00, "a name out of the work folder");
		server.add("remote-test.hex", 0x49, 0x10, 0x00, "E-Ink V1.10");
		server.add("stm8l.hex", 0x49, 0x14, 0x00, "another board");
		server.add("eink.hex", 0x49, 0x10, 0x30, "another application");
		server.start();
		try {
			Board board = touch();
			remote(board, "../outside.hex");
			until(() -> "Invalid file name.".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(new File(FileUtils.DEFAULT_WORK_FOLDER + "../outside.hex").exists());

			// A connection dropped after whole lines of the file: the download fails, nothing is flashed
			// and Download stays off.
			server.cut = new String(hex).indexOf('\n', 100) + 1;
			remote(board, "remote-test.hex");
			until(() -> "Download failed!".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(-1, board.jumpAddress());
			assertFalse(controller.get().findViewById(R.id.btn_bootloader).isEnabled());
			server.cut = -1;

			remote(board, "remote-test.hex");
			until(() -> board.jumpAddress() == BASE && board.released);
			assertArrayEquals(hex, Files.readAllBytes(new File(FileUtils.DEFAULT_WORK_FOLDER + "remote-test.hex").toPath()));
			assertArrayEquals(data(hex), board.flash(BASE, 128));
		} finally {
			server.stop();
		}
	}
}
