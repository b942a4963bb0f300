/*
 * Starts from a game_data file that marks 01 cleared and walks the illustration screen. The locked
 * thumbnail ignores both OK and a tap, while the cleared one opens its picture. DOWN scrolls the
 * picture, a tap lays it over the panel, and BACK leaves twice to the title menu.
 */
package net.velravan.cutepuzzles01;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;

public class IllustrationTest extends AppTest {

	static final int PICTURE_1 = Color.rgb(0xf8, 0xe0, 0xe0);
	static final int SHAPE_1 = Color.rgb(0xe0, 0x70, 0x70);

	void thumbnail(int i) {
		// Thumbnail 1 is tapped at x 98, thumbnail 2 at x 248.
		tap(150 * i - 52, 378);
	}

	boolean viewing() {
		// The choice is 480 wide while a picture is viewed and 112 on the thumbnail row.
		return view.choiceWidth[1] == 480;
	}

	@Test
	public void clearedIllustrationsShowTheirPictureAndLockedOnesIgnoreSelect() throws Exception {
		// Byte 1 set to 1 is what solving 01 writes, as PlayTest checks.
		write("game_data", new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
		launch();
		toMenu();
		item(2);
		waitFor(() -> view.inIllustSelect);
		// 01 cleared, 02 locked
		assertEquals(SHAPE_1, pixel(60, 320));
		assertEquals(Color.rgb(0x30, 0x30, 0x30), pixel(210, 320));
		assertEquals(1, view.illustCursor);
		button(83, 61);
		assertEquals(2, view.illustCursor);
		// Neither OK nor the tap on locked thumbnail 2 opens it: the width stays 112.
		ok();
		thumbnail(2);
		assertEquals(2, view.illustCursor);
		assertEquals(112, view.choiceWidth[1]);
		thumbnail(1);
		waitFor(this::viewing);
		// DOWN scrolls the picture up past its shape's lower edge
		assertEquals(SHAPE_1, pixel(240, 420));
		// At level 2, DOWN at (56, 101) becomes (112, 682); it is held until the scroll shows the
		// picture colour.
		press(112, 682);
		waitFor(() -> pixel(240, 420) == PICTURE_1);
		release(112, 682);
		// a tap lays the picture over the dimmed panel until the next release
		int panel = pixel(240, 600);
		tap(240, 240);
		waitFor(() -> view.waitActive);
		assertEquals(PICTURE_1, pixel(240, 600));
		tap(240, 240);
		waitFor(() -> pixel(240, 600) == panel);
		back();
		waitFor(() -> !viewing() && view.inIllustSelect);
		back();
		waitFor(() -> view.loopRunning && view.inMenu);
	}
}
