/*
 * Drives the sound, music and speed buttons and checks the view's fields, system_data and the
 * players recorded by AppTest. Players 0 to 3 are the effect channels and later ones are music
 * loops. The first test restarts the app to see music and speed read back, and the second watches
 * which channel each event starts.
 */
package net.velravan.cutepuzzles01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;

public class SettingsTest extends AppTest {

	void sound() {
		button(192, 51);
	}

	void music() {
		button(222, 51);
	}

	void speed() {
		button(132, 51);
	}

	@Test
	public void settingsButtonsToggleAndMusicAndSpeedAreReadBackAtTheNextStart() throws Exception {
		launch();
		toMenu();
		// a missing settings file keeps the defaults
		assertEquals(2, view.speedLevel);
		assertEquals(0, view.musicEnabled);
		sound();
		assertEquals(0, view.soundEnabled);
		sound();
		assertEquals(1, view.soundEnabled);
		music();
		assertEquals(1, view.musicEnabled);
		assertEquals(1, read("system_data")[4]);
		// Player 4 is the loop created when music is turned on.
		MediaPlayer loop = players.get(4);
		assertTrue(loop.isLooping() && loop.isPlaying());
		music();
		// Turning music off releases the loop, so turning it on again creates player 5.
		assertEquals(State.END, shadowOf(loop).getState());
		music();
		assertTrue(players.get(5).isPlaying());
		// Speed cycles 2, 3, 4 and back to 1.
		for (int level : new int[] { 3, 4, 1 }) {
			speed();
			assertEquals(level, view.speedLevel);
		}
		assertEquals(1, read("system_data")[5]);
		stop();
		launch();
		waitFor(() -> view.waitActive);
		// the request notice showed once: the title picture waits at once
		assertEquals(StartTest.TITLE_PICTURE, pixel(32, 200));
		assertEquals(1, view.musicEnabled);
		assertEquals(1, view.speedLevel);
	}

	@Test
	public void soundEffectsPlayOnTheirEventsWhileOn() {
		launch();
		toMenu();
		List<MediaPlayer> channels = new ArrayList<>(players.subList(0, 4));
		for (MediaPlayer channel : channels) {
			// Set to PREPARED so that a start shows as STARTED.
			shadowOf(channel).setState(State.PREPARED);
		}
		down();
		assertEquals(State.STARTED, shadowOf(channels.get(0)).getState());
		assertEquals(State.PREPARED, shadowOf(channels.get(1)).getState());
		ok();
		waitFor(() -> view.inIllustSelect);
		assertEquals(State.STARTED, shadowOf(channels.get(1)).getState());
		back();
		assertEquals(State.STARTED, shadowOf(channels.get(2)).getState());
		waitFor(() -> view.loopRunning && view.inMenu);
		// Channel 3 has not played yet; the sound button's own press starts it.
		assertEquals(State.PREPARED, shadowOf(channels.get(3)).getState());
		sound();
		assertEquals(State.STARTED, shadowOf(channels.get(3)).getState());
		shadowOf(channels.get(0)).setState(State.PREPARED);
		down();
		// With sound now off, down starts no channel.
		assertEquals(State.PREPARED, shadowOf(channels.get(0)).getState());
	}
}
