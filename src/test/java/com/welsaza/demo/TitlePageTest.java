/*
 * Checks the splash screen's start-up work: it copies five bundled raw resources into the work
 * folder, deletes a firmware file found there, finishes and starts the board list. It also checks
 * that the board list starts the wireless settings first when NFC is reported present.
 */
package com.welsaza.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.until;

import android.content.pm.PackageManager;
import android.provider.Settings;

import com.welsaza.library.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The splash copies the bundled files into the work folder and opens the board list; with NFC off, its settings. */
@RunWith(RobolectricTestRunner.class)
public class TitlePageTest {

	@Test
	public void splashCopiesTheBundledFilesAndOpensTheBoardList() throws Exception {
		// An older install left firmware but no log: that firmware is removed.
		File work = new File(FileUtils.DEFAULT_WORK_FOLDER);
		work.mkdirs();
		// One byte is enough, since the test only checks that this file is gone afterwards.
		File old = new File(work, "4310_epd.hex");
		Files.write(old.toPath(), new byte[] { 1 });
		final TitlePage title = Robolectric.buildActivity(TitlePage.class).setup().get();
		// The splash finishes on its own, so the test waits for that before it looks at what was
		// started and copied.
		until(() -> title.isFinishing());
		assertEquals(MainPage.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
		// Parallel arrays: the file with each name in the work folder must hold exactly the bytes
		// of the raw resource at the same index.
		String[] names = { "115", "4310_full.hex", "eink_v1_10.hex", "baby.jpg", "tree.jpg" };
		int[] raw = { R.raw.log, R.raw.full, R.raw.epd, R.raw.image0, R.raw.image1 };
		for (int i = 0; i < names.length; i++)
			assertArrayEquals(names[i], title.getResources().openRawResource(raw[i]).readAllBytes(),
					Files.readAllBytes(new File(work, names[i]).toPath()));
		assertFalse(old.exists());
	}

	@Test
	public void withNfcOffTheBoardListOpensItsSettings() {
		// With the feature reported present, the first activity the page starts must be the
		// wireless-settings action.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
	}
}
