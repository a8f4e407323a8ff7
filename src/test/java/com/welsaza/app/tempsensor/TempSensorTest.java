package com.welsaza.app.tempsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.until;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.welsaza.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import standin.SIC4310Tag;
import standin.TempSensorBoard;
import standin.Until;

/** The board's log and readings reach the graph and the gauge, the LEDs tell the state, a swipe flips gauge and graph. */
@RunWith(RobolectricTestRunner.class)
public class TempSensorTest {
	private TempSensor screen;

	private int[] leds() {
		int[] ids = { R.id.img_red, R.id.img_yellow, R.id.img_green };
		for (int i = 0; i < 3; i++)
			ids[i] = shadowOf(((ImageView) screen.findViewById(ids[i])).getDrawable()).getCreatedFromResId();
		return ids;
	}

	/** The y values of the graph's points, x being their order. */
	private double[] graph() throws Exception {
		Field series = GraphView.class.getDeclaredField("series");
		series.setAccessible(true);
		Object s = ((List<?>) series.get(((FrameLayout) screen.findViewById(R.id.lay_graph)).getChildAt(0))).get(0);
		Field values = s.getClass().getDeclaredField("values");
		values.setAccessible(true);
		GraphViewData[] data = (GraphViewData[]) values.get(s);
		double[] y = new double[data.length];
		for (int i = 0; i < y.length; i++) {
			assertEquals(i, data[i].valueX, 0);
			y[i] = data[i].valueY;
		}
		return y;
	}

	private String gauge() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		screen.findViewById(R.id.ctm_round_gauge).draw(canvas);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
		return texts.toString();
	}

	private static void swipe(View view, float dx) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 100, 0));
	}

	@Test
	public void logGaugeGraphLedsAndSwipe() throws Exception {
		TempSensorBoard board = new TempSensorBoard(25.4f);
		board.log.addAll(Arrays.asList(20.5f, 22f, -3.5f));
		SIC4310Tag chip = new SIC4310Tag(board);
		screen = Robolectric.buildActivity(TempSensor.class, Until.appIntent(4, 5)).setup().newIntent(chip.intent()).get();
		final int[] green = { R.drawable.led_off_red, R.drawable.led_off_yellow, R.drawable.led_on_green };

		// The logged samples, then the readings: whole degrees on the graph, tenths on the gauge, green LED.
		until(() -> graph().length >= 4 && Arrays.equals(green, leds()));
		double[] y = graph();
		assertArrayEquals(new double[] { 20, 22, -3, 25 }, Arrays.copyOf(y, 4), 0);
		assertEquals(25, y[y.length - 1], 0);
		assertTrue(gauge(), gauge().contains("|25.4 °C|"));

		// Swipe left shows the graph, right the gauge again; a short drag is no swipe.
		ViewFlipper flipper = (ViewFlipper) screen.findViewById(R.id.tss_flipper);
		swipe(flipper, -200);
		assertEquals(R.id.lay_graph, flipper.getCurrentView().getId());
		swipe(flipper, -50);
		assertEquals(R.id.lay_graph, flipper.getCurrentView().getId());
		swipe(flipper, 200);
		assertEquals(R.id.lay_gauge, flipper.getCurrentView().getId());

		// The board stops answering (UART oscillator off): three failed readings stop them, red LED;
		// answering again, a tap on the logo starts them again.
		final int[] red = { R.drawable.led_on_red, R.drawable.led_off_yellow, R.drawable.led_off_green };
		chip.setRegister(0x0D, 0x10);
		until(() -> Arrays.equals(red, leds()));
		chip.setRegister(0x0D, 0x11);
		screen.findViewById(R.id.sic_logo).performClick();
		until(() -> Arrays.equals(green, leds()));

		// The tag leaves: readings stop, red LED, the gauge parks at -273.
		chip.remove();
		until(() -> Arrays.equals(red, leds()));
		assertTrue(gauge(), gauge().contains("|-273.0 °C|"));
	}
}
