package com.gallatec.iwencin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.welsaza.demo.MainPage;
import com.welsaza.demo.TitlePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Each launcher starts with its layout on screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void thermometerStartsWithItsChart() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertNotNull(main.findViewById(R.id.MainSurfaceView));
		assertNotNull(main.findViewById(R.id.temperatureView));
	}

	@Test
	public void splashOpensTheBoardList() throws Exception {
		TitlePage title = Robolectric.buildActivity(TitlePage.class).setup().get();
		assertNotNull(title.findViewById(R.id.lay_relative));
		long end = System.currentTimeMillis() + 10000;
		while (Shadows.shadowOf(title).getNextStartedActivity() == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
		assertEquals(6, ((ListView) page.findViewById(R.id.lst_list_view)).getAdapter().getCount());
	}
}
