/*
 * Plays illustration 01, starting either from the menus or from a q_data quick save written before
 * launch. view.board holds the tiles, with 24 as the blank. Expected boards are built by hand and
 * compared after each move. The tests also check the unlock written to game_data on solving, the
 * quick save's bytes and the confirm dialog that BACK opens.
 */
package net.velravan.cutepuzzles01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class PlayTest extends AppTest {

	/** Solved but for the blank at cell 23 and tile 23 beside it. */
	static final int[] ONE_FROM_SOLVED = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
			19, 20, 21, 22, 24, 23 };

	/** Illustration menu item i. */
	void illustration(int i) {
		// Illustration items are 26 pixels apart, item 1 at y 180.
		tap(256, 154 + 26 * i);
	}

	/** From the title menu: Game start, illustration 01, yes, the preview's tap, the shuffle. */
	void toPlay() {
		item(1);
		// The illustration menu is up when inMenu holds while the title loop has stopped.
		waitFor(() -> view.inMenu && !view.loopRunning);
		illustration(1);
		waitFor(() -> view.inConfirm);
		yes();
		// mode 1 waiting on a tap is the preview, which the tap below dismisses.
		waitFor(() -> view.mode == 1 && view.waitActive);
		tap(0, 0);
		waitFor(() -> view.inPlayLoop);
	}

	/** Writes a quick save of illustration 01 with this board and loads it from the title. */
	void playSaved(int[] board) throws Exception {
		byte[] data = new byte[30];
		// Bytes 1 and 2 and each tile are stored minus 128, so illustration 1 is -127 and the
		// blank, 24, is -104; byte 0 is 7, as a real quick save writes it.
		data[0] = 7;
		data[1] = (byte) (1 - 128);
		data[2] = (byte) (1 - 128);
		for (int i = 0; i < 25; i++) {
			data[3 + i] = (byte) (board[i] - 128);
		}
		// Written before launch, so the title's load finds it.
		write("q_data", data);
		launch();
		toMenu();
		saveOrLoad();
		waitFor(() -> view.inPlayLoop);
	}

	void cell(int column, int row) {
		// Cells are 96 pixels square at level 2; cell (0, 4) is tapped at (48, 432).
		tap(48 + 96 * column, 48 + 96 * row);
	}

	int blank() {
		return IntStream.range(0, 25).filter(i -> view.board[i] == 24).findFirst().getAsInt();
	}

	/** Slides the tile below the blank up, or on the bottom row the one above it down. */
	int[] slide() {
		int[] expected = view.board.clone();
		int blank = blank();
		// Blank 7 pulls up the tile at 12; blank 23, on the bottom row, pulls down the tile at 18.
		int from = blank < 20 ? blank + 5 : blank - 5;
		expected[blank] = expected[from];
		expected[from] = 24;
		if (blank < 20) {
			up();
		} else {
			down();
		}
		return expected;
	}

	/** Holds an arrow for 600 ms. */
	void hold(int x, int y) {
		// Doubles and adds the 480-pixel board, fixing level 2: (56, 21) becomes (112, 522).
		press(2 * x, 480 + 2 * y);
		LockSupport.parkNanos(600000000L);
		release(2 * x, 480 + 2 * y);
	}

	@Test
	public void playsIllustration01FromTheMenus() {
		launch();
		toMenu();
		item(1);
		waitFor(() -> view.inMenu && !view.loopRunning);
		// Only illustration 01 starts enabled.
		assertArrayEquals(new int[] { 1, 0, 0 }, Arrays.copyOfRange(view.menuEnabled, 1, 4));
		assertEquals("０１クリア後選択可能です", view.menuHints[2]);
		illustration(2);
		assertFalse(view.inConfirm);
		illustration(1);
		waitFor(() -> view.inConfirm);
		no();
		waitFor(() -> view.inMenu && !view.inConfirm);
		illustration(1);
		waitFor(() -> view.inConfirm);
		yes();
		waitFor(() -> view.mode == 1 && view.waitActive);
		// the preview of illustration 01
		assertEquals(IllustrationTest.SHAPE_1, pixel(240, 240));
		tap(0, 0);
		waitFor(() -> view.inPlayLoop);
		// 501 shuffle steps keep every tile
		int[] tiles = view.board.clone();
		// Sorting must give 0 to 24, so the shuffle only permuted tiles.
		Arrays.sort(tiles);
		assertArrayEquals(IntStream.range(0, 25).toArray(), tiles);
		// slide() runs before view.board is read, so the board checked is the one after the move.
		assertArrayEquals(slide(), view.board);
	}

	@Test
	public void theLastSlideShowsThePictureAndUnlocksIllustration02() throws Exception {
		playSaved(ONE_FROM_SOLVED);
		// This arrow moves tile 23 from cell 24 into the blank at 23, which solves the board.
		button(29, 61);
		waitFor(() -> view.solved && !view.inPlayLoop);
		// the picture shows after its scroll, until OK
		waitFor(() -> view.choiceWidth[1] == 480);
		// Nothing is written until OK closes the picture.
		assertFalse(file("game_data").exists());
		ok();
		waitFor(() -> file("game_data").exists());
		// The same byte that IllustrationTest sets to mark 01 cleared.
		assertEquals(1, read("game_data")[1]);
		toMenu();
		item(1);
		waitFor(() -> view.inMenu && !view.loopRunning);
		assertEquals(1, view.menuEnabled[2]);
	}

	@Test
	@Config(qualifiers = "w1440dp-h2400dp-mdpi")
	public void atLevel6EachTileShowsItsOwnPartOfThePicture() throws Exception {
		playSaved(ONE_FROM_SOLVED);
		// At 1440 pixels wide the level is 6; the point below, (236, 188) in units, lies near the
		// lower right of cell 19, column 4 and row 3 of 48-unit cells.
		assertEquals(6, view.level);
		// tile 19's lower right corner lies outside the circle
		assertEquals(IllustrationTest.PICTURE_1, pixel(6 * 236, 6 * 188));
	}

	@Test
	public void backAsksAndNoKeepsTheBoardYesReturnsToTheTitle() throws Exception {
		playSaved(ONE_FROM_SOLVED);
		back();
		waitFor(() -> view.inConfirm);
		no();
		waitFor(() -> !view.inConfirm);
		assertTrue(view.inPlayLoop);
		// No leaves the loaded board untouched.
		assertArrayEquals(ONE_FROM_SOLVED, view.board);
		back();
		waitFor(() -> view.inConfirm);
		yes();
		waitFor(() -> !view.inPlayLoop);
		toMenu();
	}

	@Test
	public void quickSaveWritesTheBoardAndTheTitleLoadsItBack() throws Exception {
		launch();
		toMenu();
		toPlay();
		int[] saved = view.board.clone();
		saveOrLoad();
		waitFor(() -> file("q_data").exists() && !view.saving);
		byte[] data = read("q_data");
		assertEquals(7, data[0]);
		// 1 - 128: illustration 01 in both bytes.
		assertEquals(-127, data[1]);
		assertEquals(-127, data[2]);
		for (int i = 0; i < 25; i++) {
			assertEquals(saved[i] - 128, data[3 + i]);
		}
		// The blank, 24, is stored as 24 - 128 = -104.
		assertEquals(-104, data[3 + blank()]);
		// The board changes after the save, so the later load has to bring back the saved board.
		slide();
		back();
		waitFor(() -> view.inConfirm);
		yes();
		toMenu();
		saveOrLoad();
		waitFor(() -> view.inPlayLoop);
		assertEquals(1, view.currentPuzzle);
		assertArrayEquals(saved, view.board);
	}

	@Test
	public void slidesFollowTheBlanksLineAndHeldArrowsRepeatBelowSpeed4() throws Exception {
		playSaved(ONE_FROM_SOLVED);
		int[] board = ONE_FROM_SOLVED.clone();
		// against the bottom edge
		up();
		// With the blank at 23 on the bottom row there is no tile below for up to move.
		assertArrayEquals(board, view.board);
		// outside the blank's row and column
		cell(0, 0);
		assertArrayEquals(board, view.board);
		// the whole row, then the whole column
		cell(0, 4);
		// Tapping cell 20 shifts tiles 20, 21 and 22 one place right and puts the blank at 20;
		// cell 24 keeps 23.
		System.arraycopy(new int[] { 24, 20, 21, 22, 23 }, 0, board, 20, 5);
		assertArrayEquals(board, view.board);
		cell(0, 0);
		// Tapping cell 0 shifts column 0 down one, working from the bottom, and leaves the blank
		// at 0.
		for (int i = 20; i > 0; i -= 5) {
			board[i] = board[i - 5];
		}
		board[0] = 24;
		assertArrayEquals(board, view.board);
		// speed 2 repeats a held arrow; speed 4 moves once a press
		hold(56, 21);
		// From blank 0, a held up at speed 2 must move at least twice, to cell 10 or beyond.
		assertTrue(blank() >= 10);
		// Speed steps 2, 3, 4, so two presses reach 4.
		button(132, 51);
		button(132, 51);
		assertEquals(4, view.speedLevel);
		int before = blank();
		hold(56, 101);
		// At speed 4 the 600 ms hold moves only once, and the blank rises one row.
		assertEquals(before - 5, blank());
	}
}
