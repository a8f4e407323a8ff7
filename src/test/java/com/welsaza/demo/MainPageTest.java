package com.welsaza.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.welsaza.app.eink.EInkCamera;
import com.welsaza.app.eink.EInkLabel;
import com.welsaza.app.siccommands.SIC4310Commands;
import com.welsaza.app.tempsensor.TempSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A board row, then an app row, opens that board's app; Back goes back to the boards. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	@Test
	public void appRowsOpenTheBoardsApps() {
		MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
		ListView list = (ListView) page.findViewById(R.id.lst_list_view);
		Object[][] cases = { // board, app row, apps on the board, activity
				{ 5, 4, 5, EInkLabel.class }, { 5, 0, 5, EInkCamera.class },
				{ 1, 1, 2, SIC4310Commands.class }, { 4, 5, 7, TempSensor.class } };
		for (Object[] c : cases) {
			page.onItemClick((Integer) c[0]);
			assertEquals(c[2], list.getAdapter().getCount());
			page.onItemClick((Integer) c[1]);
			Intent started = shadowOf(page).getNextStartedActivity();
			assertEquals(((Class<?>) c[3]).getName(), started.getComponent().getClassName());
			assertEquals(c[0], started.getIntExtra(MainPage.EXTRA_APPLICATION, -1));
			page.onBackPressed();
			assertFalse(page.isFinishing());
			assertEquals(6, list.getAdapter().getCount());
		}
	}
}
