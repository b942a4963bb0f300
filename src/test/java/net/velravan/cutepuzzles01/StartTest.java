/*
 * Starts the app at three display sizes. At 480 pixels wide, zoom 2 gives the request notice, then
 * the title picture, then the menu. At 320 wide, zoom 1 adds a small-screen notice. At 1080 wide,
 * zoom 4 adds edge strips around a 960-pixel view. Colours are read from the frame shown last.
 */
package net.velravan.cutepuzzles01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTest {

	static final int NOTICE_FRAME = Color.rgb(90, 73, 50);
	static final int TITLE_PICTURE = Color.rgb(0xf4, 0xd8, 0xe4);

	@Test
	public void startsFullScreenThroughTheNoticeAndTitleToTheMenu() throws Exception {
		launch();
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// At the default size, 480 pixels wide, zoom is 2 and no top strip is made.
		assertEquals(2, app.zoom);
		assertNull(app.topview);
		assertTrue(view.gameThread.isAlive());
		waitFor(() -> view.waitActive);
		// Byte 1 of system_data is 1 after the first start; SettingsTest's relaunch then skips
		// this notice.
		assertEquals(1, read("system_data")[1]);
		// the request notice's frame, faded in to the last step's 15/255 veil
		assertEquals(Color.rgb(85, 69, 47), pixel(32, 200));
		tap(0, 0);
		// no small-screen notice at 480 wide: the title picture waits
		waitFor(() -> view.waitActive);
		assertEquals(TITLE_PICTURE, pixel(32, 200));
		tap(0, 0);
		waitFor(() -> view.loopRunning && view.inMenu);
		// the highlight on item 1, the ad banner and the support badge
		assertEquals(Color.rgb(0, 100, 180), pixel(130, 158));
		assertEquals(Color.rgb(0xf0, 0xa0, 0x30), pixel(96, 266));
		assertEquals(Color.rgb(0xd0, 0x60, 0x90), pixel(400, 365));
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp")
	public void aDisplayUnder480WideShowsTheSmallScreenNotice() {
		launch();
		assertEquals(1, app.zoom);
		waitFor(() -> view.waitActive);
		tap(0, 0);
		waitFor(() -> view.waitActive);
		// the small-screen notice's frame, on a board centred 40 px in, reaches lower than the request notice's
		assertEquals(NOTICE_FRAME, pixel(56, 205));
		tap(0, 0);
		waitFor(() -> view.waitActive);
		assertEquals(TITLE_PICTURE, pixel(56, 205));
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp")
	public void zoom4AddsTheFourEdgeStrips() {
		launch();
		assertEquals(4, app.zoom);
		// (1080 - 4 × 240) / 2 = 60 pixels on each side.
		assertEquals(60, app.xsPos);
		assertNotNull(app.topview.getParent());
		assertNotNull(app.bottomview.getParent());
		assertEquals(3, app.rowLayout.getChildCount());
		assertEquals(960, view.screenWidth);
	}
}
