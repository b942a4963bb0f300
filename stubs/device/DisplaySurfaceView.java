/*
 * Stand-in for the device's display (not part of the app). Robolectric's own SurfaceView holder
 * hands out no canvas and never reports the surface; a device does both. This shadow gives each
 * SurfaceView one bitmap the size of the display to draw on, shows each frame as it is posted,
 * and calls its callbacks' surfaceCreated when the view is attached to its window. Registered in
 * robolectric.properties.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DisplaySurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private final Screen screen = new Screen();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return screen;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		screen.open(metrics.widthPixels, metrics.heightPixels);
		for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
			// Only surfaceCreated is called; on a device, SurfaceView follows it with
			// surfaceChanged, which this stub never calls.
			callback.surfaceCreated(screen);
		}
	}

	/** The colour that the display shows at (x, y). */
	public int getPixel(int x, int y) {
		synchronized (screen) {
			return screen.shown.getPixel(x, y);
		}
	}

	/** A copy of what the display shows: the frame posted last. */
	public Bitmap getBitmap() {
		synchronized (screen) {
			return screen.shown.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/** The holder: every lock hands out the canvas over the one bitmap; a post shows it. */
	public static class Screen extends FakeSurfaceHolder {
		private Canvas canvas;
		private Bitmap drawn;
		private Bitmap shown;
		private Canvas shownCanvas;
		private final Paint copy = new Paint();

		void open(int width, int height) {
			drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(drawn);
			shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			shownCanvas = new Canvas(shown);
			copy.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}

		@Override
		public Canvas lockCanvas() {
			return canvas;
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas posted) {
			shownCanvas.drawBitmap(drawn, 0, 0, copy);
		}
	}
}
