/*
 * Exercises the title menu: arrow wrap-around and the hint line, load with no save, the ad panel,
 * the support badge, and both ways the app ends. Exits reach AppTest's ExitTrap, which records the
 * status and throws SecurityException instead of ending the JVM. The tests then check exit.status
 * and the game thread.
 */
package net.velravan.cutepuzzles01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

public class TitleTest extends AppTest {

	static final int HIGHLIGHT = Color.rgb(0, 100, 180);

	Bitmap hintLine() {
		// A 288 by 26 crop at (44, 6) of the frame shown last: the hint's line.
		return Bitmap.createBitmap(display().getBitmap(), 44, 6, 288, 26);
	}

	@Test
	public void arrowsMoveTheHighlightAndHintAndOkOrATapSelects() {
		launch();
		toMenu();
		Bitmap hint = hintLine();
		down();
		assertEquals(2, view.menuChoice);
		// Item 1's highlight is at y 158; item 2's is 26 lower.
		waitFor(() -> pixel(130, 184) == HIGHLIGHT);
		assertFalse(hint.sameAs(hintLine()));
		// From item 2, up goes to 1 and then wraps to 3; the down after wraps to 1, Game start,
		// which OK selects.
		up();
		up();
		assertEquals(3, view.menuChoice);
		down();
		ok();
		// Game start opens the illustration menu; BACK returns to the title menu
		waitFor(() -> view.inMenu && !view.loopRunning);
		assertEquals("イラスト－０１", view.menuLabels[1]);
		back();
		waitFor(() -> view.loopRunning && view.inMenu);
		item(2);
		waitFor(() -> view.inIllustSelect);
	}

	@Test
	public void loadOnTheTitleWithNoSaveDoesNothing() {
		launch();
		toMenu();
		saveOrLoad();
		// Read after the tap's 50 ms pause: no load began.
		assertTrue(view.loopRunning && view.inMenu);
		assertFalse(view.returnPending);
		assertEquals(0, view.mode);
	}

	@Test
	public void theAdPanelShowsTheRecommendationUntilATap() {
		launch();
		toMenu();
		down();
		tap(246, 300);
		waitFor(() -> view.waitActive);
		// banner 2, the bundled c_pict2
		assertEquals(Color.rgb(0xf0, 0xa0, 0x30), pixel(100, 114));
		assertNotNull(view.banner2);
		tap(0, 0);
		waitFor(() -> view.loopRunning && view.inMenu);
		// Closing the panel keeps the choice made before it.
		assertEquals(2, view.menuChoice);
	}

	@Test
	public void theSupportBadgeOpensTheSiteAndClosesTheAppAfter3s() {
		launch();
		toMenu();
		// A down on the badge lights it; moving to y 450 gives back its usual colour.
		touch(MotionEvent.ACTION_DOWN, 240, 390);
		waitFor(() -> pixel(400, 365) == Color.rgb(0xf0, 0xc0, 0x40));
		touch(MotionEvent.ACTION_MOVE, 240, 450);
		waitFor(() -> pixel(400, 365) == Color.rgb(0xd0, 0x60, 0x90));
		touch(MotionEvent.ACTION_DOWN, 240, 390);
		long start = System.currentTimeMillis();
		try {
			// The up runs on the test thread, waits 3 s and exits, so the trap's exception comes
			// back out of onTouchEvent.
			touch(MotionEvent.ACTION_UP, 240, 390);
		} catch (SecurityException e) {
		}
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(Integer.valueOf(-1), exit.status);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://apps.example/SP_APPS/", intent.getDataString());
	}

	@Test
	public void exitAsksAndYesEndsTheProcess() throws Exception {
		launch();
		toMenu();
		item(3);
		waitFor(() -> view.inConfirm);
		no();
		waitFor(() -> view.loopRunning && view.inMenu);
		// No returns to the menu with Exit still chosen.
		assertEquals(3, view.menuChoice);
		item(3);
		waitFor(() -> view.inConfirm);
		yes();
		// Yes makes the exit on the game thread; join waits up to 10 s for that thread to end.
		view.gameThread.join(10000);
		assertEquals(Integer.valueOf(-1), exit.status);
		assertTrue(view.exiting);
	}

	@Test
	public void leavingTheActivityShutsDownAndBackIsSwallowed() throws Exception {
		launch();
		toMenu();
		// Back is consumed: dispatchKeyEvent returns true and the activity does not finish.
		assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(app.isFinishing());
		assertTrue(view.gameThread.isAlive());
		stop();
		assertEquals(Integer.valueOf(-1), exit.status);
		assertTrue(view.exiting);
		assertFalse(view.gameThread.isAlive());
	}
}
