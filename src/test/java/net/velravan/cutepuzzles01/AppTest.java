/*
 * Base for the app's Robolectric tests. launch installs a security manager that catches exits,
 * hooks media player creation, builds the activity and takes its PuzzleView, whose game thread
 * then runs beside the test thread. Tests act only through touch, which hands MotionEvents
 * straight to the activity. press and release block until the game thread has taken each event, so
 * the test's next read of the view's fields sees the result. shutDown ends a game still running
 * and removes the security manager after each test.
 */
package net.velravan.cutepuzzles01;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.MotionEvent;

import device.DisplaySurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts SPuzzle as the README does and drives it as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Stands for the end of the process: records the status and ends the game thread. */
	static class ExitTrap extends SecurityManager {
		/**
		 * Null until System.exit is called, then its code; volatile because the game thread may
		 * set it while the test thread reads it.
		 */
		volatile Integer status;
		/**
		 * The thread to stop when exit is called from another thread; launch sets it.
		 */
		volatile Thread game;

		/**
		 * Allows every permission, so installing the manager blocks nothing but exit.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public void checkExit(int code) {
			status = code;
			// An exit from the test thread, as in stop, also stops the game thread; an exit from
			// the game thread leaves it to the exception below.
			if (game != null && game != Thread.currentThread()) {
				game.stop();
			}
			// Throwing keeps System.exit from ending the JVM; callers on the test thread catch it.
			throw new SecurityException("exit " + code);
		}
	}

	final ExitTrap exit = new ExitTrap();
	/** Every media player the app creates: the four sound channels first, then the music. */
	final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	ActivityController<SPuzzle> controller;
	SPuzzle app;
	PuzzleView view;

	/** Launches SPuzzle; the display stand-in starts the game thread. */
	void launch() {
		System.setSecurityManager(exit);
		players.clear();
		// Every media source gets a 500 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Keeps players in creation order, which tests index into.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(SPuzzle.class).setup();
		app = controller.get();
		view = app.gameView;
		// From here on, an exit from the test thread also stops this thread.
		exit.game = view.gameThread;
	}

	/** Taps through the notices and the title picture to the title menu. */
	void toMenu() {
		while (true) {
			// Waits for a screen that wants a tap or for the running title menu; each wait screen
			// gets a tap before the loop can return.
			waitFor(() -> view.waitActive || view.loopRunning && view.inMenu);
			if (!view.waitActive) {
				return;
			}
			tap(0, 0);
		}
	}

	/** Leaves the activity, which ends the game as the process's exit. */
	void stop() throws InterruptedException {
		try {
			// Stopping the activity makes the app exit, which the trap turns into a
			// SecurityException.
			controller.stop();
		} catch (SecurityException e) {
		}
		// Waits at most 10 s; join returns either way.
		view.gameThread.join(10000);
	}

	@After
	public void shutDown() throws Exception {
		// Only a live game thread needs ending; a test that already exited skips this.
		if (view != null && view.gameThread.isAlive()) {
			stop();
		}
		// Restores normal exits for the runner and later tests.
		System.setSecurityManager(null);
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 5 ms and fails with "timed out" once 20 s have passed.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			LockSupport.parkNanos(5000000);
		}
	}

	void touch(int action, int x, int y) {
		// Down and event times are 0 and there is no meta state; the event reaches the activity on
		// the test thread.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		try {
			app.onTouchEvent(event);
		} finally {
			// Recycled even when onTouchEvent throws, as when a tap makes the app exit.
			event.recycle();
		}
	}

	/** A press at (x, y) in display pixels, left once the game has taken it. */
	void press(int x, int y) {
		// Sends nothing until the game reports ready.
		waitFor(() -> view.ready);
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The down counts as taken once the game has found a hit zone, shown a wait screen, or
		// moved touchAction off 1.
		waitFor(() -> view.hitZone != 0 || view.waitActive || view.touchAction != 1);
	}

	/** The release, left once the game has taken it and the frame that did is over. */
	void release(int x, int y) {
		touch(MotionEvent.ACTION_UP, x, y);
		// The up is taken once touchAction leaves 2; the 50 ms pause lets that frame finish before
		// the test reads the view.
		waitFor(() -> view.touchAction != 2);
		LockSupport.parkNanos(50000000);
	}

	void tap(int x, int y) {
		press(x, y);
		release(x, y);
	}

	/** A control panel button at (x, y) in the code's 240-unit panel space, under the board. */
	void button(int x, int y) {
		// At level 2 the up arrow, (56, 21), becomes display point (112, 522).
		tap(view.level * x, view.level * (240 + y));
	}

	void up() {
		button(56, 21);
	}

	void down() {
		button(56, 101);
	}

	void ok() {
		button(148, 96);
	}

	void back() {
		button(206, 96);
	}

	void saveOrLoad() {
		button(177, 17);
	}

	/** Item i of the title menu. */
	void item(int i) {
		// Items are 26 pixels apart: item 1 is at y 164, item 3 at y 216.
		tap(240, 138 + 26 * i);
	}

	void yes() {
		// Yes and no sit side by side on the dialog's line at y 20.
		tap(378, 20);
	}

	void no() {
		tap(438, 20);
	}

	DisplaySurfaceView display() {
		// The shadow registered for SurfaceView, holding the frame shown last.
		return Shadow.extract(view);
	}

	int pixel(int x, int y) {
		return display().getPixel(x, y);
	}

	static File file(String name) {
		// The folder where the app keeps game_data, q_data and system_data.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(file(name).toPath());
	}

	/** Puts a file in the app's files folder before the app starts, as an earlier run left it. */
	static void write(String name, byte[] data) throws Exception {
		// The folder may not exist before the first launch.
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), data);
	}
}
