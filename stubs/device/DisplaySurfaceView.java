/*
 * Stand-in for the device's display (not part of the app). Robolectric's own SurfaceView holder
 * hands out no canvas and never reports the surface; a device does both. This shadow gives each
 * SurfaceView one bitmap the size of the display to draw on, and calls its callbacks'
 * surfaceCreated when the view is attached to its window. Registered in robolectric.properties.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
		screen.bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
				Bitmap.Config.ARGB_8888);
		screen.canvas = new Canvas(screen.bitmap);
		for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
			callback.surfaceCreated(screen);
		}
	}

	/** What the display shows: the bitmap that the locked canvas draws on. */
	public Bitmap getBitmap() {
		return screen.bitmap;
	}

	/** The holder: every lock hands out the canvas over the display's bitmap. */
	public static class Screen extends FakeSurfaceHolder {
		volatile Bitmap bitmap;
		Canvas canvas;

		@Override
		public Canvas lockCanvas() {
			return canvas;
		}
	}
}
