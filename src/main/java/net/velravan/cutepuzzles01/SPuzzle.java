/*
 * Full-screen activity that picks an integer zoom level from the screen size and sizes a
 * PuzzleView to it. The view sits in nested LinearLayouts, with border images added only at zoom
 * 4. onCreate sets the window features and fills the background scale matrices. onStart rebuilds
 * the whole layout and onStop shuts the game view down, so every start gets a fresh view.
 * onTouchEvent forwards touches in board coordinates and, while the view's loop runs, hit-tests a
 * scaled badge that opens a web page.
 */
package net.velravan.cutepuzzles01;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Random;

public class SPuzzle extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate so that the static forceExit can reach the current activity.
	 */
	private static SPuzzle instance;

	static Random rnd = new Random();

	LinearLayout mainLayout;
	LinearLayout rowLayout;
	LinearLayout boardLayout;
	LinearLayout leftLayout;
	LinearLayout rightLayout;
	ImageView topview;
	ImageView leftview;
	ImageView rightview;
	ImageView bottomview;

	Bitmap background;
	Bitmap topimage;
	Bitmap leftimage;
	Bitmap rightimage;
	Bitmap bottomimage;
	public PuzzleView gameView;

	public Display display;

	int screenWidth;
	int screenHeight;

	int zoom;
	int boardHeight;

	/**
	 * Board offsets on the screen. onTouchEvent subtracts them so the game view gets
	 * board-relative points. yadd always ends up 0.
	 */
	int yadd = 0;
	int sqSize = 0;
	int xsPos = 0;
	int ysPos = 0;
	int gameHeight = 160;

	/**
	 * gameSize[z] is 240*z and zoomSize[z] is 10*z, so multiplying by zoomSize[z] and then
	 * dividing by 10 scales a base length by z.
	 */
	int[] gameSize = { 0, 240, 480, 720, 960, 1200, 1440 };
	int[] zoomSize = { 0, 10, 20, 30, 40, 50, 60 };

	int x = 0, y = 0;

	int gameZoom, boardLeft, boardTop;

	boolean buttonPressed = false;

	// Scale matrices for the background image, one per zoom level
	Matrix halfScale = new Matrix();
	Matrix oneAndHalfScale = new Matrix();
	Matrix doubleScale = new Matrix();
	Matrix twoAndHalfScale = new Matrix();
	Matrix tripleScale = new Matrix();

	public static void forceExit() {
		System.gc();
		System.exit(-1);
		instance.finish();
	}

	public void buildLayout() {

		display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Example: a screen 1080 wide gives 4. Then gameSize[4] = 960 and 960/3*47/10 = 1504, so a
		// screen shorter than 1504 drops to zoom 3. The height test runs once, so zoom drops by at
		// most one level.
		zoom = screenWidth / 240;
		if (zoom > 6)
			zoom = 6;
		if (screenHeight < gameSize[zoom] / 3 * 47 / 10)
			zoom--;

		// With a width of 1080, xsPos = (1080 - 960)/2 = 60 and ysPos = 80. These match the
		// 60-wide side images and the 80-high top image added below.
		if (zoom == 4) {
			xsPos = (screenWidth - zoom * 240) / 2;
			ysPos = 80;
			screenWidth = zoom * 240;
		}

		boardHeight = zoomSize[zoom] * 240 / 10;

		// At zoom 4 this is 960 for the board plus 160*40/10 = 640 below it, so the game view is
		// 1600 high.
		screenHeight = boardHeight + gameHeight * zoomSize[zoom] / 10;

		yadd = zoomSize[zoom] * 0 / 10;

		sqSize = zoomSize[zoom] * 240 / 10;

		background = BitmapFactory.decodeResource(getResources(),
				R.drawable.image_bt_0);

		// The background is scaled by zoom/2, and zoom 2 keeps the decoded size. The matrices must
		// already have been filled by onCreate.
		if (zoom == 1)
			background = Bitmap.createBitmap(background, 0, 0,
					background.getWidth(), background.getHeight(), halfScale, true);
		if (zoom == 3)
			background = Bitmap.createBitmap(background, 0, 0,
					background.getWidth(), background.getHeight(), oneAndHalfScale, true);
		if (zoom == 4)
			background = Bitmap.createBitmap(background, 0, 0,
					background.getWidth(), background.getHeight(), doubleScale, true);
		if (zoom == 5)
			background = Bitmap.createBitmap(background, 0, 0,
					background.getWidth(), background.getHeight(), twoAndHalfScale, true);
		if (zoom == 6)
			background = Bitmap.createBitmap(background, 0, 0,
					background.getWidth(), background.getHeight(), tripleScale, true);

		// mainLayout stacks the top image, rowLayout and the bottom image. rowLayout puts the
		// left, board and right layouts side by side, and the side layouts are added only at zoom
		// 4.
		mainLayout = new LinearLayout(this);
		mainLayout.setBackgroundColor(Color.rgb(0, 0, 0));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setGravity(Gravity.TOP);
		mainLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		rowLayout = new LinearLayout(this);
		rowLayout.setBackgroundColor(Color.rgb(0, 0, 0));
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.TOP);
		rowLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		leftLayout = new LinearLayout(this);
		leftLayout.setBackgroundColor(Color.rgb(0, 0, 0));
		leftLayout.setOrientation(LinearLayout.HORIZONTAL);
		leftLayout.setGravity(Gravity.TOP);
		leftLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
		rightLayout = new LinearLayout(this);
		rightLayout.setBackgroundColor(Color.rgb(0, 0, 0));
		rightLayout.setOrientation(LinearLayout.HORIZONTAL);
		rightLayout.setGravity(Gravity.TOP);
		rightLayout.setGravity(Gravity.TOP | Gravity.LEFT);
		boardLayout = new LinearLayout(this);
		boardLayout.setBackgroundColor(Color.rgb(0, 0, 0));
		boardLayout.setOrientation(LinearLayout.VERTICAL);
		boardLayout.setGravity(Gravity.TOP);
		boardLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		// At zoom 4 the row is 60 + 960 + 60 = 1080 wide, with 80-high strips above and below it.
		if (zoom == 4) {
			topimage = BitmapFactory.decodeResource(getResources(),
					R.drawable.space1);
			topview = new ImageView(this);
			topview.setImageBitmap(topimage);
			topview.setLayoutParams(new LinearLayout.LayoutParams(1080,
					80));
			mainLayout.addView(topview);
		}

		if (zoom == 4) {
			leftimage = BitmapFactory.decodeResource(getResources(),
					R.drawable.space3);
			leftview = new ImageView(this);
			leftview.setImageBitmap(leftimage);
			leftview.setLayoutParams(new LinearLayout.LayoutParams(60,
					1448));
			leftLayout.addView(leftview);
		}

		gameView = new PuzzleView(this, screenWidth, screenHeight, zoom);
		gameView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				screenHeight));

		boardLayout.addView(gameView);

		if (zoom == 4) {
			rightimage = BitmapFactory.decodeResource(getResources(),
					R.drawable.space4);
			rightview = new ImageView(this);
			rightview.setImageBitmap(rightimage);
			rightview.setLayoutParams(new LinearLayout.LayoutParams(60,
					1448));
			rightLayout.addView(rightview);
		}

		if (zoom == 4)
			rowLayout.addView(leftLayout);
		rowLayout.addView(boardLayout);
		if (zoom == 4)
			rowLayout.addView(rightLayout);

		mainLayout.addView(rowLayout);

		if (zoom == 4) {
			bottomimage = BitmapFactory.decodeResource(getResources(),
					R.drawable.space2);
			bottomview = new ImageView(this);
			bottomview.setImageBitmap(bottomimage);
			bottomview.setLayoutParams(new LinearLayout.LayoutParams(1080,
					80));
			mainLayout.addView(bottomview);
		}

		setContentView(mainLayout);

	}

	public void openWebsite() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://apps.example/SP_APPS/"));
		startActivity(intent);
		gameView.finishAndExit();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is swallowed on press. Every other key and action goes to the default
		// handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This must run before setContentView, which happens only later in buildLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		instance = this;

		// These are filled once here. buildLayout reads them from onStart, which runs after
		// onCreate.
		halfScale.postScale(0.50f, 0.50f);
		oneAndHalfScale.postScale(1.50f, 1.50f);
		doubleScale.postScale(2.00f, 2.00f);
		twoAndHalfScale.postScale(2.50f, 2.50f);
		tripleScale.postScale(3.00f, 3.00f);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		System.gc();

		// The layout is rebuilt on every start because onStop shuts the previous game view down.
		buildLayout();

	}

	@Override
	protected void onStop() {
		super.onStop();
		gameView.shutdown();
	}

	/**
	 * Badge rectangle at scale 1. onTouchEvent rescales it on each touch while the loop runs.
	 */
	int badgeX = 35;
	int badgeY = 194;
	int badgeWidth = 170;
	int badgeHeight = 28;

	int touchAction = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		x = (int) event.getX();
		y = (int) event.getY();
		// Every touch is forwarded before the badge check. A tap at (100, 200) with offsets 60 and
		// 80 reaches the view as (40, 120).
		gameView.handleTouch(event, x - xsPos, y - ysPos - yadd);

		if (gameView.isLoopRunning()) {
			gameZoom = this.gameView.getZoom();

			// At gameZoom 4 the badge sits at (140, 728) relative to the board and is 680 by 112.
			badgeX = 35 * zoomSize[gameZoom] / 10;
			badgeY = 182 * zoomSize[gameZoom] / 10;
			badgeWidth = 170 * zoomSize[gameZoom] / 10;
			badgeHeight = 28 * zoomSize[gameZoom] / 10;

			// Centres the board at the game's own zoom. With screenWidth 960 and gameZoom 3, the
			// left edge is (960 - 720)/2 + 60 = 240.
			boardLeft = (screenWidth - gameZoom * 240) / 2 + xsPos;
			boardTop = yadd + ysPos;

			// Adds 120 for each level k from 1 to 5 with gameZoom <= k < zoom. For zoom 4 and
			// gameZoom 2, k = 2 and 3 match, so boardTop grows by 240.
			if (zoom >= 2 && gameZoom <= 1)
				boardTop += 120;
			if (zoom >= 3 && gameZoom <= 2)
				boardTop += 120;
			if (zoom >= 4 && gameZoom <= 3)
				boardTop += 120;
			if (zoom >= 5 && gameZoom <= 4)
				boardTop += 120;
			if (zoom >= 6 && gameZoom <= 5)
				boardTop += 120;

			// touchAction is 1 for down, 2 for up, 3 for move and 0 for anything else.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchAction = 1;
				break;
			case MotionEvent.ACTION_UP:
				touchAction = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				touchAction = 3;
				break;
			default:
				touchAction = 0;
				break;
			}

			// Touch inside the website button area
			if (x >= badgeX + boardLeft && x <= badgeX + badgeWidth + boardLeft
					&& y >= badgeY + boardTop && y <= badgeY + badgeHeight + boardTop) {
				if (touchAction == 1 || touchAction == 3) {
					gameView.drawBadgeActive();
					buttonPressed = true;
				}
				if (touchAction == 2) {
					openWebsite();
				}
			} else {
				if (touchAction == 3) {
					gameView.drawBadgeIdle();
					buttonPressed = false;
				}
			}
			// This runs after the hit test, so any release while pressed resets the badge to idle,
			// even right after openWebsite.
			if (buttonPressed) {
				if (touchAction == 2) {
					gameView.drawBadgeIdle();
					buttonPressed = false;
				}
			}

		}

		return true;
	}

	@Override
	public void onClick(View v) {
	}

}
