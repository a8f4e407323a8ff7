package com.welsaza.app.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.until;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welsaza.demo.R;
import com.welsaza.demo.util.SICExplorer;
import com.welsaza.library.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import standin.FileSinkBoard;
import standin.SIC4310Tag;
import standin.Until;

/** A picture of the work folder goes to the board in 64-byte chunks; Pause, Resume and a long-press Cancel; no pick, no send. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
	private static final String NAME = "transfer-test.jpg";

	/** Holds the chunk after the tenth until released, so the test acts while the transfer runs. */
	private final Semaphore gate = new Semaphore(0);
	private Thread sender;
	private final FileSinkBoard board = new FileSinkBoard() {
		@Override
		public byte[] onFrame(byte[] frame) {
			if (received().length == 640) {
				sender = Thread.currentThread();
				gate.acquireUninterruptibly();
			}
			return super.onFrame(frame);
		}
	};
	private Button send;

	private FileTransfer open(byte[] file) throws Exception {
		new File(FileUtils.DEFAULT_WORK_FOLDER).mkdirs();
		Files.write(new File(FileUtils.DEFAULT_WORK_FOLDER + NAME).toPath(), file);
		FileTransfer screen = Robolectric.buildActivity(FileTransfer.class, Until.appIntent(0, 0)).setup()
				.newIntent(new SIC4310Tag(board).intent()).get();
		send = (Button) screen.findViewById(R.id.btn_file_transfer);
		return screen;
	}

	/** Send opens the work folder's pictures: the test's is picked at a person's pace; the transfer runs to the gate. */
	private void chooseAndStart() throws Exception {
		send.performClick();
		Thread.sleep(1500);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = list.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(NAME))
				shadowOf(list).clickOnItem(i);
		until(() -> gate.hasQueuedThreads());
	}

	/** A finger held on Send past the long-press time, then lifted. */
	private void longPress() {
		long down = SystemClock.uptimeMillis();
		send.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		send.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Lets the held chunk through and waits for the sending thread to end. */
	private void release() throws Exception {
		gate.release();
		sender.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendPauseResumeCancel() throws Exception {
		byte[] file = new byte[40 * 64 + 10];
		new Random(4310).nextBytes(file);
		FileTransfer screen = open(file);
		TextView name = (TextView) screen.findViewById(R.id.txt_name);

		// Pause after 11 chunks, then Resume: the board puts the whole file together.
		chooseAndStart();
		assertTrue(name.getText().toString().endsWith(NAME));
		send.performClick();
		release();
		assertEquals("Resume/Stop", send.getText().toString());
		assertEquals(704, board.received().length);
		assertEquals(0, board.files.size());
		send.performClick();
		until(() -> board.files.size() == 1);
		assertArrayEquals(file, board.files.get(0));
		until(() -> send.getText().toString().equals("Choose File"));

		// Cancel (long press) stops the next transfer where it is and clears the screen; no chooser opens.
		chooseAndStart();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		longPress();
		release();
		assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(704, board.received().length);
		assertEquals(1, board.files.size());
		assertEquals("", name.getText().toString());
		assertEquals("Choose File", send.getText().toString());
	}

	@Test
	public void chooserLeftByATapOutsideSendsNothing() throws Exception {
		SICExplorer.setmChosenFile(""); // as on a fresh start: nothing picked yet
		open(new byte[100]);
		send.performClick();
		Thread.sleep(1500);
		// Listing the folder picks no file: the tap outside sends nothing.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		until(() -> "File is not found, Please select image file from local storage.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, board.received().length);
	}
}
