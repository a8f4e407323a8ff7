package standin;

import static org.junit.Assert.fail;

import android.content.Intent;

import com.welsaza.demo.MainPage;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Test helpers: waiting for the screens' worker threads, and the intent MainPage builds for an app. */
public final class Until {

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The intent MainPage starts for app row appRow of board row boardRow. */
	public static Intent appIntent(int boardRow, int appRow) {
		MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
		page.onItemClick(boardRow);
		page.onItemClick(appRow);
		return Shadows.shadowOf(page).getNextStartedActivity();
	}
}
