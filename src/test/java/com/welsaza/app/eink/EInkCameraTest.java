/*
 * Runs EInkCamera for two E-Ink application ids, acting as the camera: the photo is written where
 * the camera intent asked and the result is delivered. A tag over an EInkBoard is then touched,
 * and the test waits until the board holds the packed image. Each round ends by pressing btn_take,
 * which starts the next camera intent.
 */
package com.welsaza.app.eink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.until;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.welsaza.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.EInkBoard;
import standin.SIC4310Tag;
import standin.Until;

/** The camera's photo, answered to the screen's camera intent, goes to the E-Ink panel when the tag is touched. */
@RunWith(RobolectricTestRunner.class)
public class EInkCameraTest {

	/** A black and white 264 x 176 photo with a pattern of its own. */
	private static Bitmap photo(int seed) {
		Bitmap photo = Bitmap.createBitmap(264, 176, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 176; y++)
			for (int x = 0; x < 264; x++)
				photo.setPixel(x, y, (x * seed + y * 3) % 7 < 3 ? Color.BLACK : Color.WHITE);
		return photo;
	}

	@Test
	public void photoGoesToTheV231AndV110Panels() throws Exception {
		ActivityController<EInkCamera> controller = Robolectric.buildActivity(EInkCamera.class, Until.appIntent(5, 0)).setup();
		EInkCamera camera = controller.get();
		// Each application id gets a differently seeded photo, so an image left over from the
		// first round cannot pass the second.
		for (int app : new int[] { 0x31, 0x30 }) {
			// The camera writes its photo where the screen asked, then answers.
			IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
			File file = new File(EInkCamera.FILE_LOCATION);
			file.getParentFile().mkdirs();
			Bitmap photo = photo(app);
			FileOutputStream out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			assertEquals(file.getPath(), ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null);

			final EInkBoard board = new EInkBoard(app);
			// The expected bytes come from prepareXBM on the same photo, so the round checks
			// delivery to the panel, not the packing.
			final byte[] expected = EInkImage.prepareXBM(photo, 264, 176);
			controller.newIntent(new SIC4310Tag(board).intent());
			until(() -> Arrays.equals(expected, board.image()));
			until(() -> camera.findViewById(R.id.btn_take).isEnabled());
			camera.findViewById(R.id.btn_take).performClick();
		}
	}
}
