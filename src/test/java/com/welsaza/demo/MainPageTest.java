/*
 * Exercises the main page's two-level list: six board rows, each of which opens a list of that
 * board's apps, whose rows start the app's activity with the board row in an extra. It also checks
 * that Back leads from an app list to the boards and finishes the page from the boards. The logo
 * and the version text must start a browser view and the board check. Once tapped, the action-bar
 * status view polls the tag and colours five labels green, red or grey, until a second tap stops
 * it.
 */
package com.welsaza.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.until;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.app.SICBoardCheck;
import com.welsaza.app.eink.EInkLabel;
import com.welsaza.app.led.LEDPoster;
import com.welsaza.app.siccommands.SIC4310Commands;
import com.welsaza.app.tempsensor.TempSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.FrameLogBoard;
import standin.SIC4310Tag;

/** The board list: a board row, then an app row opens that board's app; Back; logo; version; power status. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	private ActivityController<MainPage> controller;
	private MainPage page;
	private ListView list;

	/**
	 * Each test gets a new page, so each one starts on the board list.
	 */
	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainPage.class).setup();
		page = controller.get();
		list = (ListView) page.findViewById(R.id.lst_list_view);
	}

	/**
	 * Builds a new row view from the adapter with no view to reuse; clicks then go to that view
	 * itself rather than through the list's item-click path.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String header(int position) {
		return ((TextView) row(position).findViewById(R.id.txt_header)).getText().toString();
	}

	private Intent started() {
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void boardListAppListAndBack() {
		Object[][] cases = { // board row, board, app row, apps on the board, app, activity
				{ 5, "SIC4310-SP", 5, 6, "Eink Label", EInkLabel.class }, { 5, "SIC4310-SP", 3, 6, "LED Poster", LEDPoster.class },
				{ 1, "SIC4310-USB", 1, 2, "SIC Commands", SIC4310Commands.class },
				{ 4, "SIC4310-FU", 5, 7, "Temperature", TempSensor.class } };
		for (Object[] c : cases) {
			// Every case starts from the six-row board list, which holds only if the Back at the
			// end of the case before returned to it.
			assertEquals(6, list.getAdapter().getCount());
			assertEquals(c[1], header((Integer) c[0]));
			row((Integer) c[0]).performClick();
			assertEquals(c[1], page.getTitle());
			assertEquals(c[3], list.getAdapter().getCount());
			assertEquals(c[4], header((Integer) c[2]));
			row((Integer) c[2]).performClick();
			Intent app = started();
			assertEquals(((Class<?>) c[5]).getName(), app.getComponent().getClassName());
			// The extra carries the board row, not the app row: for the temperature app it is 4,
			// the row of its board, while the app itself sits at row 5.
			assertEquals(c[0], app.getIntExtra(MainPage.EXTRA_APPLICATION, -1));
			// Back from an app list returns to the boards.
			page.onBackPressed();
			assertFalse(page.isFinishing());
		}
		// Back on the board list itself finishes the page.
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	@Test
	public void logoOpensTheVendorSiteInABrowser() {
		page.findViewById(R.id.sic_logo).performClick();
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("http://www.vendor.example", browser.getDataString());
	}

	@Test
	public void versionTapOpensTheBoardCheck() {
		page.findViewById(R.id.txt_sic_version).performClick();
		assertEquals(SICBoardCheck.class.getName(), started().getComponent().getClassName());
	}

	/**
	 * Text colours of the five status labels, in the order SCAP, UART, XVDD, RSPW, LDO that the
	 * expected lists use.
	 */
	private static List<Integer> colours(View bar) {
		Integer[] colours = new Integer[5];
		int[] ids = { R.id.acb_menu_scap_rdy, R.id.acb_menu_uart_rdy, R.id.acb_menu_xvdd_rdy, R.id.acb_menu_rspw_rdy, R.id.acb_menu_ldo_on };
		for (int i = 0; i < 5; i++)
			colours[i] = ((TextView) bar.findViewById(ids[i])).getCurrentTextColor();
		return Arrays.asList(colours);
	}

	@Test
	public void actionBarPowerStatus() throws Exception {
		SIC4310Tag chip = new SIC4310Tag(new FrameLogBoard());
		controller.newIntent(chip.intent());
		// Power register 0x01: SCAP and RSPW ready, XVDD and LDO not; UART_RDY follows the running oscillator.
		chip.setRegister(0x01, 0x12);
		final View status = shadowOf(page).getOptionsMenu().findItem(R.id.item_action_bar).getActionView();
		status.performClick();
		final int g = Color.GREEN, r = Color.RED, grey = Color.GRAY;
		// The colours are awaited because they change only once the polling started by the tap has
		// read the register.
		until(() -> colours(status).equals(Arrays.asList(g, g, r, g, r)));
		// The tag leaves: all grey. A second tap stops the polling.
		chip.remove();
		until(() -> colours(status).equals(Arrays.asList(grey, grey, grey, grey, grey)));
		status.performClick();
		until(() -> "Stop get power status.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
