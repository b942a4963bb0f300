/*
 * Runs a 5×5 sliding-tile picture puzzle on a SurfaceView. surfaceCreated starts a thread whose
 * run() sets up the layout, loads the settings, and then loops on mode: 0 calls runTitleScreen, 1
 * calls runPuzzle and 99 calls shutdown. Each screen is a blocking loop that draws into
 * boardBitmap (a 240-unit square at level pixels per unit) and panelBitmap (the 240×160 control
 * panel), then copies both onto the locked surface canvas with presentFrame or redrawFrame.
 * handleTouch only records touchX, touchY and touchAction. The hit-test handlers, which every loop
 * polls in a fixed order, turn those into hitZone and a numeric command, and set timer to 40 to
 * fire it, while speedSteps counts the timer down for held-button repeats. Settings, unlock flags
 * and a quick-save board are stored as raw bytes in three private files.
 */
package net.velravan.cutepuzzles01;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;

// ゲーム スクリーンのクラス。
public class PuzzleView extends SurfaceView 
	                    implements SurfaceHolder.Callback, Runnable {

	// 変数。
	static Random random = new Random();
	/**
	 * Created and started in surfaceCreated; run() keeps dispatching screens while this is
	 * non-null.
	 */
	Thread gameThread;
	/**
	 * Top-left of the level-sized board area on the screen, in pixels, set by computePanels and
	 * used as the origin of the dark background fill.
	 */
	int frameX;
	int frameY;
	/**
	 * Most recent image decoded by loadPicture. drawTiles, viewPicture, scrollPicture and
	 * presentPictureOverlay all read it, so each loadPicture call replaces what they draw.
	 */
	Bitmap pictureBitmap;
	URL banner1Url;
	URL banner2Url;
	Bitmap banner1;
	Bitmap banner2;
	/**
	 * Screen selector read by run(): 0 title, 1 puzzle, 99 shutdown. It is also written into the
	 * quick save and restored by loadQuick.
	 */
	int mode;
	/**
	 * Pending input code. The arrows and OK use KeyEvent D-pad codes, 7 to 11 and 16 are side
	 * buttons, 898 and 899 are ad press and release, 998 is a press on a choice, 999 is a release
	 * or board tap, and -1 means none. Each loop's switch resets it once it is handled.
	 */
	int command;
	/**
	 * Fire gate shared by all loops. 40 fires the current command at once. After a fire it becomes
	 * 39 and drops by speedSteps[speedLevel] each frame until it goes below zero, when a
	 * still-held command fires again. A value of exactly 0 stays put until a handler sets 40.
	 */
	int timer;
	
	String packageName = "net.velravan.cutepuzzles01";
	/**
	 * Height of panelBitmap in panel units; presentFrame stretches it to panelDrawHeight on
	 * screen.
	 */
	int panelBitmapHeight = 160;
	/**
	 * Frames per second aimed at by the loops: each one sleeps 1000 / fps = 33 ms minus the time
	 * the frame took.
	 */
	int fps = 30;
	int orientation = 1;
	/**
	 * Added to the vertical origin of both the board and the panel in computeLayout and
	 * computePanels.
	 */
	int topOffset = 0;
	/**
	 * Pixel edge of the 240-unit board at each level, 240 × level; index 0 is a placeholder, so
	 * level and zoom must be 1 to 6.
	 */
	int[] boardSizes = {0, 240, 480, 720, 960, 1200, 1440};
	/**
	 * Ten times the level. The unit-based drawing helpers multiply by scale / 10, so scale 20
	 * turns 10 units into 20 pixels.
	 */
	int[] scales = {0, 10, 20, 30, 40, 50 ,60};
	int scale = 10;
	boolean useNetwork = true;
	/**
	 * Shift of each puzzle picture in units, indexed by currentPuzzle. In drawTiles a value of -58
	 * makes tile column or row 0 read picture units 58 to 106 instead of 0 to 48.
	 */
	int pictureOffsets[] = {0, -58, -50, -49, 0, 0, 0, 0, 0, 0};
	/**
	 * 1 means pictureOffsets shifts along x; otherwise it shifts along y.
	 */
	int horizontalFlags[] = new int[10];
	boolean banner2Loaded = false;
	/**
	 * True only while the main title menu is open with useNetwork set; it makes runMenu hit-test
	 * and redraw the ad panel and layoutAdPanel give it a touch area.
	 */
	boolean adPanelShown = false;
	/**
	 * Control that owns the current touch: 0 none, 1-4 arrows, 5-10 side buttons, 31 save button,
	 * 11-19 menu items, 21 confirm choices, 22 thumbnails, 23 board, 131-132 ads. The press
	 * handlers mostly check it, so a drag keeps its first control.
	 */
	int hitZone = 0;
	/**
	 * Last touch position in screen pixels, as handed to handleTouch; compared against the hit,
	 * choice and ad rectangles.
	 */
	int touchX = 0;
	int touchY = 0;
	/**
	 * Reused by every timed loop: first set to the frame's start time, then overwritten with the
	 * milliseconds left to sleep.
	 */
	long frameStart = 0;
	/**
	 * Settings persisted by saveSettings as bytes 1 to 6 in declaration order firstRun, zoom,
	 * antiAliasMode, musicEnabled, then speedLevel and soundEnabled.
	 */
	int firstRun = 0;
	int zoom = 2;
	int antiAliasMode = 1;
	int musicEnabled = 0;
	int soundEnabled = 1;
	int speedLevel = 2;
	int introPending = 0;
	/**
	 * Amount subtracted from timer per frame for speedLevel 1 to 4. From 39, step 14 reaches -3
	 * after three frames, so a held arrow repeats every 4th frame; step 8 gives every 6th and step
	 * 6 every 8th.
	 */
	int[] speedSteps = {0, 14, 8, 6, 8};
	/**
	 * animating and waitActive are raised by waitForTap and waitForRelease for the length of their
	 * wait loops.
	 */
	boolean animating = false;
	boolean inMenu = false;
	boolean inIllustSelect = false;
	boolean inConfirm = false;
	boolean inPlayLoop = false;
	/**
	 * ready gates handleTouch: while false, touches are dropped and the coordinates zeroed.
	 * coverBoard and the shuffle and quick save steps clear it.
	 */
	boolean enabled = true;
	boolean waitActive = false;
	boolean slideActive = false;
	boolean confirmCancelled = false;
	boolean selectLocked = false;
	boolean reserved = false;
	boolean ready = false;
	boolean ioBusy = false;
	int lastAction = 0;
	/**
	 * Recomputed by drawTiles and drawTilesPlain on every call; runPlayLoop ends when it becomes
	 * true.
	 */
	boolean solved = false;
	boolean showMemory = false;
	boolean suspended = false;
	boolean held = false;
	/**
	 * Set by shutdown; every screen loop checks it at the top and before presenting, and stops the
	 * music and breaks out when it is set.
	 */
	boolean exiting = false;
	/**
	 * Choice picked in the confirm dialog by touch: 1 is yes, 2 is no, 0 none.
	 */
	int selectedSlot = 0;
	/**
	 * 1-based index of the highlighted menu item, and the result of runMenu; 0 means the menu was
	 * cancelled.
	 */
	int menuChoice = 0;
	/**
	 * Item runMenu starts on the next time it opens; runTitleScreen uses it to bring the cursor
	 * back after a sub-screen.
	 */
	int pendingChoice = 0;
	int spareCounter = 0;
	int spareIndex = 0;
	int illustCursor = 0;
	int cursor = 0;
	/**
	 * Per-item flag: 1 lets the item be accepted. Index 0 decides whether the back button (command
	 * 7) cancels the menu.
	 */
	int[] menuEnabled = new int[11];
	int[] menuStates = new int[11];
	int[] spareSlots = new int[4];
	/**
	 * Item texts by index 1 to 10. clearMenuState fills them with a full-width space literal,
	 * which runMenu's cursor moves skip by reference comparison.
	 */
	String[] menuLabels = {"", "", "", "", "", "", "", "", "", "", ""};
    String[] menuHints = {"", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Which ad area is touched, 1 or 0; runMenu clears it every frame and the ad handlers set it
     * again.
     */
    byte adChoice = 0;
    /**
     * 1 lets updateMusic start the background music, 0 makes it stop.
     */
    int soundPhase = 1;
    /**
     * First index into palettes, so it must be 0 to 2.
     */
    int theme = 0;
	int lastPuzzle = 0;
	int currentPuzzle = 0;
	int startLevel = 1;
	/**
	 * Stops the cursor sound from replaying on each repeat of a held control; handleTouch and the
	 * release handlers clear it on release.
	 */
	boolean cueStarted = false;
	/**
	 * At speedLevel 4 a move sets this, and handleArrowButtons then ignores the arrows until
	 * handleButtonRelease clears it on release, giving one step per press.
	 */
	boolean inputLocked = false;
	/**
	 * Canvas that the drawing methods paint the screen into; run() replaces it with
	 * holder.lockCanvas(), and after each post the next locked canvas is taken at once.
	 * presentFrame and presentPictureOverlay skip drawing when it is null.
	 */
	Canvas surfaceCanvas = new Canvas();
    Paint paint = new Paint();
	/**
	 * Control panel drawn at 1 pixel per panel unit by buildPanel and drawPanelButtons, then
	 * scaled to the screen by presentFrame.
	 */
	Bitmap panelBitmap;
	Canvas panelCanvas;
	/**
	 * Preset scale matrices for levels 1 to 6; the level-3 cell matrix and the level-2 background
	 * and banner matrices are absent because those levels keep the image size.
	 */
	Matrix cellScale1; 
	Matrix cellScale2;
	Matrix cellScale4;
	Matrix cellScale5;
	Matrix cellScale6;
	Matrix bgScale1; 
	Matrix bgScale3;
	Matrix bgScale4;
	Matrix bgScale5;
	Matrix bgScale6;
	Matrix bannerScale1; 
	Matrix bannerScale3;
	Matrix bannerScale4;
	Matrix bannerScale5;
	Matrix bannerScale6;
	/**
	 * Panel images key_0 to key_35. Index 0 is the frame skin that buildPanel slices up; the
	 * others are button faces chosen in drawPanelButtons.
	 */
	Bitmap[] keyBitmaps = new Bitmap[36];
	/**
	 * Position and size of the panel on the screen, in pixels; computePanels overwrites these
	 * initial values.
	 */
	int panelX = 0;
	int panelY = 480;
	int panelDrawWidth = 480;
	int panelDrawHeight = 248;
	/**
	 * Button table in panel units. Entries 1-4 are the up, down, left and right arrows, 5-10 the
	 * side buttons, 11 the save button and 12 the badge drawn by drawBadgeIdle and
	 * drawBadgeActive. Index 0 is unused.
	 */
	int[] buttonX = {0, 14, 14, 4, 58, 121, 179, 147, 177, 207, 117, 127, 35};
	int[] buttonY = {0, 5, 85, 40, 40, 74, 74, 36, 36, 36, 36, 5, 180};
	int[] buttonWidth = {0, 84, 84, 50, 50, 54, 54, 30, 30, 30, 30, 100, 170};
	int[] buttonHeight = {0, 32, 32, 42, 42, 44, 44, 30, 30, 30, 30, 24, 28};
	/**
	 * 1 while a button is held, which makes drawPanelButtons show its pushed image; clearButtons
	 * resets entries 1 to 11 each frame.
	 */
	int[] buttonDown = new int[13];
	/**
	 * Button rectangles in screen pixels, derived from the button table by computePanels; the
	 * touch handlers compare touchX and touchY with them, edges included.
	 */
	int[] hitX = new int[13];
	int[] hitY = new int[13];
	int[] hitWidth = new int[13];
	int[] hitHeight = new int[13];
	/**
	 * Touch rectangles in screen pixels for the current list: menu items, confirm choices,
	 * thumbnails or the whole picture. Each layout method zeroes entries 1 to 10 before filling
	 * its own.
	 */
	int[] choiceX = new int[23];
	int[] choiceY = new int[23];
	int[] choiceWidth = new int[23];
	int[] choiceHeight = new int[23];
	int[] adX = new int[3];
	int[] adY = new int[3];
	int[] adWidth = new int[3];
	int[] adHeight = new int[3];
	/**
	 * Cleared state per puzzle, indexed 1 to 9: 1 once solved. It unlocks the next menu item and
	 * the picture viewer, and saveGame and loadGame persist it.
	 */
	int[] puzzleUnlocked = new int[10];
	Bitmap[] wakuBitmaps = new Bitmap[8];
	Bitmap[] tipBitmaps = new Bitmap[9];
	Bitmap[] markBitmaps = new Bitmap[5];
	Bitmap[] sampleBitmaps = new Bitmap[7];
	Bitmap[] spareBitmaps = new Bitmap[4];
	Bitmap[][] cursorBitmaps = new Bitmap[2][4];
	/**
	 * board[i] is the tile shown at cell i (row i / 5, column i % 5); tile 24 is the blank. The
	 * puzzle is solved when board[i] == i for every cell.
	 */
	int[] board = new int[25];
	int screenWidth = 0;
	int screenHeight = 0;
	/**
	 * Pixel edge of the level-sized board area, used for the dark fill behind the board.
	 */
	int boardDrawSize = 0;
	/**
	 * Drawing density 1 to 6, in pixels per unit, chosen by the caller of the constructor. It
	 * picks boardSizes, scales and the scale matrices.
	 */
	int level = 1;
	int boardOffsetX = 0;
	int boardOffsetY = 0;
	/**
	 * Pixel edge of the board as drawn on screen, boardSizes[zoom]; handleBoardTouch and
	 * uncoverBoard divide it by 240 to get pixels per unit.
	 */
	int boardSize = 0;
	/**
	 * Touch phase written by handleTouch: 1 down, 3 move, 2 up, 0 none. The release handlers set
	 * it back to 0 when they consume a release.
	 */
	int touchAction = 0;
	/**
	 * Save-button variant chosen in drawPanelButtons: 1 or 2 on the title screen, 3 or 4 in play.
	 */
	int layoutVariant = 2;
	boolean loopRunning = false;
	/**
	 * Set by runPuzzle only around runPlayLoop, so command 16 writes a quick save only during
	 * play.
	 */
	boolean saveAllowed = false;
	/**
	 * Set by checkQuickSave when q_data starts with the marker 7; runTitleScreen clears it after
	 * each main menu.
	 */
	boolean hasSave = false;
	boolean saving = false;
	boolean loading = false;
	boolean returnPending = false;
	int unusedCounter = 0;
	
	/**
	 * Colours by [theme][index][r, g, b]. The code uses index 0 for backgrounds, 1 for text, 2 for
	 * text shadow, 3 for disabled items, 5 for the selected item and 6 for the highlight bar.
	 */
	int[][][] palettes = {
			{{0, 0, 0}, {240, 240, 240}, {96, 96, 96}, {128, 128, 128}, {255, 128, 128}, {180, 225, 255}, {0, 100, 180}, {32, 32, 32}, {144, 144, 144}},
			{{0, 0, 0}, {240, 240, 240}, {96, 96, 96}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {32, 32, 32}, {144, 144, 144}},
			{{0, 0, 0}, {240, 240, 240}, {96, 96, 96}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {32, 32, 32}, {144, 144, 144}}
	};
	
	Bitmap boardBitmap;
	Canvas boardCanvas;
	SurfaceHolder holder;
	Typeface typeface;
	private BackgroundMusicView bgm;
	private SoundEffectView soundChannel1;
	private SoundEffectView soundChannel2;
	private SoundEffectView soundChannel3;
	private SoundEffectView soundChannel4;
	Bitmap clearBitmap;
	Bitmap panelParts;
	
	// コンストラクタ。
	public PuzzleView(Context ctx, int windowWidth, int windowHeight,
			          int level) {
		super(ctx);
		// The panel is 240 units wide at one pixel per unit; presentFrame stretches it by scale /
		// 10.
		panelBitmap = Bitmap.createBitmap(240, panelBitmapHeight,
				Bitmap.Config.ARGB_8888);
		panelCanvas = new Canvas(panelBitmap);
		cellScale1 = new Matrix();
		cellScale2 = new Matrix();
		cellScale4 = new Matrix(); 
		cellScale5 = new Matrix();
		cellScale6 = new Matrix();
		bgScale1 = new Matrix();
		bgScale3 = new Matrix(); 
		bgScale4 = new Matrix();
		bgScale5 = new Matrix();
		bgScale6 = new Matrix();
		bannerScale1 = new Matrix();
		bannerScale3 = new Matrix(); 
		bannerScale4 = new Matrix();
		bannerScale5 = new Matrix();
		bannerScale6 = new Matrix();

		this.screenWidth = windowWidth;
		this.screenHeight = windowHeight;
		this.level = level;
		
		// level indexes scales and boardSizes, so it must be 1 to 6.
		scale = scales[this.level];
		zoom = this.level;

		// Off-screen board at level pixels per unit: level 2 gives 480×480, into which every
		// unit-based helper draws.
		boardBitmap = Bitmap.createBitmap(boardSizes[this.level], 
				boardSizes[this.level], Bitmap.Config.ARGB_8888);
		boardCanvas = new Canvas(boardBitmap);

		// cellScale is for puzzle pictures, bgScale for the title picture, and bannerScale for
		// the banners.
		cellScale1.postScale(0.3334f, 0.3334f);
		cellScale2.postScale(0.6667f, 0.6667f);
		cellScale4.postScale(1.3334f, 1.3334f);
		cellScale5.postScale(1.6667f, 1.6667f);
		cellScale6.postScale(2.0f, 2.0f);
		bgScale1.postScale(0.5f, 0.5f);
		bgScale3.postScale(1.5f, 1.5f);
		bgScale4.postScale(2.0f, 2.0f);
		bgScale5.postScale(2.5f, 2.5f);
		bgScale6.postScale(3.0f, 3.0f);
		bannerScale1.postScale(0.5f, 0.5f);
		bannerScale3.postScale(1.5f, 1.5f); 
		bannerScale4.postScale(2.0f, 2.0f);
		bannerScale5.postScale(2.5f, 2.5f);
		bannerScale6.postScale(3.0f, 3.0f);

		holder = getHolder();
		holder.addCallback(this);
		holder.setFixedSize(getWidth(), getHeight());
		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);

		// 文字の設定。
		typeface = Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/nukamiso.ttf");
		paint.setTypeface(typeface);
		// Text size is 1.2 units at the current scale, e.g. 24 px at scale 20.
		paint.setTextSize(scale * 12 / 10);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		this.setBackgroundColor(Color.TRANSPARENT);
		
		bgm = new BackgroundMusicView(ctx);
		soundChannel1 = new SoundEffectView(ctx, 1);
		soundChannel2 = new SoundEffectView(ctx, 2);
		soundChannel3 = new SoundEffectView(ctx, 3);
		soundChannel4 = new SoundEffectView(ctx, 4);

		Resources r = getResources();
		// Each resource is looked up by a built name such as key_5 through getIdentifier, so the
		// drawables must follow these names.
		for(int i = 0; i <=35 ; i++) {
			keyBitmaps[i] = BitmapFactory.decodeResource(
					r, getResources().getIdentifier("key_" + i, 
			        "drawable", packageName));
		}
		
		for(int i = 0; i <=7 ; i++) {
			wakuBitmaps[i] = BitmapFactory.decodeResource(
					r, getResources().getIdentifier("waku" + i, 
			        "drawable", packageName));
		}
	 
		// tipBitmaps and sampleBitmaps are filled from index 1, and index 0 stays null; the
		// callers shown use only indices 1 to 8 and 1 to 6.
		for(int i = 1; i <=8 ; i++) {
			tipBitmaps[i] = BitmapFactory.decodeResource(
					r, getResources().getIdentifier("bt_tip" + i, 
			        "drawable", packageName));
		}
		for(int i = 0; i <=3 ; i++) {
			cursorBitmaps[0][i] = BitmapFactory.decodeResource(
					r, getResources().getIdentifier("csl1" + i, 
			        "drawable", packageName));
		}
		for(int i = 0; i <=4 ; i++) {
			markBitmaps[i] = BitmapFactory.decodeResource(
					r, getResources().getIdentifier("mark_cip" + i, 
			        "drawable", packageName));
		}
		for(int i = 1; i <=6 ; i++) {
			sampleBitmaps[i] = BitmapFactory.decodeResource(
					r, getResources().getIdentifier("sa" + i, 
			        "drawable", packageName));
		}
		
		clearBitmap = BitmapFactory.decodeResource(
                r, R.drawable.clspane0);
		panelParts = BitmapFactory.decodeResource(
                r, R.drawable.panelparts);
	}

	// システムデータを保存する。
	private void saveSettings() {
		// ioBusy stays raised while the file is written.
		ioBusy = true;
		// Bytes 1..6 hold firstRun, zoom, antiAliasMode, musicEnabled, speedLevel and soundEnabled;
		// byte 0 and bytes 7..10 are written as zero. Each int keeps only its low 8 bits.
		byte[] data = new byte[11];
		Context context = this.getContext();
		data[1] = (byte) firstRun;
		data[2] = (byte) zoom;
		data[3] = (byte) antiAliasMode;
		data[4] = (byte) musicEnabled;
		data[5] = (byte) speedLevel;
		data[6] = (byte) soundEnabled;
		OutputStream os = null;
		// Failures are swallowed after closing the stream, so callers never see an error from a
		// failed write.
		try {
			os = context.openFileOutput("system_data", Context.MODE_PRIVATE);
			os.write(data);
			os.close();
		} catch (Exception e) {
			try {
				if (os != null)
					os.close();
			} catch (Exception e2) {
			}
		}
		ioBusy = false;
	}

	// システムデータを読み込む。
	private void loadSettings() throws IOException {
		ioBusy = true;
		byte[] data = new byte[11];
		Context context = this.getContext();
		InputStream is = null;
		try {
			is = context.openFileInput("system_data");
			is.read(data);
			is.close();
		} catch (Exception e) {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
			throw e;
		}
		// Byte 0 and bytes 7..10 are not read.
		firstRun = data[1];
		zoom = data[2];
		antiAliasMode = data[3];
		musicEnabled = data[4];
		speedLevel = data[5];
		soundEnabled = data[6];
		// The stored zoom is replaced by level, so the screen scale follows the constructor
		// argument whatever the file holds.
		zoom = level;
		ioBusy = false;
	}

	// ゲームデータ（クリア状況）を保存する。
	private void saveGame() {
		ioBusy = true;
		// Byte i holds puzzleUnlocked[i] for puzzles 1 to 9; byte 0 is written as zero.
		byte[] data = new byte[10];
		Context context = this.getContext();
		for (int i = 1; i <= 9; i++) {
			data[i] = (byte) puzzleUnlocked[i];
		}
		OutputStream os = null;
		try {
			os = context.openFileOutput("game_data", Context.MODE_PRIVATE);
			os.write(data);
			os.close();
		} catch (Exception e) {
			try {
				if (os != null)
					os.close();
			} catch (Exception e2) {
			}
		}
		ioBusy = false;
	}

	// ゲームデータ（クリア状況）を読み込む。
	private void loadGame() throws IOException {
		ioBusy = true;
		byte[] data = new byte[10];
		Context context = this.getContext();
		InputStream is = null;
		try {
			is = context.openFileInput("game_data");
			is.read(data);
			is.close();
		} catch (Exception e) {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e2) {
			}
			throw e;
		}
		for (int i = 1; i <= 9; i++) {
			puzzleUnlocked[i] = data[i];
		}
		ioBusy = false;
	}

	// クイックセーブデータを保存する。
	private void saveQuick() {
		ioBusy = true;
		// ready false drops touches during the write, and saving switches the save button to its
		// busy image in drawPanelButtons.
		ready = false;
		byte[] data = new byte[30];
		Context context = this.getContext();
		saving = true;
		frameStart = System.currentTimeMillis();
		data[0] = 7; // セーブデータ有りの印
		data[1] = (byte) (mode - 128);
		data[2] = (byte) (currentPuzzle - 128);
		for (int i = 0; i <= 24; i++) {
			data[i + 3] = (byte) (board[i] - 128);
		}
		OutputStream os = null;
		try {
			os = context.openFileOutput("q_data", Context.MODE_PRIVATE);
			os.write(data);
			os.close();
		} catch (Exception e) {
			try {
				if (os != null)
					os.close();
			} catch (Exception e2) {
			}
		}
		// Pads the whole save to at least 100 ms so the busy image is seen: a 30 ms write leaves a
		// 70 ms sleep.
		frameStart = frameStart + 100 - System.currentTimeMillis();
		try {
			if (frameStart > 0)
				Thread.sleep(frameStart);
		} catch (Exception e) {
		}
		saving = false;
		ioBusy = false;
		ready = true;
	}

	// クイックセーブデータを読み込む。
	private void loadQuick() throws IOException {
		ioBusy = true;
		ready = false;
		byte[] data = new byte[30];
		Context context = this.getContext();
		loading = true;
		frameStart = System.currentTimeMillis();
		InputStream is = null;
		try {
			is = context.openFileInput("q_data");
			is.read(data);
			is.close();
		} catch (Exception e) {
			try {
				if (is != null)
					is.close();
			} catch (Exception e2) {
			}
			throw e;
		}
		// A file shorter than 30 bytes leaves the unread entries at zero, which decode as 128.
		mode = data[1] + 128;
		currentPuzzle = data[2] + 128;
		for (int i = 0; i <= 24; i++) {
			board[i] = data[i + 3] + 128;
		}
		frameStart = frameStart + 100 - System.currentTimeMillis();
		try {
			if (frameStart > 0)
				Thread.sleep(frameStart);
		} catch (Exception e) {
		}
		loading = false;
		ioBusy = false;
		ready = true;
	}
	
	// クイックセーブデータの有無を調べる。
	private void checkQuickSave() throws IOException {
		byte[] data = new byte[30];
		Context context = this.getContext();
		InputStream is = null;
		try {
			is = context.openFileInput("q_data");
			is.read(data);
			is.close();
		} catch (Exception e) {
			try {
				if (is != null)
					is.close();
			} catch (Exception e2) {
			}
			throw e;
		}
		if(data[0] == 7) {
			hasSave = true;
		}
	}

	// 0 以上 max 未満の乱数を返す。
	public static int randomBelow(int max) {
		return (random.nextInt() >>> 1) % max;
	}

	// 確認ダイアログの選択範囲を設定する。
	public void layoutConfirmChoices() {
		for (int i = 1; i <= 10; i++) {
			choiceX[i] = 0;
			choiceY[i] = 0;
			choiceWidth[i] = 0;
			choiceHeight[i] = 0;
		}
		for (int i = 1; i <= 2; i++) {
			choiceX[i] = zoom * 175 + (i - 1) * (zoom * 30) + boardOffsetX;
			choiceY[i] = zoom * 4 + boardOffsetY - 4;
			choiceWidth[i] = zoom * 28;
			choiceHeight[i] = zoom * 13 + 12;
		}
	}

	// タイトルスクリーン。
	public void runTitleScreen() {
		// Missing files leave the unlock flags and settings at their current values.
		try {
			loadGame();
		} catch (Exception e) {
		}
		try {
			loadSettings();
		} catch (Exception e) {
		}

		this.computeLayout();
		
		// antiAliasMode is forced to 1 here, so the two checks below always turn anti-aliasing on
		// for this session.
		antiAliasMode = 1;
		
		if (antiAliasMode == 0)
			this.paint.setAntiAlias(false);
		if (antiAliasMode == 1)
			this.paint.setAntiAlias(true);

		// A stored speed of 0 would index speedSteps[0] = 0 and freeze the repeat countdown, so it
		// falls back to 2.
		if (speedLevel == 0) {
			speedLevel = 2;
		}

		// タッチ入力を有効化する。
		ready = true;
		
		// introPending is raised by prepare on the first launch, so notice 4 fades in once.
		if(introPending == 1) {
			introPending = 0;
			fillRect(0, 0, 240, 240, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]);
			showNotice(4);
		}
		
		// Screens under 480 pixels in either direction get notice 2 before the title appears.
		if(this.screenWidth < 480 || this.screenHeight < 480) {
			fillRect(0, 0, 240, 240, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]);
			showNotice(2);
		}
		
		redrawBackground();
		// slideActive is left true by an earlier coverBoard, in which case the title is revealed
		// with the uncover animation instead of a plain present.
		if (slideActive) {
			uncoverBoard();
		} else {
			presentFrame();
		}
		waitForTap(0, 0, 0);
		drawFooter();

		boolean running = true;
		// Each pass rebuilds the three-item main menu and acts on menuChoice. The loop ends only
		// after setting mode, to 1 to start a puzzle or 99 to quit, which run() then dispatches.
		while (running) {
			loopRunning = true;
			
			try {
				// Refreshes hasSave, which both the save button image and runMenu's command 16
				// depend on.
				checkQuickSave();
			} catch (Exception e) {}
			
			drawBadgeIdle();
			clearMenuState();
			menuEnabled[0] = 0;
			menuLabels[1] = "ゲームスタート";
			menuLabels[2] = "イラストモード";
			menuLabels[3] = "アプリ◆終了◆";
			menuEnabled[1] = 1;
			menuEnabled[2] = 1;
			menuEnabled[3] = 1;
			menuHints[1] = "ゲームを開始します";
			menuHints[2] = "クリアイラスト閲覧";
			menuHints[3] = "アプリを終了します";
			if (useNetwork) {
				adPanelShown = true;
			}
			// Main menu panel at units (58, 72), 124 wide, 3 items; this blocks until an item is
			// accepted, the menu is cancelled, or the ad or quick-load ends it.
			runMenu(1, 58, 72, 124, 3);
			if (useNetwork) {
				adPanelShown = false;
			}
			// Cleared so the next pass re-reads q_data.
			hasSave = false;
			loopRunning = false;
			// adChoice 1 comes from a release on the ad panel (command 899), which ends runMenu.
			if (adChoice == 1) {
				drawLabel(22, 3, 12, 1, "少々お待ち下さい……");
				presentFrame();
				// After the recommendation page, the menu reopens on the same item and menuChoice
				// is cleared so none of the branches below run this pass.
				showRecommendation();
				pendingChoice = menuChoice;
				menuChoice = 0;
				redrawBackground();
				drawFooter();
			}
			if (menuChoice == 2) {
				// The cover and uncover slides wrap the picture browser; menuChoice is set back to
				// 2 afterwards so the cursor returns to the same item.
				coverBoard();
				runStageSelect();
				coverBoard();
				redrawBackground();
				this.drawFooter();
				uncoverBoard();
				menuChoice = 2;
				pendingChoice = menuChoice;
			}
			if (menuChoice == 3) {
				// A yes sets mode 99, which makes run() call shutdown; a no reopens the menu on
				// the exit item.
				if(confirm("終了しますか？")) {
					mode = 99;
					running = false;
				} else {
					pendingChoice = menuChoice;
				}
			}
			if (menuChoice == 1) {
				// returnPending comes from runMenu's command 16 after loadQuick restored mode,
				// currentPuzzle and board, so the puzzle choice is skipped; continue re-tests
				// running, which is now false.
				if (returnPending) {
					mode = 1;
					running = false;
					continue;
				} else {
					boolean choosingPuzzle = true;
					while (choosingPuzzle) {
						clearMenuState();
						// Enables the back button, so this submenu can be cancelled with
						// menuChoice 0.
						menuEnabled[0] = 1;
						menuLabels[1] = "イラスト－０１";
						menuLabels[2] = "イラスト－０２";
						menuLabels[3] = "イラスト－０３";
						menuEnabled[1] = 1;
						// Picture 2 opens once puzzle 1 is cleared and picture 3 once puzzle 2 is;
						// a locked item stays disabled and shows a hint instead.
						menuEnabled[2] = 0;
						menuEnabled[3] = 0;
						menuHints[1] = "イラストを選択して下さい";
						menuHints[2] = "イラストを選択して下さい";
						menuHints[3] = "イラストを選択して下さい";
						if (puzzleUnlocked[1] == 1) {
							menuEnabled[2] = 1;
						} else {
							menuHints[2] = "０１クリア後選択可能です";
						}
						if (puzzleUnlocked[2] == 1) {
							menuEnabled[3] = 1;
						} else {
							menuHints[3] = "０２クリア後選択可能です";
						}
						runMenu(1, 66, 80, 124, 3);
						// runMenu's accept cases require menuEnabled, so only unlocked pictures
						// get here; a yes starts that puzzle and a no reopens the submenu on it.
						if (menuChoice == 1 
							 || menuChoice == 2 
							 || menuChoice == 3) {
							if (confirm("よろしいですか？")) {
								currentPuzzle = menuChoice;
								mode = 1;
								choosingPuzzle = false;
								running = false;
							} else {
								pendingChoice = menuChoice;
							}
						}
						if (menuChoice == 4) {
							this.redrawBackground();
							this.drawFooter();
							pendingChoice = 1;
							choosingPuzzle = false;
						}
						// Cancel returns to the main menu with the cursor on item 1 after
						// repainting the title.
						if (menuChoice == 0) {
							this.redrawBackground();
							this.drawFooter();
							pendingChoice = 1;
							choosingPuzzle = false;
						}
					}
				}
			}
		}
	}

	// タイトル画像を描画する。
	public void redrawBackground() {
		// Picture 0 part 0 is the title image, already resized by loadPicture, so placement 3
		// draws it at pixel coordinates.
		loadPicture(0, 0, 0);
		drawBitmapSimple(pictureBitmap, 0, 0, 3, 0);
		if (showMemory) {
			drawMemoryStats();
		}
	}

	// タイトル画面下部の文字列と広告パネルを描画する。
	public void drawFooter() {
		// Both footer strings use unit coordinates, so they scale with level like the rest of the
		// board.
		drawShadowText("▲サポート／新作情報はこちら▲", 30, 220);
		drawShadowText("（Ｃ）２０１３\u3000ＳａｍｐｌｅＳｏｆｔ．", 12, 236);
		if (useNetwork) {
			drawAdPanel();
		}
	} 

	// パズル画面。
	public void runPuzzle() {
		// The board is covered first so the preview below is revealed by uncoverBoard.
		coverBoard();
		soundPhase=1;
		this.updateMusic();
		// A new game shows part 0 of the picture shifted by pictureOffsets in units, waits for a
		// tap and shuffles. A resumed game skips this and keeps the board restored by loadQuick.
		if (!this.returnPending) {
			loadPicture(currentPuzzle, 0, 0);
			if (horizontalFlags[currentPuzzle] == 1) {
				drawBitmapSimple(pictureBitmap, 
						pictureOffsets[currentPuzzle], 0, 0, 0);
			} else {
				drawBitmapSimple(pictureBitmap, 0, 
						pictureOffsets[currentPuzzle], 0, 0);
			}
			uncoverBoard();
			waitForTap(0, 0, 0);
			shuffleBoard();
		}
		// Part 3 is the tile source for drawTiles and stays loaded through play and the clear
		// screen.
		loadPicture(currentPuzzle, 3, 0);
		if(this.returnPending) {
			drawTiles();
			uncoverBoard();
			returnPending = false;
		}		
		// Quick saves are allowed only while the play loop runs.
		saveAllowed = true;
		runPlayLoop();
		saveAllowed = false;
		
		// クリアスクリーンを表示する。
		if (this.solved) {
			// On a clear the shift is multiplied by zoom because placement 2 takes pixel
			// coordinates; the full picture then scrolls by itself and can be browsed.
			if (horizontalFlags[currentPuzzle] == 1) {
				drawBitmapSimple(pictureBitmap, 
						this.zoom * this.pictureOffsets[currentPuzzle], 
						0, 2, 0);
			} else {
				drawBitmapSimple(pictureBitmap, 0, 
						this.pictureOffsets[currentPuzzle] * this.zoom, 2, 0);
			}
			scrollPicture(pictureOffsets[currentPuzzle],
			  horizontalFlags[currentPuzzle]);
			viewPicture(pictureOffsets[currentPuzzle], 
							horizontalFlags[currentPuzzle]);
			
			// The unlock is written only the first time a puzzle is cleared.
			if (puzzleUnlocked[currentPuzzle] == 0) {
				puzzleUnlocked[currentPuzzle] = 1;
				try {
					saveGame();
				} catch (Exception e) {
				}
			}

			// Both paths stop the music with soundPhase 0 and return to the title through mode 0.
			this.soundPhase = 0;
			this.updateMusic();
			this.mode = 0;
			coverBoard();
		} else {
			this.soundPhase = 0;
			this.updateMusic();
			
			this.mode = 0;
			coverBoard();
		}
	}

	// パズルのプレイループ。
	public void runPlayLoop() {
		// Draws the current board once before the first frame, which also sets solved.
		drawTiles();
		inPlayLoop = true;
		boolean running = true;
		while (running) {
			if (exiting) {
				bgm.stopAndRelease();
				break;
			}
			// One frame: pressed flags are cleared and the handlers run in a fixed order. A
			// release handler that consumes the release sets touchAction to 0, so the handlers
			// after it see nothing.
			frameStart = System.currentTimeMillis();
			clearButtons();
			handleBoardTouch();
			handleBoardRelease();
			handleArrowButtons();
			handleSideButtons();
			handleButtonRelease();

			if (timer == 40 || timer < 0) {
				timer = 39;
				// The arrows and OK use the KeyEvent D-pad codes. 7 returns to the title after
				// confirm, 9 toggles sound, 10 music, 11 speed, 16 quick save, and 999 is a board
				// tap whose tiles were already moved.
				switch (command) {
				case KeyEvent.KEYCODE_DPAD_UP:
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					// moveTile changes board and drawTiles repaints it and recomputes solved,
					// which ends the loop.
					moveTile(command);
					drawTiles();
					if (solved) {
						running = false;
					}
					// At the top speed each press moves once: inputLocked blocks handleArrowButtons
					// until the next release.
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					moveTile(command);
					drawTiles();
					if (solved) {
						running = false;
					}
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					moveTile(command);
					drawTiles();
					if (solved) {
						running = false;
					}
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					moveTile(command);
					drawTiles();
					if (solved) {
						running = false;
					}
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					break;
				// The board tap already moved the tiles in handleBoardTouch. timer 0 parks the
				// countdown so a held finger does not repeat, and only the repaint and the solved
				// check remain.
				case 999:
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					timer = 0;
					drawTiles();
					if (solved) {
						running = false;
					}
					command = -1;
					break;
				case 7:
					command = -1;
					// A yes leaves the loop with solved false, so runPuzzle skips the clear
					// screen; a no repaints the board over the dialog.
					if (confirm("タイトルへ戻りますか？")) {
						running = false;
					} else {
						drawTiles();
					}
					break;
				// The music and sound flags cycle 0 and 1 and are saved at once; speedLevel cycles
				// 1 to 4.
				case 10:
					command = -1;
					playSound(4);
					musicEnabled++;
					if (musicEnabled >= 2) {
						musicEnabled = 0;
					}
					updateMusic();
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 9:
					command = -1;
					playSound(4);
					soundEnabled++;
					if (soundEnabled >= 2) {
						soundEnabled = 0;
					}
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 11:
					command = -1;
					playSound(4);
					speedLevel++;
					if (speedLevel > 4) {
						speedLevel = 1;
					}
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				// Plays the sound but writes only while saveAllowed; saveQuick blocks this frame
				// for at least 100 ms.
				case 16:
					command = -1;
					this.playSound(2);
					if (saveAllowed) {
						try {
							saveQuick();
						} catch (Exception e) {
						}
					}
				}
			} else {
				// Counts down toward the next repeat; at exactly 0 it stays parked.
				if (timer > 0) {
					timer -= speedSteps[speedLevel];
				}
			}
			if (showMemory) {
				drawMemoryStats();
			}
			if (!this.exiting) {
				presentFrame();
				// Sleeps whatever is left of the 33 ms frame, or nothing if the frame overran.
				frameStart = frameStart + 1000 / fps - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			} else {
				bgm.stopAndRelease();
				break;
			}
		}
		inPlayLoop = false;
	}

	// 盤面全体を１つの選択範囲にする。
	public void layoutSingleChoice() {
		for (int i = 1; i <= 10; i++) {
			choiceX[i] = 0;
			choiceY[i] = 0;
			choiceWidth[i] = 0;
			choiceHeight[i] = 0;
		}
		choiceX[1] = this.boardOffsetX;
		choiceY[1] = this.boardOffsetY;
		choiceWidth[1] = this.zoom * 240;
		choiceHeight[1] = this.zoom * 240;
	}

	// パネルをシャッフルする。
	public void shuffleBoard() {
		int[] directions = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};
		for (int i = 0; i < 25; i++) {
			board[i] = i;
		}
		// Touches are dropped during the shuffle.
		ready = false;
		for (int i = 500; i >= 0; i--) {
			frameStart = System.currentTimeMillis();
			moveTile(directions[randomBelow(4)]);
			// Every 10th move is shown without numbers; the sleep target is 1000 / 600 = 1 ms, so
			// the shuffle runs almost as fast as drawing allows.
			if (i % 10 == 0) {
				drawTilesPlain();
				presentFrame();
				frameStart = frameStart + 1000 / (fps * 20) - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			}
		}
		ready = true;
	}

	// パネルを番号付きで描画し、完成したかを判定する。
	public void drawTiles() {
		// A cell is 48 units at level pixels per unit, e.g. 96 px at level 2.
		int cell = level * 48;
		solved = true;
		for (int i = 0; i < 25; i++) {
			if (board[i] != i) {
				solved = false;
			}
		}
		for (int i = 0; i < 25; i++) {
			int srcX = board[i] % 5;
			int srcY = board[i] / 5;
			int dstX = i % 5;
			int dstY = i / 5;
			// Every tile but the blank gets its piece of the picture plus a 1-based number. When
			// solved, tile 24 gets its piece too, though the blank-cell image below is still drawn
			// over it.
			if (solved || board[i] != 24) {
				// horizontalFlags picks the axis that pictureOffsets shifts: 1 shifts x, otherwise y.
				if (horizontalFlags[currentPuzzle] == 1) {
					// Source rectangles assume the picture holds zoom pixels per unit. At zoom 2,
					// a shift of -58 on this axis and column 0, the source x runs from (0 + 58) ×
					// 2 = 116 to (48 + 58) × 2 = 212.
					boardCanvas.drawBitmap(pictureBitmap,
							new Rect((srcX * 48 - pictureOffsets[currentPuzzle]) * zoom, srcY * 48 * zoom,
									(srcX * 48 + 48 - pictureOffsets[currentPuzzle]) * zoom, (srcY * 48 + 48) * zoom),
							new Rect(cell * dstX, cell * dstY, cell * dstX + cell, cell * dstY + cell), null);
				} else {
					boardCanvas.drawBitmap(pictureBitmap,
							new Rect(srcX * 48 * zoom, (srcY * 48 - pictureOffsets[currentPuzzle]) * zoom,
									(srcX * 48 + 48) * zoom, (srcY * 48 + 48 - pictureOffsets[currentPuzzle]) * zoom),
							new Rect(cell * dstX, cell * dstY, cell * dstX + cell, cell * dstY + cell), null);
				}
				// Numbers are placed in units, 4 units in from the cell's top-left corner.
				drawNumber(board[i] + 1, dstX * 48 + 4, dstY * 48 + 4);
			}
			// The blank cell is painted with the 80×80 top-left corner of panelParts, stretched to
			// one cell.
			if (board[i] == 24) {
				boardCanvas.drawBitmap(panelParts, new Rect(0, 0, 80, 80),
						new Rect(cell * dstX, cell * dstY, dstX * cell + cell, dstY * cell + cell), null);
			}
		}
	}

	// パネルを番号なしで描画する（シャッフル中）。
	public void drawTilesPlain() {
		int cell = level * 48;
		solved = true;
		for (int i = 0; i < 25; i++) {
			if (board[i] != i) {
				solved = false;
			}
		}
		for (int i = 0; i < 25; i++) {
			int srcX = board[i] % 5;
			int srcY = board[i] / 5;
			int dstX = i % 5;
			int dstY = i / 5;
			if (solved || board[i] != 24) {
				if (horizontalFlags[currentPuzzle] == 1) {
					boardCanvas.drawBitmap(pictureBitmap,
							new Rect(srcX * 48 - pictureOffsets[currentPuzzle], srcY * 48,
									srcX * 48 + 48 - pictureOffsets[currentPuzzle], srcY * 48 + 48),
							new Rect(cell * dstX, cell * dstY, cell * dstX + cell, cell * dstY + cell), null);
				} else {
					boardCanvas.drawBitmap(pictureBitmap,
							new Rect(srcX * 48, srcY * 48 - pictureOffsets[currentPuzzle],
									srcX * 48 + 48, srcY * 48 + 48 - pictureOffsets[currentPuzzle]),
							new Rect(cell * dstX, cell * dstY, cell * dstX + cell, cell * dstY + cell), null);
				}
			}
			if (board[i] == 24) {
				boardCanvas.drawBitmap(panelParts, new Rect(0, 0, 80, 80),
						new Rect(cell * dstX, cell * dstY, dstX * cell + cell, dstY * cell + cell), null);
			}
		}
	}

	// イラスト選択スクリーン。
	public void runStageSelect() {
		// Thumbnail positions in units for pictures 1 to 3; index 0 is unused.
		int[] left = { 0, 12, 87, 162 };
		int[] top = { 0, 152, 152, 152 };
		// Thumbnails with flag 0 are 56 units wide in a 74-unit slot, so they move right by (74 -
		// 56) / 2 = 9; the others move down by 9.
		for (int i = 1; i <= 3; i++) {
			if (horizontalFlags[i] == 0) {
				left[i] += 9;
			} else {
				top[i] += 9;
			}
		}

		illustCursor = 1;
		drawStageSelect(left, top);
		uncoverBoard();
		// layoutStages must follow drawStageSelect so the touch areas match the drawn thumbnails.
		layoutStages(left, top);
		inIllustSelect = true;
		boolean running = true;
		int counter = 0;
		while (running) {
			if (exiting) {
				bgm.stopAndRelease();
				break;
			}
			long ts = System.currentTimeMillis();
			clearButtons();
			handlePressColumn();
			handleReleaseColumn();
			handleArrowButtons();
			handleSideButtons();
			handleButtonRelease();
			if (timer == 40 || timer < 0) {
				timer = 39;
				switch (command) {
				case 7:
					command = -1;
					playSound(3);
					running = false;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					// Before the cursor moves, its old position is repainted with the still frame,
					// so only the new position animates; the index stays within 1 to 3.
					drawBitmapSimple(cursorBitmaps[0][0],
							left[illustCursor] - 6, 202, 1, 0);
					if (illustCursor >= 2) {
						illustCursor--;
					}
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					drawBitmapSimple(cursorBitmaps[0][0],
							left[illustCursor] - 6, 202, 1, 0);
					if (illustCursor <= 2) {
						illustCursor++;
					}
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					break;
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					command = -1;
					// Only cleared pictures open: the full picture is shown and browsed, then the
					// select screen is rebuilt. viewPicture replaced the touch areas, so
					// layoutStages runs again.
					if (puzzleUnlocked[illustCursor] == 1) {
						playSound(2);
						coverBoard();
						currentPuzzle = illustCursor;
						loadPicture(currentPuzzle, 3, 0);
						if (horizontalFlags[currentPuzzle] == 1) {
							drawBitmapSimple(pictureBitmap, zoom * pictureOffsets[currentPuzzle], 0, 2, 0);
						} else {
							drawBitmapSimple(pictureBitmap, 0, zoom * pictureOffsets[currentPuzzle], 2, 0);
						}
						uncoverBoard();
						viewPicture(pictureOffsets[illustCursor], horizontalFlags[illustCursor]);
						layoutStages(left, top);
						drawStageSelect(left, top);
						uncoverBoard();
					}
					break;
				case 10:
					command = -1;
					playSound(4);
					musicEnabled++;
					if (musicEnabled >= 2) {
						musicEnabled = 0;
					}
					updateMusic();
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 9:
					command = -1;
					playSound(4);
					soundEnabled++;
					if (soundEnabled >= 2) {
						soundEnabled = 0;
					}
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 11:
					command = -1;
					playSound(4);
					speedLevel++;
					if (speedLevel > 4) {
						speedLevel = 1;
					}
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 999:
					command = -1;
					if (puzzleUnlocked[illustCursor] == 1) {
						playSound(2);
						coverBoard();
						currentPuzzle = illustCursor;
						loadPicture(currentPuzzle, 3, 0);
						if (horizontalFlags[currentPuzzle] == 1) {
							drawBitmapSimple(pictureBitmap, zoom * pictureOffsets[currentPuzzle], 0, 2, 0);
						} else {
							drawBitmapSimple(pictureBitmap, 0, zoom * pictureOffsets[currentPuzzle], 2, 0);
						}
						uncoverBoard();
						viewPicture(pictureOffsets[illustCursor], horizontalFlags[illustCursor]);
						layoutStages(left, top);
						drawStageSelect(left, top);
						uncoverBoard();
					}
					break;
				// Pressing a thumbnail resets all three cursors to the still frame; the pressed
				// one then animates from the new illustCursor.
				case 998:
					command = -1;
					for (int i = 1; i <= 3; i++) {
						drawBitmapSimple(cursorBitmaps[0][0], left[i] - 6,
								202, 1, 0);
					}
					break;
				}
			} else {
				if (timer > 0) {
					timer -= speedSteps[speedLevel];
				}
			}
			// counter runs 0 to 26, so counter / 3 % 3 steps the cursor image through frames 0, 1
			// and 2, changing every 3 frames.
			counter++;
			if (counter >= 27) {
				counter = 0;
			}
			// runTitleScreen enters this screen with menuChoice 2, so the animated cursor is
			// drawn.
			if (menuChoice != 0) {
				drawBitmapSimple(cursorBitmaps[0][counter / 3 % 3],
						left[illustCursor] - 6, 202, 1, 0);
			}
			if (!exiting) {
				presentFrame();
				long sleep = 1000 / fps + ts - System.currentTimeMillis();
				if (sleep > 0) {
					try {
						Thread.sleep(sleep);
					} catch (Exception e) {
					}
				}
			} else {
				bgm.stopAndRelease();
				break;
			}
		}
		inIllustSelect = false;
	}

	// ボタンの押下状態を初期化する。
	public void clearButtons() {
		// Index 12, the badge, is not reset here.
		for (int i = 1; i <= 11; i++) {
			buttonDown[i] = 0;
		}
	}

	// 決定ボタン（タップ待ち）の押下・リリースを判定する。
	public void handleTapRelease() {
		// A press lights side button 5 for display only; any release anywhere fires DPAD_CENTER,
		// which is what ends waitForTap and waitForRelease.
		if (this.touchAction == 1) {
			buttonDown[5] = 1;
		}
		if (this.touchAction == 2) {
			timer = 40;
			command = KeyEvent.KEYCODE_DPAD_CENTER;
			for (int i = 1; i <= 11; i++) {
				buttonDown[i] = 0;
			}
			cueStarted = false;
			touchAction = 0;
		}
	}

	// メニュー項目を押したかどうかを判定する。
	public void handlePressChoice() {
		// Runs only when no control owns the touch or a menu item already does, so dragging across
		// items moves the selection while a drag from a button does not. Edges count as inside,
		// and when rectangles overlap the last match wins.
		if (this.hitZone == 0 
				|| (this.hitZone >= 11 && this.hitZone <= 19)) {
			for (int i = 1; i <= 9; i++) {
				if (touchX >= choiceX[i]
						&& touchX <= (choiceX[i] + choiceWidth[i])
						&& touchY >= choiceY[i]
						&& touchY <= (choiceY[i] + choiceHeight[i])
						&& (this.touchAction == 1 || this.touchAction == 3)) {
					this.menuChoice = i;
					this.command = 998;
					this.hitZone = 10 + i;
				}
			}
		}
	}

	// メニュー項目をリリースしたかどうかを判定する。
	public void handleReleaseChoice() {
		// A release outside every item ends the gesture without firing; only a release inside an
		// item gives 999 with timer 40.
		if (this.touchAction == 2 
				&& (this.hitZone >= 11 && this.hitZone <= 19)) {
			for (int i = 1; i <= 9; i++) {
				if (touchX >= choiceX[i]
						&& touchX <= (choiceX[i] + choiceWidth[i])
						&& touchY >= choiceY[i]
						&& touchY <= (choiceY[i] + choiceHeight[i])) { 
					timer = 40;
					this.menuChoice = i;
					this.command = 999;
				}
			}
			cueStarted = false;
			this.hitZone = 0;
			touchAction = 0;
		}
	}

	// 確認ダイアログの選択肢を押したかどうかを判定する。
	public void handlePressSlot() {
		// Same press logic for the two confirm choices, under zone 21.
		if (this.hitZone == 0 || this.hitZone == 21) {
			for (int i = 1; i <= 2; i++) {
				if (touchX >= choiceX[i]
						&& touchX <= (choiceX[i] + choiceWidth[i])
						&& touchY >= choiceY[i]
						&& touchY <= (choiceY[i] + choiceHeight[i])
						&& (this.touchAction == 1 || this.touchAction == 3)) {
					this.selectedSlot = i;
					this.command = 998;
					this.hitZone = 21;
				}
			}
		}
	}

	// 確認ダイアログの選択肢をリリースしたかどうかを判定する。
	public void handleReleaseSlot() {
		// Release on a confirm choice fires 999; a release elsewhere drops the gesture.
		if (this.touchAction == 2 && this.hitZone == 21) {
			for (int i = 1; i <= 2; i++) {
				if (touchX >= choiceX[i]
						&& touchX <= (choiceX[i] + choiceWidth[i])
						&& touchY >= choiceY[i]
						&& touchY <= (choiceY[i] + choiceHeight[i])) { 
					timer = 40;
					this.selectedSlot = i;
					this.command = 999;
				}
			}
			cueStarted = false;
			this.hitZone = 0;
			touchAction = 0;
		}
	}

	// イラストのサムネイルを押したかどうかを判定する。
	public void handlePressColumn() {
		// Same press logic for the three thumbnails, under zone 22, moving illustCursor as the
		// finger drags.
		if (this.hitZone == 0 || this.hitZone == 22) {
			for (int i = 1; i <= 3; i++) {
				if (touchX >= choiceX[i]
						&& touchX <= (choiceX[i] + choiceWidth[i])
						&& touchY >= choiceY[i]
						&& touchY <= (choiceY[i] + choiceHeight[i])
						&& (this.touchAction == 1 || this.touchAction == 3)) {
					this.illustCursor = i;
					this.command = 998;
					this.hitZone = 22;
				}
			}
		}
	}

	// イラストのサムネイルをリリースしたかどうかを判定する。
	public void handleReleaseColumn() {
		// Release on a thumbnail fires 999 to open it.
		if (this.touchAction == 2 && this.hitZone == 22) {
			for (int i = 1; i <= 3; i++) {
				if (touchX >= choiceX[i]
						&& touchX <= (choiceX[i] + choiceWidth[i])
						&& touchY >= choiceY[i]
						&& touchY <= (choiceY[i] + choiceHeight[i])) { 
					timer = 40;
					this.illustCursor = i;
					this.command = 999;
				}
			}
			cueStarted = false;
			this.hitZone = 0;
			touchAction = 0;
		}
	}

	// 盤面をタッチしたら、空きマスまでの列のパネルを動かす。
	public void handleBoardTouch() {
		int x, y, blankX, blankY;
		// Only the initial press is handled, not moves. While the finger stays down the call
		// repeats, but the blank is then already in line with the touch and nothing moves again.
		if (touchAction == 1) {
			if (touchX >= boardOffsetX
					&& touchX <= (boardOffsetX + boardSize)
					&& touchY >= boardOffsetY
					&& touchY <= (boardOffsetY + boardSize)) { 
				// density is the on-screen zoom (boardSize / 240) and a cell is 48 × density
				// pixels. Example at zoom 2: a touch 200 px right of boardOffsetX lands in column
				// 200 / 96 = 2. A touch exactly on the right or bottom edge gives 5 and is dropped.
				int density = (this.boardSize / 240);
				x = touchX - boardOffsetX;
				if (x < 0) {
					x = -(density * 48);
				}
				y = touchY - boardOffsetY;
				if (y < 0) {
					y = -(density * 48);
				}
				x = x / (density * 48);
				y = y / (density * 48);
				if (x < 0 || x >= 5 || y < 0 || y >= 5) {
					return;
				}
				blankX = 0;
				blankY = 0;
				// The blank's cell is found by scanning for tile 24.
				for (int i = 0; i < 25; i++) {
					if (board[i] == 24) {
						blankX = i % 5;
						blankY = i / 5;
						break;
					}
				}
				// Only a tap in the blank's row or column slides tiles, and it moves the whole
				// line between them at once. UP moves the blank one row down, LEFT one column right.
				if (x == blankX) {
					// Example: blank at column 2, row 0 and a tap at column 2, row 3 make three UP
					// moves, and the tiles in rows 1 to 3 each slide up one cell.
					if (blankY < y) {	
						while (blankY < y) {
							moveTile(KeyEvent.KEYCODE_DPAD_UP);
							blankY = blankY + 1;
						}
					} else if (blankY > y) {
						while (blankY > y) {
							moveTile(KeyEvent.KEYCODE_DPAD_DOWN);
							blankY = blankY - 1;
						}
					}  
				} else if (y == blankY) {
					if (blankX < x) {
						while (blankX < x) {
							moveTile(KeyEvent.KEYCODE_DPAD_LEFT);
							blankX = blankX + 1;
						}
					} else if (blankX > x) {
						while (blankX > x) {
							moveTile(KeyEvent.KEYCODE_DPAD_RIGHT);
							blankX = blankX - 1;
						}
					}
				}
				// A tap anywhere on the board, moving or not, fires 999 and claims zone 23 so that
				// handleBoardRelease consumes the release.
				timer = 40;
				command = 999;
				hitZone = 23;
			}
		}
	}

	// 盤面のタッチをリリースしたかどうかを判定する。
	public void handleBoardRelease() {
		// Only ends the gesture; the tap itself was handled on press.
		if (this.touchAction == 2 && this.hitZone == 23) {
			cueStarted = false;
			this.hitZone = 0;
			touchAction = 0;
		}
	}

	// 広告パネルを押したかどうかを判定する。
	public void handlePressAd() {
		// A press gives 898, which runMenu ignores apart from the highlight; only a release inside
		// the area (899, in handleReleaseAd) ends the menu.
		if (this.hitZone == 0 || (this.hitZone >= 131 && this.hitZone <= 132)) {
			for (int i = 1; i <= 2; i++) {
				if (touchX >= adX[i]
						&& touchX <= (adX[i] + adWidth[i])
						&& touchY >= adY[i]
						&& touchY <= (adY[i] + adHeight[i])
						&& (this.touchAction == 1 || this.touchAction == 3)) {
					adChoice = (byte) i;
					this.command = 898;
					this.hitZone = 130 + i;
				}
			}
		}
	}
	
	// 広告パネルをリリースしたかを判定する。
	public void handleReleaseAd() {
		if (this.touchAction == 2 
				&& (this.hitZone >= 131 && this.hitZone <= 132)) {
			for (int i = 1; i <= 2; i++) {
				if (touchX >= adX[i]
						&& touchX <= (adX[i] + adWidth[i])
						&& touchY >= adY[i]
						&& touchY <= (adY[i] + adHeight[i])) { 
					timer = 40;
					adChoice = (byte) i;
					this.command = 899;
				}
			}
			cueStarted = false;
			this.hitZone = 0;
			touchAction = 0;
		}
	}

	// 十字ボタンを押したかどうかを判定する。
	public void handleArrowButtons() {
		// Zones 0 to 4 let the finger slide between arrows. timer is set to 40 only on a fresh
		// press, so sliding changes direction without an instant fire and the repeat countdown
		// continues.
		if (!this.inputLocked) {
			if (this.hitZone >= 0 && this.hitZone <= 4
					&& touchX >= hitX[1]
					&& touchX <= (hitX[1] + hitWidth[1])
					&& touchY >= hitY[1]
					&& touchY <= (hitY[1] + hitHeight[1])
					&& (this.touchAction == 1 || this.touchAction == 3)) {
				buttonDown[1] = 1;
				if(this.hitZone == 0) timer = 40;
				this.command = KeyEvent.KEYCODE_DPAD_UP;
				this.hitZone = 1;

			}

			// Each check sees hitZone as left by the check above it, which stays within 1 to 4.
			if (this.hitZone >= 0 && this.hitZone <= 4 && touchX >= hitX[2]
					&& touchX <= (hitX[2] + hitWidth[2])
					&& touchY >= hitY[2]
					&& touchY <= (hitY[2] + hitHeight[2])
					&& (this.touchAction == 1 || this.touchAction == 3)) {
				buttonDown[2] = 1;
				if(this.hitZone == 0) timer = 40;
				this.command = KeyEvent.KEYCODE_DPAD_DOWN;
				this.hitZone = 2;
			}

			if (this.hitZone >= 0 && this.hitZone <= 4
					&& touchX >= hitX[3]
					&& touchX <= (hitX[3] + hitWidth[3])
					&& touchY >= hitY[3]
					&& touchY <= (hitY[3] + hitHeight[3])
					&& (this.touchAction == 1 || this.touchAction == 3)) {
				buttonDown[3] = 1;
				if(this.hitZone == 0) timer = 40;
				this.command = KeyEvent.KEYCODE_DPAD_LEFT;
				this.hitZone = 3;
			}

			if (this.hitZone >= 0 && this.hitZone <= 4
					&& touchX >= hitX[4]
					&& touchX <= (hitX[4] + hitWidth[4])
					&& touchY >= hitY[4]
					&& touchY <= (hitY[4] + hitHeight[4])
					&& (this.touchAction == 1 || this.touchAction == 3)) {
				buttonDown[4] = 1;
				if(this.hitZone == 0) timer = 40;
				this.command = KeyEvent.KEYCODE_DPAD_RIGHT;
				this.hitZone = 4;
			}
		}
	}

	// サイドのボタンを押したかどうかを判定する。
	public void handleSideButtons() {
		// These checks do not look at hitZone, so a finger dragged onto a side button takes it
		// over.
		if (touchX >= hitX[5]
				&& touchX <= (hitX[5] + hitWidth[5])
				&& touchY >= hitY[5]
				&& touchY <= (hitY[5] + hitHeight[5])
				&& (this.touchAction == 1 || this.touchAction == 3)) {
			buttonDown[5] = 1;
			this.hitZone = 5;
		}

		if (touchX >= hitX[6]
				&& touchX <= (hitX[6] + hitWidth[6])
				&& touchY >= hitY[6]
				&& touchY <= (hitY[6] + hitHeight[6])
				&& (this.touchAction == 1 || this.touchAction == 3)) {
			buttonDown[6] = 1;
			this.hitZone = 6;
		}
		if (touchX >= hitX[7]
				&& touchX <= (hitX[7] + hitWidth[7])
				&& touchY >= hitY[7]
				&& touchY <= (hitY[7] + hitHeight[7])
				&& (this.touchAction == 1 || this.touchAction == 3)) {
			buttonDown[7] = 1;
			this.hitZone = 7;
		}
		if (touchX >= hitX[8]
				&& touchX <= (hitX[8] + hitWidth[8])
				&& touchY >= hitY[8]
				&& touchY <= (hitY[8] + hitHeight[8])
				&& (this.touchAction == 1 || this.touchAction == 3)) {
			buttonDown[8] = 1;
			this.hitZone = 8;
		}
		if (touchX >= hitX[9]
				&& touchX <= (hitX[9] + hitWidth[9])
				&& touchY >= hitY[9]
				&& touchY <= (hitY[9] + hitHeight[9])
				&& (this.touchAction == 1 || this.touchAction == 3)) {
			buttonDown[9] = 1;
			this.hitZone = 9;
		}
		if (touchX >= hitX[10]
				&& touchX <= (hitX[10] + hitWidth[10])
				&& touchY >= hitY[10]
				&& touchY <= (hitY[10] + hitHeight[10])
				&& (this.touchAction == 1 || this.touchAction == 3)) {
			buttonDown[10] = 1;
			this.hitZone = 10;
		}
		// The save button uses zone 31 rather than 11, keeping it outside the 11 to 19 range that
		// handlePressChoice treats as menu items.
		if (touchX >= hitX[11]
				&& touchX <= (hitX[11] + hitWidth[11])
				&& touchY >= hitY[11]
				&& touchY <= (hitY[11] + hitHeight[11])
				&& (this.touchAction == 1 || this.touchAction == 3)) {
			buttonDown[11] = 1;
			this.hitZone = 31;
		}
	}

	// ボタンをリリースしたかを判定し、コマンドを設定する。
	public void handleButtonRelease() {
		// A side button fires its command only if the finger is still inside it on release;
		// sliding off cancels. Zone 5 gives DPAD_CENTER, 6 gives 7, 7 gives 8, 8 gives 9, 9 gives
		// 10, 10 gives 11, and 31 gives 16.
		if (touchAction == 2) {	

			// Releasing an arrow clears the command and sets timer 40, so the next fire check runs
			// with no command and only resets timer to 39.
			if(this.hitZone >= 1 && this.hitZone <= 4) {
				for (int i = 1; i <= 11; i++) {
					buttonDown[i] = 0;
				}
				timer = 40;
				command = -1;
				cueStarted = false;
				this.hitZone = 0;
				touchAction = 0;
			}
			
			// Each side button fires on release only while the finger is still inside it, then the
			// gesture ends whatever the position.
			if (this.hitZone >= 5 && this.hitZone <= 10) {
				if (this.hitZone == 5) {
					if (touchX >= hitX[5]
							&& touchX <= (hitX[5] + hitWidth[5])
							&& touchY >= hitY[5]
							&& touchY <= (hitY[5] + hitHeight[5])) {
						timer = 40;
						command = KeyEvent.KEYCODE_DPAD_CENTER;
					}
					for (int i = 1; i <= 11; i++) {
						buttonDown[i] = 0;
					}
					cueStarted = false;
				}
				if (this.hitZone == 6) {
					if (touchX >= hitX[6]
							&& touchX <= (hitX[6] + hitWidth[6])
							&& touchY >= hitY[6]
							&& touchY <= (hitY[6] + hitHeight[6])) {
						timer = 40;
						command = 7;
					}
					for (int i = 1; i <= 11; i++) {
						buttonDown[i] = 0;
					}
					cueStarted = false;
				}
				if (this.hitZone == 7) {
					if (touchX >= hitX[7]
							&& touchX <= (hitX[7] + hitWidth[7])
							&& touchY >= hitY[7]
							&& touchY <= (hitY[7] + hitHeight[7])) {
						timer = 40;
						command = 8;
					}
					for (int i = 1; i <= 11; i++) {
						buttonDown[i] = 0;
					}
					cueStarted = false;
				}
				if (this.hitZone == 8) {
					if (touchX >= hitX[8]
							&& touchX <= (hitX[8] + hitWidth[8])
							&& touchY >= hitY[8]
							&& touchY <= (hitY[8] + hitHeight[8])) {
						timer = 40;
						command = 9;
					}
					for (int i = 1; i <= 11; i++) {
						buttonDown[i] = 0;
					}
					cueStarted = false;
				}
				if (this.hitZone == 9) {
					if (touchX >= hitX[9]
							&& touchX <= (hitX[9] + hitWidth[9])
							&& touchY >= hitY[9]
							&& touchY <= (hitY[9] + hitHeight[9])) {
						timer = 40;
						command = 10;
					}
					for (int i = 1; i <= 11; i++) {
						buttonDown[i] = 0;
					}
					cueStarted = false;
				}
				if (this.hitZone == 10) {
					if (touchX >= hitX[10]
							&& touchX <= (hitX[10] + hitWidth[10])
							&& touchY >= hitY[10]
							&& touchY <= (hitY[10] + hitHeight[10])) {
						timer = 40;
						command = 11;
					}
					for (int i = 1; i <= 11; i++) {
						buttonDown[i] = 0;
					}
					cueStarted = false;
				}
				this.hitZone = 0;
				touchAction = 0;
			}
			
			if (this.hitZone == 31) {
				if (touchX >= hitX[11]
						&& touchX <= (hitX[11] + hitWidth[11])
						&& touchY >= hitY[11]
						&& touchY <= (hitY[11] + hitHeight[11])) {
					timer = 40;
					command = 16;
				}
				for (int i = 1; i <= 11; i++) {
					buttonDown[i] = 0;
				}
				cueStarted = false;
				this.hitZone = 0;
				touchAction = 0;
			}
			// Any release ends the speed-4 single-step lock.
			inputLocked = false;
		}
	}

	// ゲームを終了する。
	public void shutdown() {
		// exiting is set first so that every screen loop breaks out on its next check; the music
		// and all four sound channels are then released.
		exiting = true;
		bgm.stopAndRelease();
		soundChannel1.releaseSound();
		soundChannel2.releaseSound();
		soundChannel3.releaseSound();
		soundChannel4.releaseSound();
		
		mode = 0;
		SPuzzle.forceExit();
	}

	// 効果音を鳴らす。
	public void playSound(int type) {
		// Callers use type 1 for cursor moves, 2 for accepting, 3 for backing out and 4 for
		// setting toggles; nothing plays while soundEnabled is 0.
		if (soundEnabled == 1) {
			if (type == 1) {
				soundChannel1.play();
			}
			if (type == 2) {
				soundChannel2.play();
			}
			if (type == 3) {
				soundChannel3.play();
			}
			if (type == 4) {
				soundChannel4.play();
			}
		}
	}

	// 宣伝ビットマップ１を描画する。
	public void drawBanner1(int x, int y) {
		// banner1 was scaled by level / 2, so a 36-unit square is level × 36 pixels.
		int size = level * 36;
		boardCanvas.drawBitmap(banner1, new Rect(0, 0, size, size), new Rect(
				scale * x / 10, scale * y / 10, scale * x / 10 + size, size
				+ scale * y / 10), paint);
	}

	// イラストを読み込み、画面の倍率に合わせて拡大縮小する。
	public void loadPicture(int number, int part, int variant) {
		Resources resources = getResources();
		// The resource name is pict<number>_<part>, with a trailing y when variant is non-zero.
		if (variant == 0) {
			pictureBitmap = BitmapFactory.decodeResource(resources,
					getResources().getIdentifier("pict" + number + "_" + part, "drawable", packageName));
		} else {
			pictureBitmap = BitmapFactory.decodeResource(resources,
					getResources().getIdentifier("pict" + number + "_" + part + "y", "drawable", packageName));
		}
		// The title picture (0, 0) is scaled by bgScale, zoom / 2, so zoom 2 keeps it as is.
		// Puzzle parts other than 0 use cellScale (0.3334, 0.6667, 1.3334, 1.6667, 2.0 for zoom
		// 1, 2, 4, 5, 6), and zoom 3 keeps them. Part 0 of a puzzle is never rescaled.
		if (number == 0 && part == 0) {
			if (zoom == 1) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), bgScale1, true);
			}
			if (zoom == 3) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), bgScale3, true);
			}
			if (zoom == 4) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), bgScale4, true);
			}
			if (zoom == 5) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), bgScale5, true);
			}
			if (zoom == 6) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), bgScale6, true);
			}
		}
		// The factors are zoom / 3, so an image at 3 pixels per unit comes out at zoom pixels per
		// unit, the density the source rectangles in drawTiles multiply by.
		if (number != 0 && part != 0) {
			if (zoom == 1) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), cellScale1, true);
			}
			if (zoom == 2) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), cellScale2, true);
			}
			if (zoom == 4) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), cellScale4, true);
			}
			if (zoom == 5) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), cellScale5, true);
			}
			if (zoom == 6) {
				pictureBitmap = Bitmap.createBitmap(pictureBitmap, 0, 0, pictureBitmap.getWidth(), pictureBitmap.getHeight(), cellScale6, true);
			}
		}
	}

	// 枠付きのパネルを描画する。
	public void drawPanelBase(int x, int y, int width, int height) {
		// Fills the box, then draws three nested outlines one unit apart (dark, light, dark). Each
		// is thickened to level pixels by drawing level one-pixel rectangles inset by 0 to level -
		// 1.
		fillRect(x, y, width, height, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]);
		paint.setStyle(Paint.Style.STROKE);
		// Anti-aliasing is off for crisp outlines; the style and anti-aliasing are put back from
		// antiAliasMode at the end.
		paint.setAntiAlias(false);
		paint.setColor(Color.rgb(90, 73, 50));
		boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10, (x + width) * scale / 10 - 1, (y + height) * scale / 10 - 1), paint);
		if (level >= 2) {
			boardCanvas.drawRect(new Rect(scale * x / 10 + 1, scale * y / 10 + 1, (x + width) * scale / 10 - 2, (y + height) * scale / 10 - 2), paint);
		}
		if (level >= 3) {
			boardCanvas.drawRect(new Rect(scale * x / 10 + 2, scale * y / 10 + 2, (x + width) * scale / 10 - 3, (y + height) * scale / 10 - 3), paint);
		}
		if (level >= 4) {
			boardCanvas.drawRect(new Rect(scale * x / 10 + 3, scale * y / 10 + 3, (x + width) * scale / 10 - 4, (y + height) * scale / 10 - 4), paint);
		}
		if (level >= 5) {
			boardCanvas.drawRect(new Rect(scale * x / 10 + 4, scale * y / 10 + 4, (x + width) * scale / 10 - 5, (y + height) * scale / 10 - 5), paint);
		}
		if (level >= 6) {
			boardCanvas.drawRect(new Rect(scale * x / 10 + 5, scale * y / 10 + 5, (x + width) * scale / 10 - 6, (y + height) * scale / 10 - 6), paint);
		}
		paint.setColor(Color.rgb(246, 241, 178));
		boardCanvas.drawRect(new Rect((x + 1) * scale / 10, (y + 1) * scale / 10, (x + width - 1) * scale / 10 - 1, (y + height - 1) * scale / 10 - 1),
				paint);
		if (level >= 2) {
			boardCanvas.drawRect(new Rect((x + 1) * scale / 10 + 1, (y + 1) * scale / 10 + 1, (x + width - 1) * scale / 10 - 2,
					(y + height - 1) * scale / 10 - 2), paint);
		}
		if (level >= 3) {
			boardCanvas.drawRect(new Rect((x + 1) * scale / 10 + 2, (y + 1) * scale / 10 + 2, (x + width - 1) * scale / 10 - 3,
					(y + height - 1) * scale / 10 - 3), paint);
		}
		if (level >= 4) {
			boardCanvas.drawRect(new Rect((x + 1) * scale / 10 + 3, (y + 1) * scale / 10 + 3, (x + width - 1) * scale / 10 - 4,
					(y + height - 1) * scale / 10 - 4), paint);
		}
		if (level >= 5) {
			boardCanvas.drawRect(new Rect((x + 1) * scale / 10 + 4, (y + 1) * scale / 10 + 4, (x + width - 1) * scale / 10 - 5,
					(y + height - 1) * scale / 10 - 5), paint);
		}
		if (level >= 6) {
			boardCanvas.drawRect(new Rect((x + 1) * scale / 10 + 5, (y + 1) * scale / 10 + 5, (x + width - 1) * scale / 10 - 6,
					(y + height - 1) * scale / 10 - 6), paint);
		}
		paint.setColor(Color.rgb(90, 73, 50));
		boardCanvas.drawRect(new Rect((x + 2) * scale / 10, (y + 2) * scale / 10, (x + width - 2) * scale / 10 - 1, (y + height - 2) * scale / 10 - 1),
				paint);
		if (level >= 2) {
			boardCanvas.drawRect(new Rect((x + 2) * scale / 10 + 1, (y + 2) * scale / 10 + 1, (x + width - 2) * scale / 10 - 2,
					(y + height - 2) * scale / 10 - 2), paint);
		}
		if (level >= 3) {
			boardCanvas.drawRect(new Rect((x + 2) * scale / 10 + 2, (y + 2) * scale / 10 + 2, (x + width - 2) * scale / 10 - 3,
					(y + height - 2) * scale / 10 - 3), paint);
		}
		if (level >= 4) {
			boardCanvas.drawRect(new Rect((x + 2) * scale / 10 + 3, (y + 2) * scale / 10 + 3, (x + width - 2) * scale / 10 - 4,
					(y + height - 2) * scale / 10 - 4), paint);
		}
		if (level >= 5) {
			boardCanvas.drawRect(new Rect((x + 2) * scale / 10 + 4, (y + 2) * scale / 10 + 4, (x + width - 2) * scale / 10 - 5,
					(y + height - 2) * scale / 10 - 5), paint);
		}
		if (level >= 6) {
			boardCanvas.drawRect(new Rect((x + 2) * scale / 10 + 5, (y + 2) * scale / 10 + 5, (x + width - 2) * scale / 10 - 6,
					(y + height - 2) * scale / 10 - 6), paint);
		}
		// Corner pieces 8 units square cover the outline corners.
		drawBitmapSimple(wakuBitmaps[0], x, y, 1, 0);
		drawBitmapSimple(wakuBitmaps[1], x + width - 8, y, 1, 0);
		drawBitmapSimple(wakuBitmaps[2], x + width - 8, y + height - 8, 1, 0);
		drawBitmapSimple(wakuBitmaps[3], x, y + height - 8, 1, 0);
		paint.setStyle(Paint.Style.FILL);
		if (antiAliasMode == 0)
			paint.setAntiAlias(false);
		if (antiAliasMode == 1)
			paint.setAntiAlias(true);
	}

	// メニューを表示し、項目が選ばれるまで待つ。
	public void runMenu(int type, int x, int y, int width, int count) {
		int counter = 0;
		// Opens on pendingChoice when one is set, consuming it; otherwise on item 1.
		if (pendingChoice != 0) {
			menuChoice = pendingChoice;
			pendingChoice = 0;
		} else {
			menuChoice = 1;
		}
		if (selectLocked) {
			selectLocked = false;
		}
		// The panel, hint and touch areas are all set up before the loop; layoutAdPanel uses
		// adPanelShown as it is at this point.
		drawMenu(type, x, y, width, count, menuChoice);
		drawMenuHint(type, x, y, width, count, menuChoice);
		layoutMenuChoices(x, y, width, count);
		layoutAdPanel();
		adChoice = 0;
		inMenu = true;
		boolean running = true;
		while (running) {
			if (exiting) {
				bgm.stopAndRelease();
				break;
			}
			frameStart = System.currentTimeMillis();
			clearButtons();
			handlePressChoice();
			handleReleaseChoice();
			handleArrowButtons();
			handleSideButtons();
			handleButtonRelease();
			if (adPanelShown) {
				// adChoice is cleared each frame and set again only while the ad panel is held.
				adChoice = 0;
				handlePressAd();
				handleReleaseAd();
			}
			if (timer == 40 || timer < 0) {
				timer = 39;
				switch (command) {
				// Back cancels only where menuEnabled[0] allows it, returning menuChoice 0.
				case 7:
					command = -1;
					if (menuEnabled[0] != 0) {
						playSound(3);
						menuChoice = 0;
						running = false;
					}
					break;
				case 9:
					command = -1;
					playSound(4);
					soundEnabled++;
					if (soundEnabled >= 2) {
						soundEnabled = 0;
					}
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 10:
					command = -1;
					playSound(4);
					musicEnabled++;
					if (musicEnabled >= 2) {
						musicEnabled = 0;
					}
					updateMusic();
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 11:
					command = -1;
					playSound(4);
					speedLevel++;
					if (speedLevel > 4) {
						speedLevel = 1;
					}
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				// Command 16 writes only when saveAllowed and loads when hasSave. A load restores
				// the board and puzzle, sets returnPending and ends the menu with choice 1, which
				// runTitleScreen turns into a resumed puzzle.
				case 16:
					command = -1;
					playSound(2);
					if (saveAllowed) {
						try {
							saveQuick();
						} catch (Exception e) {
						}
					}
					if (hasSave) {
						menuChoice = 1;
						try {
							loadQuick();
						} catch (Exception e) {
						}
						returnPending = true;
						running = false;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					if (selectLocked) {
						selectLocked = false;
					}
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					// Steps with wraparound and skips blank items, which carry the same full-width
					// space literal that clearMenuState assigns.
					do {
						menuChoice--;
						if (menuChoice < 1) {
							menuChoice = count;
						}
					} while (menuLabels[menuChoice] == "　");
					if (menuHints[menuChoice] != "") {
						drawMark(1);
						drawLabel(22, 3, 12, 1, menuHints[menuChoice]);
					}
					drawMenuHint(type, x, y, width, count, menuChoice);
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					if (selectLocked) {
						selectLocked = false;
					}
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					// Same as DPAD_UP, but stepping down and wrapping from count back to 1.
					do {
						menuChoice++;
						if (menuChoice > count) {
							menuChoice = 1;
						}
					} while (menuLabels[menuChoice] == "　");
					if (menuHints[menuChoice] != "") {
						drawMark(1);
						drawLabel(22, 3, 12, 1, menuHints[menuChoice]);
					}
					drawMenuHint(type, x, y, width, count, menuChoice);
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					break;
				// Accepts only an enabled item, and not while selectLocked is set.
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					command = -1;
					if (!selectLocked && menuEnabled[menuChoice] != 0) {
						playSound(2);
						running = false;
					}
					break;
				case 898:
					command = -1;
					break;
				// Ends the menu without changing menuChoice; runTitleScreen sees adChoice 1 and
				// shows the recommendation page.
				case 899:
					command = -1;
					running = false;
					break;
				// Pressing an item only shows its hint, and the selection follows the finger; the
				// release (999) accepts it.
				case 998:
					if (menuHints[menuChoice] != "") {
						drawMark(1);
						drawLabel(22, 3, 12, 1, menuHints[menuChoice]);
					}
					drawMenuHint(type, x, y, width, count, menuChoice);
					break;
				case 999:
					command = -1;
					if (!selectLocked && menuEnabled[menuChoice] != 0) {
						playSound(2);
						running = false;
					}
					break;
				default:
					break;
				}
			} else {
				if (timer > 0) {
					timer -= speedSteps[speedLevel];
				}
			}
			counter++;
			if (counter >= 27) {
				counter = 0;
			}
			// Each frame repaints the list. The highlight is two bars 13 units per row, the inner
			// one 50 brighter. Item 2 of a menu at y 72 puts the bar at 72 + 13 + 6 = 91.
			if (menuChoice != 0) {
				fillRect(x + 6, y + 4, width - 12, count * 13, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]);
				fillRect(x + 6, (menuChoice - 1) * 13 + (y + 6), width - 12, 9, palettes[theme][6][0], palettes[theme][6][1], palettes[theme][6][2]);
				fillRect(x + 6, (menuChoice - 1) * 13 + (y + 8), width - 12, 5, palettes[theme][6][0] + 50, palettes[theme][6][1] + 50,
						palettes[theme][6][2] + 50);
				for (int i = 1; i <= count; i++) {
					int colorIndex = menuEnabled[i] == 1 ? 1 : 3;
					drawLabel(x + 33, (i - 1) * 13 + (y + 3), 0, menuChoice == i ? 5 : colorIndex, menuLabels[i]);
				}
				drawBitmapSimple(cursorBitmaps[0][counter / 3 % 3], x + 6, (menuChoice - 1) * 13 + (y + 4), 1, 0);
			}
			// The ad panel is repainted each frame, with a translucent yellow cover while it is
			// held.
			if (adPanelShown) {
				drawAdPanel();
				if (adChoice == 1) {
					fillRectAlpha(45, 130, 150, 40, 255, 255, 128, 64);
				}
			}
			if (showMemory) {
				drawMemoryStats();
			}
			if (!exiting) {
				presentFrame();
				frameStart = frameStart + 1000 / fps - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			} else {
				bgm.stopAndRelease();
				break;
			}
		}
		// Leaves the cursor on the still frame once the menu closes.
		if (menuChoice != 0) {
			drawBitmapSimple(cursorBitmaps[0][0], x + 6, (menuChoice - 1) * 13 + (y + 4), 1, 0);
		}
		inMenu = false;
	}

	// メニューの枠と項目を描画する。
	public void drawMenu(int type, int x, int y, int width, int count, int selected) {
		// The box is 13 units per item plus 8, e.g. 47 units for 3 items; the hint bar is drawn
		// only when the hint is not the empty literal.
		drawPanelBase(x, y, width, count * 13 + 8);
		for (int i = 1; i <= count; i++) {
			drawLabel(x + 33, (i - 1) * 13 + (y + 3), 0, menuEnabled[i] == 1 ? 1 : 3, menuLabels[i]);
		}
		if (menuHints[selected] != "") {
			drawPanelBase(0, 0, 240, 20);
			drawMark(1);
			drawLabel(22, 3, 12, 1, menuHints[selected]);
		}
	}

	// 単色の矩形を描画する。
	public void fillRect(int x, int y, int width, int height, int r, int g, int b) {
		// Converts units to pixels with scale / 10: at scale 20, x 10 becomes 20 px.
		paint.setColor(Color.rgb(r, g, b));
		boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10, (x + width) * scale / 10, (y + height) * scale / 10), paint);
	}

	// 半透明の矩形を描画する。
	public void fillRectAlpha(int x, int y, int width, int height, int r, int g, int b, int alpha) {
		paint.setColor(Color.argb(alpha, r, g, b));
		boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10, (x + width) * scale / 10, (y + height) * scale / 10), paint);
		// Resets the colour to opaque black so later fills do not inherit the alpha.
		paint.setColor(Color.argb(255, 0, 0, 0));
	}

	// 影付きの文字列を描画する（width が 0 以外なら背景を消す）。
	public void drawLabel(int x, int y, int width, int colorIndex, String message) {
		// A non-zero width clears width × 12 units behind the text first. The shadow sits one unit
		// to the right in palette colour 2, and the baseline is y + 12.
		if (width != 0) {
			fillRect(x, y + 1, width * 12, 13, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]);
		}

		paint.setColor(Color.rgb(palettes[theme][2][0], palettes[theme][2][1], palettes[theme][2][2]));
		boardCanvas.drawText(message, scale * (x + 1) / 10, scale * (y + 12) / 10, paint);

		paint.setColor(Color.rgb(palettes[theme][colorIndex][0], palettes[theme][colorIndex][1], palettes[theme][colorIndex][2]));
		boardCanvas.drawText(message, scale * x / 10, scale * (y + 12) / 10, paint);
	}

	// ビットマップを描画する（placement が 2、3 なら座標を拡大しない）。
	public void drawBitmapSimple(Bitmap bitmap, int x, int y, int placement, int flags) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int factor = level * 10;
		// Placements 2 and 3 take pixel coordinates and keep the bitmap's size. Others multiply
		// both the position and the size by level: at level 2, an 8×8 bitmap at (10, 10) covers
		// (20, 20) to (36, 36).
		if (placement != 2 && placement != 3) {
			boardCanvas.drawBitmap(bitmap, new Rect(0, 0, width, height),
					new Rect(x * factor / 10, y * factor / 10, (width + x) * factor / 10, (height + y) * factor / 10), paint);
		} else {
			boardCanvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(x, y, width + x, height + y), paint);
		}
	}

	// 縁取り付きの文字列を描画する。
	public void drawShadowText(String text, int x, int y) {
		// The outline is drawn at one-unit offsets in four directions before the white text.
		paint.setColor(Color.rgb(64, 96, 128));
		boardCanvas.drawText(text, (x - 1) * scale / 10, scale * y / 10, paint);
		boardCanvas.drawText(text, (x + 1) * scale / 10, scale * y / 10, paint);
		boardCanvas.drawText(text, scale * x / 10, (y - 1) * scale / 10, paint);
		boardCanvas.drawText(text, scale * x / 10, (y + 1) * scale / 10, paint);
		paint.setColor(Color.rgb(255, 255, 255));
		boardCanvas.drawText(text, scale * x / 10, scale * y / 10, paint);
	}

	// ＹＥＳ／ＮＯのボタンを描画する。
	public void drawToggleBar(boolean on, int frame) {
		// Yes sits at unit 175 and no at 205. The chosen side animates with frame / 5 picking
		// image 1 or 2 (yes) or 4 or 5 (no), and the other side shows its still image 6 or 3.
		if (on) {
			drawBitmapSimple(tipBitmaps[frame / 5 + 1], 175, 4, 1, 0);
			drawBitmapSimple(tipBitmaps[6], 205, 4, 1, 0);
		} else {
			drawBitmapSimple(tipBitmaps[frame / 5 + 4], 205, 4, 1, 0);
			drawBitmapSimple(tipBitmaps[3], 175, 4, 1, 0);
		}
	}
	
	// イラスト選択画面を描画する。
	public void drawStageSelect(int[] x, int[] y) {
		// The title image darkened to half brightness, then picture i as locked image i or
		// unlocked image i + 3, with a still cursor under each at unit y 202.
		loadPicture(0, 0, 0);
		drawBitmapSimple(pictureBitmap, 0, 0, 3, 0);
		paint.setColor(Color.argb(128, 0, 0, 0));
		boardCanvas.drawRect(new Rect(0, 0, boardSizes[level],
				boardSizes[level]), paint);
		paint.setColor(Color.argb(255, 0, 0, 0));

		for (int i = 1; i <= 3; i++) {
			if (puzzleUnlocked[i] == 0) {
				drawBitmapSimple(sampleBitmaps[i], x[i], y[i], 1, 0);
			} else {
				drawBitmapSimple(sampleBitmaps[i + 3], x[i], y[i], 1, 0);
			}
			drawBitmapSimple(cursorBitmaps[0][0], x[i] - 6, 202, 1, 0);
		}
	}

	// タッチイベントを処理する。
	public boolean handleTouch(MotionEvent event, int x, int y) {
		// While not ready the coordinates are zeroed and the phase is left as it is, so the
		// handlers have nothing new to act on.
		if (!ready) {
			touchX = 0;
			touchY = 0;
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchX = x;
			touchY = y;
			touchAction = 1;
			break;
		// A move counts as a press for every press handler, so dragging into a control claims it.
		case MotionEvent.ACTION_MOVE:
			touchX = x;
			touchY = y;
			touchAction = 3;
			break;
		case MotionEvent.ACTION_UP:
			cueStarted = false;
			touchX = x;
			touchY = y;
			touchAction = 2;
			break;
		}
		return true;
	}

	// 確認ダイアログを表示する。
	public boolean confirm(String message) {
		// Draws the question bar and the yes and no buttons, and points the choice areas at them.
		drawPanelBase(0, 0, 240, 20);
		drawMark(3);
		drawLabel(22, 3, 12, 1, message);
		drawToggleBar(true, 0);
		layoutConfirmChoices();

		// Starts on yes unless confirmCancelled asks for no, consuming that flag.
		boolean confirmed = true;
		if (confirmCancelled) {
			confirmCancelled = false;
			confirmed = false;
		}
		selectedSlot = 0;
		inConfirm = true;
		boolean running = true;
		int counter = 0;
		while (running) {
			frameStart = System.currentTimeMillis();
			clearButtons();
			handlePressSlot();
			handleReleaseSlot();
			handleArrowButtons();
			handleSideButtons();
			handleButtonRelease();
			if (timer == 40 || timer < 0) {
				timer = 39;
				switch (command) {
				case 7:
					command = -1;
					confirmed = false;
					running = false;
					break;
				// Every arrow flips between yes and no.
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					if (confirmed) {
						confirmed = false;
					} else {
						confirmed = true;
					}
					drawToggleBar(confirmed, counter);
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					if (confirmed) {
						confirmed = false;
					} else {
						confirmed = true;
					}
					drawToggleBar(confirmed, counter);
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					if (confirmed) {
						confirmed = false;
					} else {
						confirmed = true;
					}
					drawToggleBar(confirmed, counter);
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					if (speedLevel == 4) {
						inputLocked = true;
					}
					command = -1;
					if (confirmed) {
						confirmed = false;
					} else {
						confirmed = true;
					}
					drawToggleBar(confirmed, counter);
					if (!cueStarted) {
						playSound(1);
					}
					cueStarted = true;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					command = -1;
					running = false;
					break;
				case 10:
					command = -1;
					playSound(4);
					musicEnabled++;
					if (musicEnabled >=2) {
						musicEnabled = 0;
					}
					updateMusic();
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 9:
					command = -1;
					playSound(4);
					soundEnabled++;
					if (soundEnabled >= 2) {
						soundEnabled = 0;
					}
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				case 11:
					command = -1;
					playSound(4);
					speedLevel++;
					if (speedLevel > 4) {
						speedLevel = 1;
					}
					try {
						saveSettings();
					} catch (Exception e) {
					}
					break;
				// Releasing on a choice sets the answer from it and closes; pressing (998) only
				// moves the highlight.
				case 999:
					command = -1;
					if (selectedSlot == 1) {
						confirmed = true;
					}
					if (selectedSlot == 2) {
						confirmed = false;
					}
					running = false;
					break;
				case 998:
					command = -1;
					if (selectedSlot == 1) {
						confirmed = true;
					}
					if (selectedSlot == 2) {
						confirmed = false;
					}
					break;
				}
			} else {
				if (timer > 0) {
					timer -= speedSteps[speedLevel];
				}
			}
			counter++;
			if (counter >= 10) {
				counter = 0;
			}
			// counter runs 0 to 9 so that drawToggleBar switches the animated image every 5
			// frames.
			drawToggleBar(confirmed, counter);
			presentFrame();
			// On close the accept sound plays for yes and the back sound for no.
			if (!running) {
				if (confirmed) {
					playSound(2);
				} else {
					playSound(3);
				}
			}
			frameStart = frameStart + 1000 / fps - System.currentTimeMillis();
			try {
				if (frameStart > 0)
					Thread.sleep(frameStart);
			} catch (Exception e) {
			}
		}
		inConfirm = false;
		// Clears part of the button area once the dialog ends.
		fillRect(191, 4, 42, 13, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]);

		return confirmed;
	}

	// 起動時の準備をする。
	public void prepare() {
		try {
			loadSettings();
		} catch (Exception e) {
		}

		// On the first launch firstRun is written as 1 and the intro notice is queued for the
		// title screen.
		if (this.firstRun == 0) {
			this.firstRun = 1;
			this.introPending = 1;
			try {
				saveSettings();
			} catch (Exception e) {
			}
		}

		// The banner is fetched on the game thread before the title shows, with a progress line
		// drawn first.
		if (useNetwork) {
			drawLabel(8, 26, 0, 1, "◇起動準備中……");
			presentFrame();
			loadBanner1();
		}
	}

	// 宣伝ビットマップ２を描画する。
	public void drawBanner2(int x, int y) {
		// banner2 was scaled by level / 2; the 142 × 80-unit area is taken at level pixels per
		// unit.
		int w = 142 * level;
		int h = 80 * level;
		boardCanvas.drawBitmap(banner2, new Rect(0, 0, w, h), new Rect(
				scale * x / 10, scale * y / 10, w + scale * x / 10, h 
				+ scale * y / 10), paint);
	}
	
	// 区切りの横線を描画する。
	public void drawDivider(int x, int y, int width) {
		// Three stacked one-unit lines (dark, light, dark), each thickened like drawPanelBase,
		// with end caps from wakuBitmaps 5 and 6.
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);
		paint.setColor(Color.rgb(80, 61, 24));
		boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10,
				(x + width - 1) * scale / 10, scale * y / 10 + 1), paint);
		if (level >= 2)
			boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10 + 1,
					(x + width - 1) * scale / 10, scale * y / 10 + 1), paint);
		if (level >= 3)
			boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10 + 2,
					(x + width - 1) * scale / 10, scale * y / 10 + 1), paint);
		if (level >= 4)
			boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10 + 3,
					(x + width - 1) * scale / 10, scale * y / 10 + 1), paint);
		if (level >= 5)
			boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10 + 4,
					(x + width - 1) * scale / 10, scale * y / 10 + 1), paint);
		if (level >= 6)
			boardCanvas.drawRect(new Rect(scale * x / 10, scale * y / 10 + 5,
					(x + width - 1) * scale / 10, scale * y / 10 + 1), paint);
		paint.setColor(Color.rgb(235, 213, 100));
		boardCanvas.drawRect(new Rect(scale * x / 10, (y + 1) * scale / 10,
				(x + width - 1) * scale / 10, (y + 1) * scale / 10 + 1), paint);
		if (level >= 2)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 1) * scale / 10
					+ 1, (x + width - 1) * scale / 10, (y + 1) * scale / 10 + 1),
					paint);
		if (level >= 3)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 1) * scale / 10
					+ 2, (x + width - 1) * scale / 10, (y + 1) * scale / 10 + 1),
					paint);
		if (level >= 4)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 1) * scale / 10
					+ 3, (x + width - 1) * scale / 10, (y + 1) * scale / 10 + 1),
					paint);
		if (level >= 5)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 1) * scale / 10
					+ 4, (x + width - 1) * scale / 10, (y + 1) * scale / 10 + 1),
					paint);
		if (level >= 6)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 1) * scale / 10
					+ 5, (x + width - 1) * scale / 10, (y + 1) * scale / 10 + 1),
					paint);
		paint.setColor(Color.rgb(80, 61, 24));
		boardCanvas.drawRect(new Rect(scale * x / 10, (y + 2) * scale / 10,
				(x + width - 1) * scale / 10, (y + 2) * scale / 10 + 1), paint);
		if (level >= 2)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 2) * scale / 10
					+ 1, (x + width - 1) * scale / 10, (y + 2) * scale / 10 + 1),
					paint);
		if (level >= 3)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 2) * scale / 10
					+ 2, (x + width - 1) * scale / 10, (y + 2) * scale / 10 + 1),
					paint);
		if (level >= 4)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 2) * scale / 10
					+ 3, (x + width - 1) * scale / 10, (y + 2) * scale / 10 + 1),
					paint);
		if (level >= 5)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 2) * scale / 10
					+ 4, (x + width - 1) * scale / 10, (y + 2) * scale / 10 + 1),
					paint);
		if (level >= 6)
			boardCanvas.drawRect(new Rect(scale * x / 10, (y + 2) * scale / 10
					+ 5, (x + width - 1) * scale / 10, (y + 2) * scale / 10 + 1),
					paint);
		drawBitmapSimple(wakuBitmaps[5], x, y, 0, 0);
		drawBitmapSimple(wakuBitmaps[6], x + width - 10, y, 0, 0);
		paint.setStyle(Paint.Style.FILL);
		if (antiAliasMode == 0)
			paint.setAntiAlias(false);
		if (antiAliasMode == 1)
			paint.setAntiAlias(true);
	}

	// メニュー項目のタッチ範囲を設定する。
	public void layoutMenuChoices(int x, int y, int width, int count) {
		// Rows are 13 units apart and 12 tall. At zoom 2 with x 58 and y 72, item 1 covers x 128,
		// y 152 plus the board offsets, 224 wide and 24 high.
		for (int i = 1; i <= 10; i++) {
			choiceX[i] = 0;
			choiceY[i] = 0;
			choiceWidth[i] = 0;
			choiceHeight[i] = 0;
		}
		for (int i = 1; i <= count; i++) {
			choiceX[i] = (x + 6) * zoom + boardOffsetX;
			choiceY[i] = (y + 4) * zoom + (i - 1) * (zoom * 13) + boardOffsetY;
			choiceWidth[i] = (width - 12) * zoom;
			choiceHeight[i] = zoom * 12;
		}
	}

	// 選択中のメニュー項目の説明を描画する。
	public void drawMenuHint(int type, int x, int y, int width, int count, int selected) {
		// Uses the menuChoice field; the parameters are not consulted.
		if (menuHints[menuChoice] != "") {
			drawMark(1);
			drawLabel(22, 3, 12, 1, menuHints[menuChoice]);
		}
	}

	// イラストのサムネイルのタッチ範囲を設定する。
	public void layoutStages(int[] x, int[] y) {
		for (int i = 1; i <= 10; i++) {
			choiceX[i] = 0;
			choiceY[i] = 0;
			choiceWidth[i] = 0;
			choiceHeight[i] = 0;
		}
		for (int i = 1; i <= 3; i++) {
			// Flag 0 gives a 56 × 74 unit area and any other value 74 × 56, matching the drawn
			// thumbnail.
			if (horizontalFlags[i] == 0) {
				choiceX[i] = x[i] * zoom + boardOffsetX;
				choiceY[i] = y[i] * zoom + boardOffsetY;
				choiceWidth[i] = zoom * 56;
				choiceHeight[i] = zoom * 74;
			} else {
				choiceX[i] = x[i] * zoom + boardOffsetX;
				choiceY[i] = y[i] * zoom + boardOffsetY;
				choiceWidth[i] = zoom * 74;
				choiceHeight[i] = zoom * 56;
			}
		}
	}

	// 関連広告のパネルを描画する。
	public void drawAdPanel() {
		// layoutAdPanel sets the touch area for this box.
		drawPanelBase(45, 130, 150, 40);
		drawDivider(86, 148, 104);
		drawLabel(101, 133, 0, 1, "‐関連広告‐");
		drawLabel(84, 152, 0, 1, "詳細はここをタップ");
		drawBanner1(47, 132);
	}

	// スレッドをポーズする。
	public void sleepFor(int msec) {
		try {
			Thread.sleep(msec);
		} catch (Exception e) {
		}
	}

	// 完成イラストを表示し、十字ボタンでスクロールさせる。
	public void viewPicture(int offset, int horizontal) {
		// Input is reset to the whole-picture choice and no command; any touch areas set before
		// are replaced.
		layoutSingleChoice();
		command = -1;
		boolean running = true;
		while (running) {
			if (exiting) {
				bgm.stopAndRelease();
				break;
			}
			frameStart = System.currentTimeMillis();
			clearButtons();
			handlePressChoice();
			handleReleaseChoice();
			handleArrowButtons();
			handleSideButtons();
			handleButtonRelease();
			switch (command) {
			case 7:
				command = -1;
				playSound(3);
				running = false;
				break;
			case 9:
				command = -1;
				playSound(4);
				soundEnabled++;
				if (soundEnabled >= 2) {
					soundEnabled = 0;
				}
				try {
					saveSettings();
				} catch (Exception e) {
				}
				break;
			case 10:
				command = -1;
				playSound(4);
				musicEnabled++;
				if (musicEnabled >= 2) {
					musicEnabled = 0;
				}
				updateMusic();
				try {
					saveSettings();
				} catch (Exception e) {
				}
				break;
			case 11:
				command = -1;
				playSound(4);
				speedLevel++;
				if (speedLevel > 4) {
					speedLevel = 1;
				}
				try {
					saveSettings();
				} catch (Exception e) {
				}
				break;
			// The arrow cases keep command set, and handleArrowButtons sets it again each frame
			// while held, so the picture moves one unit per frame until the release clears it. Up
			// and left move toward 0, down and right toward -80.
			case KeyEvent.KEYCODE_DPAD_UP:
				if (offset < 0) {
					offset++;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (offset > -80) {
					offset--;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (offset < 0) {
					offset++;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (offset > -80) {
					offset--;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				command = -1;
				playSound(3);
				running = false;
				break;
			// A tap on the picture shows the part-3 image chosen by horizontalFlags (the y variant
			// when it is non-zero) over a dimmed screen until release. It then reloads the normal
			// part 3.
			case 999:
				loadPicture(currentPuzzle, 3, horizontalFlags[currentPuzzle]);
				presentPictureOverlay();
				waitForRelease();
				loadPicture(currentPuzzle, 3, 0);
				break;
			default:
				break;
			}
			// offset is in units, multiplied by zoom for the pixel-placed draw.
			if (horizontal == 0) {
				drawBitmapSimple(pictureBitmap, 0, offset * zoom, 2, 0);
			} else {
				drawBitmapSimple(pictureBitmap, offset * zoom, 0, 2, 0);
			}
			if (!exiting) {
				presentFrame();
				// The frame target is 1000 / 300 = 3 ms, so scrolling is about as fast as drawing.
				frameStart = frameStart + 1000 / (fps * 10) - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			} else {
				bgm.stopAndRelease();
				break;
			}
		}
	}

	// タップされるまで待つ（showTip が 1 ならタップ表示を点滅させる）。
	public void waitForTap(int x, int y, int showTip) {
		// Any release on the screen ends the wait through handleTapRelease, with the accept sound.
		int counter = 0;
		command = -1;
		// timer 0 parks the countdown. Only handleTapRelease, which sets timer 40 on any release,
		// ends the wait.
		timer = 0;
		animating = true;
		waitActive = true;
		while (waitActive) {
			if (exiting) {
				bgm.stopAndRelease();
				break;
			}
			frameStart = System.currentTimeMillis();
			handleTapRelease();
			counter++;
			if (counter >= 10) {
				counter = 0;
			}
			// The blinking tip alternates between images 7 and 8 every 5 frames and is erased over
			// 28 × 13 units when the wait ends.
			if (showTip == 1) {
				drawBitmapSimple(tipBitmaps[counter / 5 + 7], x, y, 1, 0);
			}
			if (timer != 40 && timer >= 0) {
				if (timer > 0) {
					timer -= speedSteps[speedLevel];
				}
			} else {
				timer = 39;
				command = -1;
				playSound(2);
				waitActive = false;
				if (showTip == 1) {
					fillRect(x, y, 28, 13, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]);
				}
			}
			if (!exiting) {
				presentFrame();
				frameStart = frameStart + 1000 / fps - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			} else {
				bgm.stopAndRelease();
				break;
			}
		}
		animating = false;
	}

	// 宣伝ビットマップ１を読み込む（取得できなければ内蔵画像を使う）。
	public void loadBanner1() {
		Resources resources = getResources();
		try {
			// Tries the network image first on this thread. Any failure leaves banner1 null, and
			// the bundled image is used instead.
			banner1Url = new URL("http://promo.example/00PICTURE/cm_pict1.png");
			InputStream stream = banner1Url.openStream();
			banner1 = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {
		}
		if (banner1 == null) {
			banner1 = BitmapFactory.decodeResource(resources, getResources().getIdentifier("c_pict1", "drawable", packageName));
		}
		// Scaled by bannerScale, level / 2; level 2 keeps the image as is.
		if (level == 1) {
			banner1 = Bitmap.createBitmap(banner1, 0, 0, banner1.getWidth(), banner1.getHeight(), bannerScale1, true);
		}
		if (level == 3) {
			banner1 = Bitmap.createBitmap(banner1, 0, 0, banner1.getWidth(), banner1.getHeight(), bannerScale3, true);
		}
		if (level == 4) {
			banner1 = Bitmap.createBitmap(banner1, 0, 0, banner1.getWidth(), banner1.getHeight(), bannerScale4, true);
		}
		if (level == 5) {
			banner1 = Bitmap.createBitmap(banner1, 0, 0, banner1.getWidth(), banner1.getHeight(), bannerScale5, true);
		}
		if (level == 6) {
			banner1 = Bitmap.createBitmap(banner1, 0, 0, banner1.getWidth(), banner1.getHeight(), bannerScale6, true);
		}
	}

	// 左上のマークを描画する。
	public void drawMark(int type) {
		// The 13-unit corner box is cleared before the mark is drawn; type 4 also sets
		// selectLocked, which runMenu's accept cases check.
		fillRect(6, 3, 13, 13, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]);
		if (type == 1) {
			drawBitmapSimple(markBitmaps[0], 6, 4, 1, 0);
		}
		if (type == 2) {
			drawBitmapSimple(markBitmaps[1], 6, 4, 1, 0);
		}
		if (type == 3) {
			drawBitmapSimple(markBitmaps[2], 6, 4, 1, 0);
		}
		if (type == 4) {
			drawBitmapSimple(markBitmaps[3], 6, 4, 1, 0);
			selectLocked = true;
		}
		if (type == 5) {
			drawBitmapSimple(markBitmaps[4], 6, 4, 1, 0);
		}
	}

	// クリア時にイラスト全体をスクロールして見せる（タップで中断）。
	public void scrollPicture(int offset, int horizontal) {
		// Pending input is cleared so that an old press does not skip the scroll at once.
		hitZone = 0;
		touchAction = 0;
		command = -1;
		for (int i = 1; i <= 11; i++) {
			buttonDown[i] = 0;
		}
		// Three phases: the picture scrolls one way by pictureOffsets + 81 units, back by 81, then
		// by 1 - pictureOffsets. With -58 the offset goes from -58 to -81, up to 0 and down to
		// -59. A touch press skips the phases that remain.
		if (horizontal == 0) {
			boolean skipped = false;
			for (int i = 0; i <= pictureOffsets[currentPuzzle] + 80; i++) {
				frameStart = System.currentTimeMillis();
				offset--;
				drawBitmapSimple(pictureBitmap, 0, offset * zoom, 2, 0);
				presentFrame();
				if (touchAction == 1) {
					touchAction = 0;
					skipped = true;
					break;
				}
				// The target is 1000 / 600 = 1 ms per step.
				frameStart = frameStart + 1000 / (fps * 20) - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			}
			if (!skipped) {
				for (int i = 0; i <= 80; i++) {
					frameStart = System.currentTimeMillis();
					offset++;
					drawBitmapSimple(pictureBitmap, 0, offset * zoom, 2, 0);
					presentFrame();
					if (touchAction == 1) {
						touchAction = 0;
						skipped = true;
						break;
					}
					frameStart = frameStart + 1000 / (fps * 20) - System.currentTimeMillis();
					try {
						if (frameStart > 0)
							Thread.sleep(frameStart);
					} catch (Exception e) {
					}
				}
			}
			if (!skipped) {
				for (int i = 0; i <= -pictureOffsets[currentPuzzle]; i++) {
					frameStart = System.currentTimeMillis();
					offset--;
					drawBitmapSimple(pictureBitmap, 0, offset * zoom, 2, 0);
					presentFrame();
					if (touchAction == 1) {
						touchAction = 0;
						return;
					}
					frameStart = frameStart + 1000 / (fps * 20) - System.currentTimeMillis();
					try {
						if (frameStart > 0)
							Thread.sleep(frameStart);
					} catch (Exception e) {
					}
				}
			}
			return;
		}
		boolean skipped = false;
		for (int i = 0; i <= pictureOffsets[currentPuzzle] + 80; i++) {
			frameStart = System.currentTimeMillis();
			offset--;
			drawBitmapSimple(pictureBitmap, offset * zoom, 0, 2, 0);
			presentFrame();
			if (touchAction == 1) {
				touchAction = 0;
				skipped = true;
				break;
			}
			frameStart = frameStart + 1000 / (fps * 20) - System.currentTimeMillis();
			try {
				if (frameStart > 0)
					Thread.sleep(frameStart);
			} catch (Exception e) {
			}
		}
		if (!skipped) {
			for (int i = 0; i <= 80; i++) {
				frameStart = System.currentTimeMillis();
				offset++;
				drawBitmapSimple(pictureBitmap, offset * zoom, 0, 2, 0);
				presentFrame();
				if (touchAction == 1) {
					touchAction = 0;
					skipped = true;
					break;
				}
				frameStart = frameStart + 1000 / (fps * 20) - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			}
		}
		if (!skipped) {
			for (int i = 0; i <= -pictureOffsets[currentPuzzle]; i++) {
				frameStart = System.currentTimeMillis();
				offset--;
				drawBitmapSimple(pictureBitmap, offset * zoom, 0, 2, 0);
				presentFrame();
				if (touchAction == 1) {
					touchAction = 0;
					break;
				}
				frameStart = frameStart + 1000 / (fps * 20) - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			}
		}
	}

	// パネル番号を縁取り付きで描画する。
	public void drawNumber(int number, int x, int y) {
		String text;
		// Zero-pads to two digits, so tile 7 reads 07; the baseline is y + 12 units.
		if (number <= 9) {
			text = "0" + number;
		} else {
			text = "" + number;
		}
		int baseY = y + 12;
		paint.setColor(Color.rgb(64, 96, 128));
		boardCanvas.drawText(text, (x - 1) * scale / 10, scale * baseY / 10, paint);
		boardCanvas.drawText(text, (x + 1) * scale / 10, scale * baseY / 10, paint);
		boardCanvas.drawText(text, scale * x / 10, (baseY - 1) * scale / 10, paint);
		boardCanvas.drawText(text, scale * x / 10, (baseY + 1) * scale / 10, paint);
		paint.setColor(Color.rgb(255, 255, 255));
		boardCanvas.drawText(text, scale * x / 10, baseY * scale / 10, paint);
	}

	// 宣伝ビットマップ２を一度だけ読み込む（取得できなければ内蔵画像を使う）。
	public void loadBanner2() {
		// Loaded once; later calls reuse banner2.
		if (!banner2Loaded) {
			banner2Loaded = true;
			Resources resources = getResources();
			try {
				banner2Url = new URL("http://promo.example/00PICTURE/cm_pict2.jpg");
				InputStream stream = banner2Url.openStream();
				banner2 = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {
			}
			if (banner2 == null) {
				banner2 = BitmapFactory.decodeResource(resources, getResources().getIdentifier("c_pict2", "drawable", packageName));
			}
			if (level == 1) {
				banner2 = Bitmap.createBitmap(banner2, 0, 0, banner2.getWidth(), banner2.getHeight(), bannerScale1, true);
			}
			if (level == 3) {
				banner2 = Bitmap.createBitmap(banner2, 0, 0, banner2.getWidth(), banner2.getHeight(), bannerScale3, true);
			}
			if (level == 4) {
				banner2 = Bitmap.createBitmap(banner2, 0, 0, banner2.getWidth(), banner2.getHeight(), bannerScale4, true);
			}
			if (level == 5) {
				banner2 = Bitmap.createBitmap(banner2, 0, 0, banner2.getWidth(), banner2.getHeight(), bannerScale5, true);
			}
			if (level == 6) {
				banner2 = Bitmap.createBitmap(banner2, 0, 0, banner2.getWidth(), banner2.getHeight(), bannerScale6, true);
			}
		}
	}

	// 空きマス（24）と隣のパネルを入れ替える。
	public void moveTile(int direction) {
		int blank;
		// Scans for the blank, tile 24.
		for (blank = 0; blank < 25 && board[blank] != 24; blank++) {
		}
		// UP moves the blank one row down (the tile below slides up), DOWN up, LEFT right, RIGHT
		// left. A move against an edge changes nothing.
		if (direction == KeyEvent.KEYCODE_DPAD_UP && blank / 5 < 4) {
			board[blank] = board[blank + 5];
			board[blank + 5] = 24;
		} else if (direction == KeyEvent.KEYCODE_DPAD_DOWN && blank / 5 > 0) {
			board[blank] = board[blank - 5];
			board[blank - 5] = 24;
		} else if (direction == KeyEvent.KEYCODE_DPAD_LEFT && blank % 5 < 4) {
			board[blank] = board[blank + 1];
			board[blank + 1] = 24;
		} else if (direction == KeyEvent.KEYCODE_DPAD_RIGHT && blank % 5 > 0) {
			board[blank] = board[blank - 1];
			board[blank - 1] = 24;
		}
	}

	// おすすめアプリの案内を表示する。
	public void showRecommendation() {
		String[] lines = {"", "", "", "", "", "", "", "", "", "", ""};
		lines[0] = "";
		lines[1] = "詳細はオフィシャルサイトへ！";
		lines[2] = "";
		lines[3] = "";
		lines[4] = "こちらは『ＳａｍｐｌｅＳｏｆｔ』も";
		lines[5] = "しくは『ＤｅｍｏＷｏｒｋｓ』のア";
		lines[6] = "プリ情報を掲示します。";
		lines[7] = "トップ画面のアイコンが変化したら";
		lines[8] = "チェックしてみて下さい。";
		drawPanelBase(16, 32, 208, 196);
		for (int i = 1; i <= 2; i++) {
			drawLabel(24, (i - 1) * 14 + 36, 0, 1, lines[i]);
		}
		drawDivider(24, 146, 192);
		for (int i = 4; i <= 8; i++) {
			drawLabel(24, (i - 5) * 14 + 168, 0, 1, lines[i]);
		}
		drawPanelBase(46, 53, 148, 86);
		// The banner is fetched the first time this page opens; the page stays until a tap.
		loadBanner2();
		drawBanner2(49, 56);
		drawLabel(22, 3, 12, 1, "おすすめアプリのご案内");
		presentFrame();
		waitForTap(0, 0, 0);
	}

	// お知らせを表示する（4 はフェードインで表示する）。
	public void showNotice(int type) {
		String[] lines = {"", "", "", "", "", "", "", "", "", "", ""};
		if (type == 1) {
			lines[0] = "有料版のご案内";
			lines[1] = "本アプリは体験版です。";
			lines[2] = "体験版では、水着は１種類だけです";
			lines[3] = "が、有料版では２種類";
			lines[4] = "プラスされます。";
			lines[5] = "最後の水着は……";
			lines[6] = "";
			lines[7] = "無料版で十分に動作を";
			lines[8] = "確認して頂き、内容、使用機種での";
			lines[9] = "動作にご納得の上でご判断下さい。";
		}
		if (type == 2) {
			lines[0] = "非推奨機種です";
			lines[1] = "本アプリの動作には、画面サイズが";
			lines[2] = "４８０×８００必要です。";
			lines[3] = "それを下回る機種の場合、正常動作";
			lines[4] = "の保証は致しかねますので、ご注意";
			lines[5] = "下さい。";
			lines[6] = "";
			lines[7] = "";
			lines[8] = "";
			lines[9] = "";
		}
		if (type == 3) {
			lines[0] = "ライセンス認証に失敗したら";
			lines[1] = "コピーではない正規のアプリで課金";
			lines[2] = "済みの場合、認証システム側の問題";
			lines[3] = "の可能性があります。";
			lines[4] = "電波状況の良い場所で、時間を空け";
			lines[5] = "てからの再確認でも失敗する場合は";
			lines[6] = "サポートサイトへご連絡下さい。";
			lines[7] = "※課金と認証のシステムは、Ｇｏｏ";
			lines[8] = "ｇｌｅとキャリア（携帯会社）から";
			lines[9] = "提供されています。";
		}
		if (type == 4) {
			lines[0] = "制作者からのお願い";
			lines[1] = "本アプリは、個人にご遊戯頂く事を";
			lines[2] = "目的として制作されています。";
			lines[3] = "不正コピー・プログラム解析・二次";
			lines[4] = "配布など、固くお断り致します。";
			lines[5] = "上記の不正事項に関する事象が発見";
			lines[6] = "発覚した場合には、法律に則り厳正";
			lines[7] = "に対応させて頂きます。";
			lines[8] = "ご理解の程、何卒宜しくお願い致し";
			lines[9] = "ます。\u3000\u3000\u3000 (C)SampleSoft\u30002013-";
		}
		if (type == 5) {
			lines[0] = "メモリ不足エラー発生の場合";
			lines[1] = "本アプリはアニメーションイラスト";
			lines[2] = "が複数枚ある為、お使いの機種によ";
			lines[3] = "っては、実行メモリ不足が発生する";
			lines[4] = "可能性があります。";
			lines[5] = "２枚目以降のイラストを選択する際";
			lines[6] = "にエラーが発生する場合には、アプ";
			lines[7] = "リを一旦再起動してから選択して頂";
			lines[8] = "ければ、常に１枚分のメモリ消費に";
			lines[9] = "抑える事が出来ます。";
		}
		// Types other than 4 draw a static panel and wait for a tap, with the blinking tip at
		// units (189, 58).
		if (type != 4) {
			drawPanelBase(16, 52, 208, 156);
			drawLabel(24, 57, 0, 1, lines[0]);
			for (int i = 1; i <= 9; i++) {
				drawLabel(24, i * 14 + 63, 0, 1, lines[i]);
			}
			waitForTap(189, 58, 1);
			return;
		}
		// Type 4 is drawn 10 units higher and fades in. A background-coloured cover runs from
		// alpha 255 down to 15 in steps of 10, 25 frames 20 ms apart, then a 1 s pause precedes
		// the wait.
		for (int alpha = 255; alpha >= 10; alpha -= 10) {
			drawPanelBase(16, 42, 208, 156);
			drawLabel(24, 47, 0, 1, lines[0]);
			for (int i = 1; i <= 9; i++) {
				drawLabel(24, i * 14 + 63 - 10, 0, 1, lines[i]);
			}
			paint.setColor(Color.argb(alpha, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]));
			boardCanvas.drawRect(new Rect(0, 0, boardSizes[level], boardSizes[level]), paint);
			paint.setColor(Color.argb(255, palettes[theme][0][0], palettes[theme][0][1], palettes[theme][0][2]));
			presentFrame();
			sleepFor(20);
		}
		sleepFor(1000);
		waitForTap(189, 48, 1);
	}

	// ゲーム画面のサイズ、位置を設定する。
	public void computeLayout() {
		// Centres the level-sized area horizontally.
		int px = (this.screenWidth - boardSizes[this.level])
				/ 2;
		int py = this.topOffset;
		
		// Level 1 forces zoom 1, since boardSizes has no smaller entry.
		if (this.level <= 1) {
			zoom =1;
		}
		
		// 描画するゲーム画像のオフセット。
		this.boardOffsetX = px
				+ ((boardSizes[this.level]
						- boardSizes[this.zoom]) / 2);
		// The drawn board, zoom-sized, is centred inside the level-sized area. With a 720 px
		// screen and level 2, px is 120, and since zoom equals level the board sits at 120.
		this.boardOffsetY = ((boardSizes[this.level]
				- boardSizes[this.zoom]) / 2)
				+ py;
		this.boardSize = boardSizes[this.zoom];
		this.boardDrawSize = boardSizes[this.level];
	}

	// 操作パネルの位置とボタンのタッチ範囲を算出する。
	public void computePanels() {
		// The panel sits right below the board area and is stretched by scale / 10. At scale 20
		// the up arrow's rectangle is panelX + 28, panelY + 10, 168 × 64.
		this.frameX = (this.screenWidth - boardSizes[this.level])
				/ 2;
		this.frameY = this.topOffset;
		this.panelDrawWidth = 240 * this.scale / 10;
		this.panelDrawHeight = this.panelBitmapHeight * this.scale / 10;
		this.panelX = this.frameX;
		this.panelY = this.frameY
				+ boardSizes[this.level];
		for (int i = 1; i <= 11; i++) {
			hitX[i] = this.panelX + this.buttonX[i] * this.scale / 10;
			hitY[i] = this.panelY + this.buttonY[i] * this.scale / 10;
			hitWidth[i] = this.buttonWidth[i] * this.scale / 10;
			hitHeight[i] = this.buttonHeight[i] * this.scale / 10;
		}
	}

	// 操作パネルの背景を描画する。
	public void buildPanel() {
		// Frames two areas, rows 0 to 122 and 122 to 160, from keyBitmaps[0]. 18-pixel corners are
		// copied, and the 20-pixel middle strips are stretched along the edges. The lower area is
		// then darkened by half.
		paint.setColor(Color.argb(255, 133, 125, 115));
		panelCanvas.drawRect(new Rect(0, 0, 240, 160), paint);
		
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(18,0,38,8), new Rect(0, 0, 240, 8), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(18, 48, 38, 56), new Rect(0, 114, 240, 122), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(0, 18, 8, 38), new Rect(0, 0, 8, 122), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(48, 18, 56, 38), new Rect(232, 0, 240, 122), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(0,0,18,18), new Rect(0, 0, 18, 18), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(38,0,56,18), new Rect(222, 0, 240, 18), null);
		panelCanvas.drawBitmap(keyBitmaps[0],new Rect(0, 38, 18, 56), new Rect(0, 104, 18, 122), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(38, 38, 56, 56), new Rect(222, 104, 240, 122), null);
		// 下段（システムボタン）の枠。
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(18,0,38,8), new Rect(0, 122, 240, 130), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(18, 48, 38, 56), new Rect(0, 152, 240, 160), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(0, 18, 8, 38), new Rect(0, 122, 8, 160), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(48, 18, 56, 38), new Rect(232, 122, 240, 160), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(0,0,18,18), new Rect(0, 122, 18, 140), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(38,0,56,18), new Rect(222, 122, 240, 140), null);
		panelCanvas.drawBitmap(keyBitmaps[0],new Rect(0, 38, 18, 56), new Rect(0, 142, 18, 160), null);
		panelCanvas.drawBitmap(keyBitmaps[0], new Rect(38, 38, 56, 56), new Rect(222, 142, 240, 160), null);
		
		paint.setColor(Color.argb(128, 0, 0, 0));
		panelCanvas.drawRect(new Rect(0,122,240,160), paint);
		paint.setColor(Color.argb(255, 0, 0, 0));
		
		drawPanelButtons();
	}
	
	// 操作パネルのボタンを状態に応じて描画する。
	public void drawPanelButtons() {
		// normal and push give the key image index for buttons 1 to 11 when idle and pressed.
		// Buttons 8 to 10 follow the sound, music and speed settings, and button 11 follows the
		// save state.
		int normal[] = {0, 1, 2, 3, 4, 5, 6, 7, 33, 17, 29, 26};
		int push[] = {0, 8, 9, 10, 11, 12, 13, 14, 14, 14, 14, 27};
		// On the title button 11 shows the load image when a quick save exists; in play it shows
		// save when allowed. The saving and loading images override both.
		if (mode == 0) {
			if(hasSave) {
				layoutVariant = 1;
			} else {
				layoutVariant = 2;
			}
			if (layoutVariant == 1) {
				normal[11] = 26;
				push[11] = 27;
			}
			if (layoutVariant == 2) {
				normal[11] = 28;
				push[11] = 28;
			}
		}

		if (mode != 0) {
			if (saveAllowed) {
				layoutVariant = 3;
			} else {
				layoutVariant = 4;
			}

			if (layoutVariant == 3) {
				normal[11] = 23;
				push[11] = 24;
			}
			if (layoutVariant == 4) {
				normal[11] = 25;
				push[11] = 25;
			}
		}
		if (saving) {
			normal[11] = 24;
			push[11] = 24;
		}
		if (loading) {
			normal[11] = 27;
			push[11] = 27;
		}

		if (soundEnabled == 0) {
			normal[8] = 34;
		}
		if (musicEnabled == 0) {
			normal[9] = 18;
		}
		if (speedLevel == 1) {
			normal[10] = 32;
		}
		if (speedLevel == 2) {
			normal[10] = 31;
		}
		if (speedLevel == 3) {
			normal[10] = 30;
		}
		if (speedLevel == 4) {
			normal[10] = 29;
		}

		if (level <=1) {
			normal[7] = 7;
		}
		// Each face is copied 1:1 from the top-left of its key image into the panel at the
		// button's unit position.
		for (int i = 1; i <= 11; i++) {
			if (buttonDown[i] == 0) {
				panelCanvas.drawBitmap(keyBitmaps[normal[i]],new Rect(0, 0, buttonWidth[i], buttonHeight[i]),
						new Rect(buttonX[i], buttonY[i], buttonX[i] + buttonWidth[i], buttonY[i] + buttonHeight[i]), null);
			} else {
				panelCanvas.drawBitmap(keyBitmaps[push[i]],new Rect(0, 0, buttonWidth[i], buttonHeight[i]),
						new Rect(buttonX[i], buttonY[i], buttonX[i] + buttonWidth[i], buttonY[i] + buttonHeight[i]), null);
			}
		}
	}

	// 画面を描画して表示する。
	public void presentFrame() {
		// Repaints the panel buttons, fills the area around the board dark grey, draws the board
		// at its zoom size and the panel below it, then posts and locks the next canvas for the
		// following frame.
		if (surfaceCanvas != null) {
			drawPanelButtons();
			paint.setColor(Color.rgb(48, 48, 48));
			surfaceCanvas.drawRect(new Rect(frameX, frameY,
					boardDrawSize + frameX, boardDrawSize
							+ frameY), paint);
			surfaceCanvas.drawBitmap(boardBitmap, new Rect(0, 0,
					boardSizes[level], boardSizes[level]),
					new Rect(boardOffsetX, boardOffsetY, boardOffsetX
							+ boardSize, boardOffsetY + boardSize),
					paint);
			surfaceCanvas.drawBitmap(panelBitmap, new Rect(0, 0,
					240, panelBitmapHeight),
					new Rect(panelX, panelY, panelX
							+ panelDrawWidth, panelY + panelDrawHeight),
					paint);
			holder.unlockCanvasAndPost(surfaceCanvas);
			surfaceCanvas = holder.lockCanvas();
		}
	}

	// 画面を暗くして縦長のイラストを重ねて表示する。
	public void presentPictureOverlay() {
		// Same as presentFrame, then a half-black cover over board and panel, with the picture on
		// top at 4:3 height and its frame image scaled to the level size.
		if (surfaceCanvas != null) {
			drawPanelButtons();
			paint.setColor(Color.rgb(48, 48, 48));
			surfaceCanvas.drawRect(new Rect(frameX, frameY, boardDrawSize + frameX, boardDrawSize + frameY), paint);
			surfaceCanvas.drawBitmap(boardBitmap, new Rect(0, 0, boardSizes[level], boardSizes[level]),
					new Rect(boardOffsetX, boardOffsetY, boardOffsetX + boardSize, boardOffsetY + boardSize), paint);
			surfaceCanvas.drawBitmap(panelBitmap, new Rect(0, 0, 240, panelBitmapHeight),
					new Rect(panelX, panelY, panelX + panelDrawWidth, panelY + panelDrawHeight), paint);
			paint.setColor(Color.argb(128, 0, 0, 0));
			surfaceCanvas.drawRect(new Rect(frameX, frameY, boardDrawSize + frameX, boardDrawSize + frameY + panelDrawHeight), paint);
			paint.setColor(Color.argb(255, 0, 0, 0));
			surfaceCanvas.drawBitmap(pictureBitmap, new Rect(0, 0, boardSizes[level], boardSizes[level] * 4 / 3),
					new Rect(boardOffsetX, boardOffsetY, boardOffsetX + boardSize, boardOffsetY + boardSize * 4 / 3), paint);
			surfaceCanvas.drawBitmap(wakuBitmaps[4], new Rect(0, 0, 240, 320),
					new Rect(boardOffsetX, boardOffsetY, boardOffsetX + boardSizes[level], boardOffsetY + boardSizes[level] * 4 / 3), paint);
			holder.unlockCanvasAndPost(surfaceCanvas);
			surfaceCanvas = holder.lockCanvas();
		}
	}

	// 決定ボタンがリリースされるまで待つ。
	public void waitForRelease() {
		// Same wait as waitForTap without drawing, presenting or sound; viewPicture uses it to
		// hold the overlay until release.
		command = -1;
		timer = 0;
		animating = true;
		waitActive = true;
		while (waitActive) {
			if (exiting) {
				bgm.stopAndRelease();
				break;
			}
			frameStart = System.currentTimeMillis();
			handleTapRelease();
			if (timer != 40 && timer >= 0) {
				if (timer > 0) {
					timer -= speedSteps[speedLevel];
				}
			} else {
				timer = 39;
				command = -1;
				waitActive = false;
			}
			if (!exiting) {
				frameStart = frameStart + 1000 / fps - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			} else {
				bgm.stopAndRelease();
				break;
			}
		}
		animating = false;
	}

	// ＢＧＭの再生・停止を切り替える。
	public void updateMusic() {
		// Music stops if either flag is 0 and otherwise starts for phase 1.
		if (musicEnabled == 0 || soundPhase == 0) {
			bgm.stopAndRelease();
		} else if (soundPhase == 1) {
			bgm.startMusic(soundPhase);
		}
	}

	// メモリの状況を画面に出力する。
	public void drawMemoryStats() {
		Runtime runtime = Runtime.getRuntime();
		// Total, used and free heap in KiB, drawn over the top bar.
		drawLabel(8, 8, 12, 1,
				"総:" + runtime.totalMemory() / 1024L + "=使:"
				+ (runtime.totalMemory() - runtime.freeMemory()) / 1024L + "+空:"
				+ runtime.freeMemory() / 1024L);
	}

	/**
	 * Left empty: all drawing happens on the game thread through the holder's canvas.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	}

	// 盤面をパネルで覆う。
	public void coverBoard() {
		// Input is cleared and touches are dropped while covering; uncoverBoard restores ready.
		ready = false;
		touchAction = 0;
		for (int i = 1; i <= 11; i++) {
			buttonDown[i] = 0;
		}
		command = -1;
		timer = 0;
		// Five steps about 15 ms apart (1000 / 66). Rows alternate direction, with rows 0, 2 and 4
		// filling from the left and rows 1 and 3 from the right.
		for (int c = 1; c <= 5; c++) {
			frameStart = System.currentTimeMillis();
			drawBitmapSimple(clearBitmap, (c - 1) * 48, 0, 1, 0);
			drawBitmapSimple(clearBitmap, (5 - c) * 48, 48, 1, 0);
			drawBitmapSimple(clearBitmap, (c - 1) * 48, 96, 1, 0);
			drawBitmapSimple(clearBitmap, (5 - c) * 48, 144, 1, 0);
			drawBitmapSimple(clearBitmap, (c - 1) * 48, 192, 1, 0);
			presentFrame();
			frameStart = frameStart + 1000 / 66 - System.currentTimeMillis();
			try {
				if (frameStart > 0)
					Thread.sleep(frameStart);
			} catch (Exception e) {
			}
		}
		// Tells uncoverBoard and runTitleScreen that the board is currently covered.
		slideActive = true;
	}

	// 盤面を覆ったパネルを取り除く。
	public void uncoverBoard() {
		// Pixels per unit of the drawn board, e.g. 2 for a 480 px board.
		int density = this.boardSize / 240;
		if (slideActive) {
			// Reverse of coverBoard: each step redraws the real frame, then covers the first c
			// cells of each row directly on the surface canvas, so the cover shrinks from 5 cells
			// to 1 before the final clear frame.
			for (int c =5; c >= 1; c--) {
				frameStart = System.currentTimeMillis();
				redrawFrame();
				for (int i = 1; i <= c; i++) {
					int left1 = boardOffsetX + (i - 1) * 48 * density;
					int top1 = boardOffsetY + density * 0;
					surfaceCanvas.drawBitmap(clearBitmap, new Rect(0, 0, 48, 48),
							new Rect(left1, top1, density * 48 + left1, density * 48 + top1), null);
					int left2 = boardOffsetX + (5 - i) * 48 * density;
					int top2 = boardOffsetY + density * 48;
					surfaceCanvas.drawBitmap(clearBitmap, new Rect(0, 0, 48, 48),
							new Rect(left2, top2, density * 48 + left2, density * 48 + top2), null);
					int left3 = boardOffsetX + (i - 1) * 48 * density;
					int top3 = boardOffsetY + density * 96;
					surfaceCanvas.drawBitmap(clearBitmap, new Rect(0, 0, 48, 48),
							new Rect(left3, top3, density * 48 + left3, density * 48 + top3), null);
					int left4 = boardOffsetX + (5 - i) * 48 * density;
					int top4 = boardOffsetY + density * 144;
					surfaceCanvas.drawBitmap(clearBitmap, new Rect(0, 0, 48, 48),
							new Rect(left4, top4, density * 48 + left4, density * 48 + top4), null);
					int left5 = boardOffsetX + (i - 1) * 48 * density;
					int top5 = boardOffsetY + density * 192;
					surfaceCanvas.drawBitmap(clearBitmap, new Rect(0, 0, 48, 48),
							new Rect(left5, top5, density * 48 + left5, density * 48 + top5), null);
				}
				swapCanvas();
				frameStart = frameStart + 1000 / 66 - System.currentTimeMillis();
				try {
					if (frameStart > 0)
						Thread.sleep(frameStart);
				} catch (Exception e) {
				}
			}
			redrawFrame();
			swapCanvas();
		}
		slideActive = false;
		ready = true;
	}

	// 画面を描画する（表示はしない）。
	public void redrawFrame() {
		// Fills the surface canvas like presentFrame but does not post it, so callers can draw
		// more on top before swapCanvas.
		drawPanelButtons();

		paint.setColor(Color.rgb(48, 48, 48));
		surfaceCanvas.drawRect(new Rect(frameX, frameY,
				boardDrawSize + frameX, boardDrawSize
						+ frameY), paint);
		surfaceCanvas.drawBitmap(boardBitmap, new Rect(0, 0,
				boardSizes[level], boardSizes[level]),
				new Rect(boardOffsetX, boardOffsetY, boardOffsetX
						+ boardSize, boardOffsetY + boardSize),
				paint);
		surfaceCanvas.drawBitmap(panelBitmap, new Rect(0, 0,
				240, panelBitmapHeight),
				new Rect(panelX, panelY, panelX
						+ panelDrawWidth, panelY + panelDrawHeight),
				paint);
	}

	// メインスレッドの実装。
	@Override
	public void run() {

		// The first canvas is locked before any drawing, since the drawing methods post and relock
		// it.
		surfaceCanvas = holder.lockCanvas();
				
		if (this.screenWidth < this.screenHeight) {
			this.orientation = 1;
		} else {
			this.orientation = 2;
		}

		// panelY and panelDrawHeight still hold their starting values here because computePanels
		// runs below, so with topOffset 0 this gives 480 + 248 = 728.
		this.screenHeight = this.panelY + this.panelDrawHeight - this.topOffset;
		this.computeLayout();
		this.computePanels();
		this.buildPanel();
		prepare();
		this.mode = 0;
		this.command = -1;
		this.timer = 0;

		// Each screen method blocks until it sets mode, so this loop just dispatches the next
		// screen.
		while (gameThread != null) {
            switch (mode) {
            case 1:
            	runPuzzle();
    			break;
            case 0:
            	runTitleScreen();
            	break;
            case 99:
    			shutdown();
    		}
		}
	}

	// 描画したキャンバスを表示し、次のキャンバスを取得する。
	public void swapCanvas() {
		// Posts what was drawn and locks the next canvas, keeping surfaceCanvas held between
		// frames.
		holder.unlockCanvasAndPost(surfaceCanvas);
		surfaceCanvas = holder.lockCanvas();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Every surface creation starts a new game thread running run().
		gameThread = new Thread(this);
		gameThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public boolean isLoopRunning() {
		return loopRunning;
	}

	public int getZoom() {
		return zoom;
	}

	// 終了表示を出して３秒後にアプリを終了する。
	public void finishAndExit() {
		// The badge is drawn into boardBitmap only, then the thread waits out the rest of 3 s
		// before audio is released.
		long start = System.currentTimeMillis();
		boardCanvas.drawBitmap(keyBitmaps[22], new Rect(0, 0, buttonWidth[12], buttonHeight[12]),
				new Rect(buttonX[12] * scale / 10, buttonY[12] * scale / 10, (buttonX[12] + buttonWidth[12]) * scale / 10, (buttonY[12] + buttonHeight[12]) * scale / 10),
				null);
		long wait = start + 3000L - System.currentTimeMillis();
		if (wait > 0L) {
			try {
				Thread.sleep(wait);
			} catch (Exception e) {
			}
		}
		bgm.stopAndRelease();
		soundChannel1.releaseSound();
		soundChannel2.releaseSound();
		soundChannel3.releaseSound();
		soundChannel4.releaseSound();
		mode = 0;
		SPuzzle.forceExit();
	}

	public void drawBadgeActive() {
		// Draws key image 22 into the board at button 12's unit rectangle scaled by scale / 10.
		boardCanvas.drawBitmap(keyBitmaps[22], new Rect(0, 0, buttonWidth[12], buttonHeight[12]),
				new Rect(buttonX[12] * scale / 10, buttonY[12] * scale / 10, (buttonX[12] + buttonWidth[12]) * scale / 10, (buttonY[12] + buttonHeight[12]) * scale / 10),
				null);
	}

	public void drawBadgeIdle() {
		// Same placement as drawBadgeActive with key image 21.
		boardCanvas.drawBitmap(keyBitmaps[21], new Rect(0, 0, buttonWidth[12], buttonHeight[12]),
				new Rect(buttonX[12] * scale / 10, buttonY[12] * scale / 10, (buttonX[12] + buttonWidth[12]) * scale / 10, (buttonY[12] + buttonHeight[12]) * scale / 10),
				null);
	}

	// メニュー項目を空にする。
	public void clearMenuState() {
		// The full-width space literal marks an item as blank, so runMenu's cursor steps skip it;
		// index 0 is left alone.
		for (int i = 1; i <= 10; i++) {
			menuLabels[i] = "　";
			menuEnabled[i] = 0;
			menuStates[i] = 0;
			menuHints[i] = "　";
		}
	}

	// 広告パネルのタッチ範囲を設定する。
	public void layoutAdPanel() {
		if (adPanelShown) {
			// Only ad area 1 is used, converted from units to pixels with scales[zoom]. When the
			// panel is hidden it is zeroed, and area 2 is always zeroed.
			adX[1] = scales[zoom] * 48 / 10 + boardOffsetX;
			adY[1] = scales[zoom] * 130 / 10 + boardOffsetY;
			adWidth[1] = scales[zoom] * 150 / 10;
			adHeight[1] = scales[zoom] * 40 / 10;
		} else {
			adX[1] = 0;
			adY[1] = 0;
			adWidth[1] = 0;
			adHeight[1] = 0;
		}
		adX[2] = 0;
		adY[2] = 0;
		adWidth[2] = 0;
		adHeight[2] = 0;
	}

}
