package standin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatec.iwencin.Main;
import com.welsaza.demo.TitlePage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs a launcher of the app (Main or TitlePage) in Robolectric with the stand-ins
 * attached (the SIC4310 tag touched, the USB thermometer sending), prints what the screen shows and
 * saves a screenshot as target/LAUNCHER.png (on x86_64, where Robolectric's native graphics run).
 */
public class Start {

	public static void main(String[] args) {
		System.setProperty("launcher", args.length > 0 ? args[0] : "Main");
		if ("amd64".equals(System.getProperty("os.arch")))
			System.setProperty("robolectric.graphicsMode", "NATIVE");
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(qualifiers = "w400dp-h640dp")
	public static class Run {
		@Test
		public void run() throws Exception {
			String launcher = System.getProperty("launcher");
			Activity screen;
			if (launcher.equals("Main")) {
				// Main reads the tag that launched it, then polls it; the USB thermometer sends too.
				SIC4310Tag chip = new SIC4310Tag(new ThermometerBoard(120));
				UsbThermometer usb = new UsbThermometer(RuntimeEnvironment.getApplication());
				// As on a phone, the app's screen is the top task while it runs (Main draws the curve then).
				ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
				task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), Main.class);
				Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
						.setTasks(Collections.singletonList(task));
				screen = Robolectric.buildActivity(Main.class, chip.intent()).setup().windowFocusChanged(true).get();
				idle(3000);
				usb.send(new byte[] { (byte) 125 });
				idle(2000);
			} else {
				// The splash copies the bundled files and opens the board list, which a tag touches.
				Activity title = Robolectric.buildActivity(TitlePage.class).setup().get();
				Intent next = null;
				for (int i = 0; i < 100 && next == null; i++) {
					idle(100);
					next = Shadows.shadowOf(title).getNextStartedActivity();
				}
				Board board = new FrameLogBoard();
				board.boardId = 0x10;
				ActivityController<? extends Activity> page = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				page.newIntent(new SIC4310Tag(board).intent());
				screen = page.get();
				idle(1000);
			}
			System.out.println(launcher + " shows:");
			print(screen.getWindow().getDecorView());
			screenshot(screen.getWindow().getDecorView(), new File("target", launcher + ".png"));
		}

		private static void idle(long ms) throws InterruptedException {
			for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}

		private static void print(View view) {
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println("  " + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i));
		}

		private static void screenshot(View view, File file) throws Exception {
			if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
				System.out.println("No screenshot: Robolectric's native graphics run on x86_64 only.");
				return;
			}
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			drawSurfaces(view, canvas);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + file);
		}

		/** What the SurfaceViews show sits above the window, as on the device. */
		private static void drawSurfaces(View view, Canvas canvas) {
			if (view instanceof SurfaceView) {
				int[] at = new int[2];
				view.getLocationInWindow(at);
				canvas.drawBitmap(((SurfaceStandIn.Holder) ((SurfaceView) view).getHolder()).bitmap,
						new Rect(0, 0, view.getWidth(), view.getHeight()),
						new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()), null);
			} else if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
		}
	}
}
