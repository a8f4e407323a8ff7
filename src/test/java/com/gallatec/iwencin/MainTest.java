/*
 * Drives the Main activity under Robolectric with a SIC4310Tag over a ThermometerBoard, a
 * UsbThermometer and recorded canvases, polling with until until Main's static views show the
 * expected text. A raw reading shows as (250 + raw) / 10 °C, so raw 120 reads 37.0°C. Tests that
 * set chip end by removing the tag and waiting for both NFC flags to drop before the activity is
 * destroyed.
 */
package com.gallatec.iwencin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.until;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lannenex.receiver.nfcReceiverClass;
import com.welsaza.library.nfc.tech.chip.mcu.SIC431xForST;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.SIC4310Tag;
import standin.SurfaceStandIn;
import standin.ThermometerBoard;
import standin.UsbThermometer;

/** The thermometer: readings from the NFC tag and the USB stick, the chart, the tag poller nfcReceiverClass. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private ActivityController<Main> controller;
	private SIC4310Tag chip;

	private Main start(Intent intent) {
		// The count is static, so without this reset a previous test's readings would shift the
		// "1" and "2" counts checked below.
		mainHandlerObject.receiverTemperatureCount = 0;
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		return controller.get();
	}

	private static String shown(TextView view) {
		return view.getText().toString();
	}

	/** The tag leaves: the pollers stop and the screen says "in all" again. */
	private void leave() throws Exception {
		chip.remove();
		// Both the read-enable flag and the NFC receive flag must drop, showing the pollers
		// stopped.
		until(() -> !Main.READ_ENABLE_NFC && !MyApp.nfcReceiveFlag);
		assertEquals("共测量", shown(Main.temperatureCountView3));
	}

	@After
	public void stop() throws Exception {
		// Tests without a chip (USB only or direct drawing) go straight to destroy.
		if (chip != null)
			leave();
		controller.destroy();
	}

	@Test
	public void nfcReadingsShownAndCountedTagLeavingResets() throws Exception {
		start(null);
		ThermometerBoard board = new ThermometerBoard(120);
		chip = new SIC4310Tag(board);
		controller.newIntent(chip.intent());
		// Raw 120 gives (250 + 120) / 10 = 37.0°C; waiting for count 2 makes sure more than one
		// reading has landed.
		until(() -> shown(Main.temperatureCountView).equals("2"));
		assertEquals("37.0°C", shown(Main.temperatureView));
		assertEquals("测量第", shown(Main.temperatureCountView3));
		// A change of 15 is not held back, so 38.5°C shows on the next reading.
		board.raw = 135;
		until(() -> shown(Main.temperatureView).equals("38.5°C"));
		leave();
		// Touched again: counting starts over.
		board.raw = 130;
		controller.newIntent(chip.intent());
		until(() -> shown(Main.temperatureCountView).equals("1"));
		assertEquals("38.0°C", shown(Main.temperatureView));
	}

	@Test
	public void usbReadingsShown() throws Exception {
		UsbThermometer usb = new UsbThermometer(RuntimeEnvironment.getApplication());
		start(null);
		// Raw 200 as a signed byte is -56; read unsigned it gives 45.0°C, and 190 then gives
		// 44.0°C.
		usb.send(new byte[] { (byte) 200 });
		until(() -> shown(Main.temperatureView).equals("45.0°C"));
		usb.send(new byte[] { (byte) 190 });
		until(() -> shown(Main.temperatureView).equals("44.0°C"));
		assertEquals("2", shown(Main.temperatureCountView));
	}

	@Test
	public void chartBackgroundDrawnOnFirstFocus() throws Exception {
		// A tag starts the app: the first focus draws the chart's background and reads the tag.
		chip = new SIC4310Tag(new ThermometerBoard(125));
		start(chip.intent());
		controller.windowFocusChanged(true);
		until(() -> shown(Main.temperatureView).equals("37.5°C"));
		ShadowCanvas chart = shadowOf(((SurfaceStandIn.Holder) Main.bottonsfh).posted);
		int middle = Main.mainSurfaceView.getHeight() / 2;
		String[] labels = { "32°C", "37°C", "42°C", "0 m" };
		// Labels sit 10 pixels per degree around the middle, with 37°C at middle - 5. "0 m" sits
		// one 30-pixel row above the height rounded down to 30; for example, a height of 400 gives
		// 390 - 30 = 360.
		float[] y = { middle + 45, middle - 5, middle - 55, Main.mainSurfaceView.getHeight() / 30 * 30 - 30 };
		assertEquals(4, chart.getTextHistoryCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], chart.getDrawnTextEvent(i).text);
			assertEquals(y[i], chart.getDrawnTextEvent(i).y, 0);
		}
		// The grid's bottom and right edges (width 200: x = 150), then the labels' ticks.
		assertEquals(6, chart.getLinePaintHistoryCount());
		assertEquals(150, chart.getDrawnLine(0).stopX, 0);
		assertEquals(150, chart.getDrawnLine(1).startX, 0);
	}

	@Test
	public void curveDrawnOnceTheAppIsInFront() throws Exception {
		// The tag starts the app while another app is in front: the first reading is not drawn.
		chip = new SIC4310Tag(new ThermometerBoard(125));
		start(chip.intent());
		controller.windowFocusChanged(true);
		until(() -> shown(Main.temperatureCountView).equals("1"));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(controller.get(), Main.class);
		shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The curve is posted only after the task list puts Main on top, so wait for posted to be
		// set.
		until(() -> ((SurfaceStandIn.Holder) Main.sfh).posted != null);
		ShadowCanvas curve = shadowOf(((SurfaceStandIn.Holder) Main.sfh).posted);
		int count = curve.getLinePaintHistoryCount();
		assertEquals(148, curve.getDrawnLine(count - 1).startX, 0);
		assertEquals(Main.surfaceViewHeight / 2 - 5, curve.getDrawnLine(count - 1).stopY, 0);
	}

	@Test
	public void clearedThenMovingChartDrawsTheValuesAfterTheIndex() throws Exception {
		start(null);
		Main.draw.ClearDraw();
		Main.draw.drawMoveChat(Main.sfh.lockCanvas(), new ArrayList<Double>(Arrays.asList(40.0, 0.0, 10.0, 20.0)), 200, 30, 1);
		// 10 and 20 after index 1: from the baseline 250 at x = 30, one pixel apart.
		ShadowCanvas curve = shadowOf(((SurfaceStandIn.Holder) Main.sfh).posted);
		// Two values give two segments: the first from the baseline to 10, the second from 10 to
		// 20.
		assertEquals(2, curve.getLinePaintHistoryCount());
		assertEquals(31, curve.getDrawnLine(1).startX, 0);
		// Each value rises one pixel per unit from 250: 10 ends at 240 and 20 at 230.
		assertEquals(230, curve.getDrawnLine(1).stopY, 0);
	}

	@Test
	public void nfcReceiverClassPollsWith70AndForwardsReadings() throws Exception {
		Main main = start(null);
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		chip = new SIC4310Tag(new ThermometerBoard(110) {
			@Override
			public byte[] onFrame(byte[] frame) {
				// Every frame the app sends is recorded, so the first poll's request can be
				// checked as "70".
				requests.add(new String(frame));
				try { // the UART's time, as the phone would see it
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				return super.onFrame(frame);
			}

			@Override
			public byte[] onRead() { // the first read comes before the answer: an empty frame
				// Until the second request has been sent, the board answers with an empty frame,
				// so the poller must read again rather than keep the first answer.
				return requests.size() < 2 ? new byte[0] : super.onRead();
			}
		});
		SIC431xForST nfc = new SIC431xForST(main);
		nfc.onNewIntent(main, chip.intent());
		// The poller is built on an SIC431xForST that has already taken the tag's intent.
		new nfcReceiverClass(nfc).readNFCData();
		// Raw 110: (250 + 110) / 10 = 36.0°C.
		until(() -> shown(Main.temperatureView).equals("36.0°C"));
		assertEquals("70", requests.get(0));
		leave();
	}
}
