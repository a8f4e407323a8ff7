package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display behind a SurfaceView. Robolectric's own surface holder never hands out a
 * canvas; this one draws into a bitmap the size of the screen and keeps the last canvas posted.
 * As on the device, a canvas locked and not yet posted keeps the surface locked: lockCanvas gives null.
 * Registered for the run in robolectric.properties (shadows=standin.SurfaceStandIn).
 */
@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class Holder extends FakeSurfaceHolder {
		public final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		/** The last canvas drawn and posted to the screen. */
		public volatile Canvas posted;
		private Canvas locked;

		@Override
		public Canvas lockCanvas() {
			return locked != null ? null : (locked = new Canvas(bitmap));
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted = canvas;
			locked = null;
		}
	}
}
