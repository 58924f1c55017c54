/*
 * Runs the game's render loop on its own thread: while running and neither paused nor ended, it
 * locks the SurfaceHolder canvas, draws a frame and sleeps 15 ms. Each frame draws the background,
 * moves the insects, turns smashed ones into timed explosions and paints score labels. Touch
 * events on the UI thread only store a point in mTouchPosX/Y. The next updateInsects pass tests
 * the insects against that point and then moves it far off screen, so each touch is applied once.
 * Footprints and explosions are painted into mCanvas, which wraps the shared background bitmap, so
 * they build up the covered area until setGameState paints the backup copy back. Coin totals reach
 * the UI through mHandler messages, and setSurfaceSize must run before START or END because it
 * creates mCanvas and the backup.
 */
package com.wd.smeshinsectnew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;
import java.util.Vector;

// Declare the SmeshInsectThread class and inherits Thread
class SmeshInsectThread extends Thread {

	static final String TAG = "Insect Invade";

	/**
	 * doDraw paints only in RUNNING and START; run() skips frames in END and PAUSE, and OnTouch
	 * ignores input in those two states.
	 */
	public static final int STATE_START = -1;
	public static final int STATE_END = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_RUNNING = 3;

	// Use the "mH..." notation to show that the instance variable is a member
	// of the class.
	private SurfaceHolder mSurfaceHolder;
	private Handler mHandler;

	// Graphic variables
	private Random mRandom = new Random();
	/**
	 * Half the width of each style's first frame, indexed by mStyle, so a sprite can be centred on
	 * the insect's position.
	 */
	private float[] insectBitmapSize = new float[12];
	/**
	 * Counts draws up to ANIMATION_FRAMES_PER_BEAT, then animOffset flips between 0 and 1 to pick
	 * the walking frame; with 4, the frame changes every fourth draw.
	 */
	private int frameCountAnimationInsects = 1;
	private int animOffset = 0;

	// Bitmaps.
	private static Bitmap[][] mInsects = new Bitmap[12][2];
	/**
	 * Index 0 is the idle bonus-screen ladybug, index 1 the touched one.
	 */
	private static Bitmap[] mBigLadyBugBitmap = new Bitmap[2];
	/**
	 * Index 0 marks a killed insect of style above 0, index 1 a squashed ladybug (style 0).
	 */
	private static Bitmap[] mExplosions = new Bitmap[2];
	private static Bitmap mBackgroundImage;
	/**
	 * Unmarked copy of the scaled background, taken only while not running or paused, and painted
	 * over mCanvas on START and END to erase trails.
	 */
	private static Bitmap mBackgroundImageBackup;
	private static Bitmap mInsects_hardbug_red;
	private static Bitmap mCoinBitmap;

	// Canvas size
	private static int mCanvasHeight = 1;
	/**
	 * Starts at 1, so the first setSurfaceSize with a wider surface rescales, and
	 * mRandom.nextInt(mCanvasWidth) returns 0 instead of throwing before the size is known.
	 */
	private static int mCanvasWidth = 1;

	// Canvas drawing onto the background image
	private static Canvas mCanvas = null;

	/**
	 * Built in setDpiSize because their stroke width depends on the scaled POINT_RADIUS.
	 */
	private Paint mPaint1;
	private Paint mPaint2;

	// Line path style
	private final int STRAIGHT_LINE = 0;
	private final int ZIG_LINE = 1;
	private final int SIN_CURVE = 2;
	/**
	 * Lower bound for mRangeSin, the sine amplitude of SIN_CURVE insects.
	 */
	private float SIN_MAX_VAL = 10f;

	// Entrance
	private final int COME_TOP = 0;
	/**
	 * Entry sides passed as position to doInsectCreation.
	 */
	private final int COME_BOTTOM = 1;
	private final int COME_LEFT = 2;
	private final int COME_RIGHT = 3;

	// Path variables
	private float STEP_MAX = 6;
	/**
	 * setDpiSize leaves STEP_MIN unscaled and scales STEP_MAX.
	 */
	private float STEP_MIN = 1;
	/**
	 * One counter shared by every ZIG_LINE insect; updateInsects adds 1 per pass, and any insect
	 * past 1.5 times its FRAME_DIRECT resets it to 0.
	 */
	private int frames = 0;
	/**
	 * Must equal the number of path constants above, since path styles are drawn with
	 * nextInt(PATH_STYLE_COUNT).
	 */
	private final int PATH_STYLE_COUNT = 3;

	// Total covered area
	private double coverArea = 0;

	// Count of the collected coins
	private int collectCoins = 0;

	// Canvas paint variables
	private float POINT_RADIUS = 5;
	/**
	 * Reused for every sprite: translate to the top-left corner, rotate about the centre, then
	 * reset before the next insect.
	 */
	Matrix mMatrix = new Matrix();
	Matrix mMatrixExp = new Matrix();

	// Insect style and animation constants
	private static final int INSECT_STYLE_AMOUNT = 12;
	/**
	 * Styles 0 to 4 die on one hit, 5 to 10 after three hit frames, and style 11 (the hardbug)
	 * after more than 100.
	 */
	private static final int INSECT_STYLE_BIGGEST_START = 5;
	private static final int ANIMATION_FRAMES_PER_BEAT = 4;

	// Sound controlling variables
	private SoundPool sp;
	/**
	 * Sample IDs from sp.load, passed to playSound.
	 */
	private int soundCoin;
	private int soundLadybugSmesh;
	private int soundTouch;
	private int soundHardbugDie;
	private int soundHardbugCoins;
	private float soundVolume = 0.8f;

	// Number of frames an explosion stays on screen
	private static final int ANIMATION_FRAMES_BEAT_TIMES = 12;

	// Level break count
	private static final int LEVEL_BREAK_NUM = 5;

	/**
	 * Tile the bug textures into the footprint strokes of mPaint1 and mPaint2.
	 */
	private final Shader mShader1;
	private final Shader mShader2;

	/**
	 * Both lists are walked from the end so that removeElementAt(i) does not skip the next
	 * element.
	 */
	private Vector<Insect> mInsectTeam;
	private Vector<Explosion> mExplosion;

	// Resources
	private Resources mRes;

	// The state of the game
	private volatile int mState;

	/**
	 * Half widths of the two explosion bitmaps, used to centre them.
	 */
	private float explosionBitmapSize0;
	private float explosionBitmapSize1;
	private final int RADAR_SMALL_RADIUS = 60;
	private final int RADAR_BIG_RADIUS = 350;
	/**
	 * setRadar and resetRadar switch this between the two radii, scaled by the DPI ratio.
	 */
	private float smashRadius = RADAR_SMALL_RADIUS;
	/**
	 * While the radar is on, ladybugs die only inside this much smaller box, so the enlarged
	 * smashRadius does not catch them.
	 */
	private float smashLadybugWithRadarRadius = 10;
	/**
	 * Reference area in square pixels that getCoverArea divides by to give a percentage.
	 */
	private float allScreenArea = 700000;
	private float paintPointNumOffset = 100;

	private Paint mPaintGreen;
	private Paint mPaintYellow;
	private Paint mBitmapPaint;
	private Paint mPaintText;

	// Whether the drawing loop keeps running
	private volatile boolean mRun = false;
	public boolean mInitialized = false;

	/**
	 * touch_start and touch_move reset frameCount to this; doDrawRunning counts it down to draw
	 * the touch rings.
	 */
	private final int RADAR_FRAME = 8;
	private int frameCount = RADAR_FRAME;
	/**
	 * Sentinel far off screen: when no touch is pending, no on-screen insect can fall within a hit
	 * radius of it.
	 */
	private final float MAX_TOUCH_FAKE = -5000;
	private float mTouchPosX = MAX_TOUCH_FAKE;
	private float mTouchPosY = MAX_TOUCH_FAKE;
	private float TOUCH_TOLERANCE = 4;
	private float PAINT_WIDTH = 5;

	// Coin-collect touch flag and painting switch
	private boolean mCollectCoinTouched = false;
	/**
	 * While true, run() keeps looping but draws nothing.
	 */
	public volatile boolean stopPainting = false;

	public SmeshInsectThread(SurfaceHolder holder, Context context,
			Handler handler, int state) {
		// Get handles to some important objects.
		mSurfaceHolder = holder;
		mHandler = handler;

		// Get the resources.
		mRes = context.getResources();

		// makeBitmap reads mRes, so the resources must be fetched first, and both shaders must
		// exist before setDpiSize attaches them to the paints.
		mShader1 = new BitmapShader(makeBitmap(R.drawable.bugshader1),
				Shader.TileMode.MIRROR, Shader.TileMode.REPEAT);
		mShader2 = new BitmapShader(makeBitmap(R.drawable.bugshader2),
				Shader.TileMode.MIRROR, Shader.TileMode.REPEAT);

		mState = state;
		mPaintGreen = new Paint();
		mPaintGreen.setAntiAlias(true);
		mPaintGreen.setColor(Color.GREEN);
		mPaintGreen.setStyle(Paint.Style.STROKE);
		mPaintGreen.setStrokeWidth(PAINT_WIDTH);
		mPaintYellow = new Paint();
		mPaintYellow.setAntiAlias(true);
		mPaintYellow.setColor(Color.YELLOW);
		mPaintYellow.setAlpha(100);
		mPaintYellow.setStyle(Paint.Style.STROKE);
		mPaintYellow.setStrokeWidth(PAINT_WIDTH);
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPaintText = new Paint();
		mPaintText.setColor(Color.WHITE);
		mPaintText.setStyle(Paint.Style.FILL);
		mPaintText.setColor(Color.RED);
		mPaintText.setTextSize(50);
		Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
				"fonts/blow.ttf");
		mPaintText.setTypeface(typeFace);

		// setDpiSize multiplies fields in place, so each further call compounds the scaling; here
		// it runs once per instance.
		setDpiSize();

		// The background is static, so a later instance reuses the already scaled bitmap together
		// with anything painted into it.
		if (mBackgroundImage == null) {
			mBackgroundImage = BitmapFactory.decodeResource(mRes,
					R.drawable.background_play);
		}

		// Sound set
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
		soundCoin = sp.load(context, R.raw.coin, 1);
		soundLadybugSmesh = sp.load(context, R.raw.fail, 1);
		soundTouch = sp.load(context, R.raw.touch, 1);
		soundHardbugDie = sp.load(context, R.raw.hardbug_die, 1);
		soundHardbugCoins = sp.load(context, R.raw.hardbug_coins, 1);

		mInsectTeam = new Vector<Insect>();
		mExplosion = new Vector<Explosion>();

		// Initialize all pictures
		mInsects[0][0] = BitmapFactory.decodeResource(mRes, R.drawable.ladybug);
		mInsects[0][1] = BitmapFactory
				.decodeResource(mRes, R.drawable.ladybug1);
		mInsects[1][0] = BitmapFactory.decodeResource(mRes, R.drawable.bee);
		mInsects[1][1] = BitmapFactory.decodeResource(mRes, R.drawable.bee1);
		mInsects[2][0] = BitmapFactory.decodeResource(mRes, R.drawable.mosquito);
		mInsects[2][1] = BitmapFactory
				.decodeResource(mRes, R.drawable.mosquito1);
		mInsects[3][0] = BitmapFactory.decodeResource(mRes,
				R.drawable.shieldbug);
		mInsects[3][1] = BitmapFactory.decodeResource(mRes,
				R.drawable.shieldbug1);
		mInsects[4][0] = BitmapFactory.decodeResource(mRes, R.drawable.fly);
		mInsects[4][1] = BitmapFactory.decodeResource(mRes, R.drawable.fly1);
		mInsects[5][0] = BitmapFactory.decodeResource(mRes, R.drawable.spider);
		mInsects[5][1] = BitmapFactory.decodeResource(mRes, R.drawable.spider1);
		mInsects[6][0] = BitmapFactory.decodeResource(mRes, R.drawable.ant);
		mInsects[6][1] = BitmapFactory.decodeResource(mRes, R.drawable.ant1);
		mInsects[7][0] = BitmapFactory.decodeResource(mRes, R.drawable.worm);
		mInsects[7][1] = BitmapFactory.decodeResource(mRes, R.drawable.worm1);
		mInsects[8][0] = BitmapFactory
				.decodeResource(mRes, R.drawable.greenpug);
		mInsects[8][1] = BitmapFactory.decodeResource(mRes,
				R.drawable.greenpug1);
		mInsects[9][0] = BitmapFactory.decodeResource(mRes, R.drawable.graybug);
		mInsects[9][1] = BitmapFactory
				.decodeResource(mRes, R.drawable.graybug1);
		mInsects[10][0] = BitmapFactory.decodeResource(mRes,
				R.drawable.grasshopper);
		mInsects[10][1] = BitmapFactory.decodeResource(mRes,
				R.drawable.grasshopper1);
		mInsects[11][0] = BitmapFactory.decodeResource(mRes,
				R.drawable.hardbug);
		mInsects[11][1] = BitmapFactory.decodeResource(mRes,
				R.drawable.hardbug1);
		mInsects_hardbug_red = BitmapFactory.decodeResource(mRes,
				R.drawable.hardbug2);
		mExplosions[0] = BitmapFactory.decodeResource(mRes,
				R.drawable.explosion);
		mExplosions[1] = BitmapFactory.decodeResource(mRes,
				R.drawable.ladybugdead);
		mCoinBitmap = BitmapFactory.decodeResource(mRes, R.drawable.coin);
		mBigLadyBugBitmap[0] = BitmapFactory.decodeResource(mRes,
				R.drawable.big_ladybug);
		mBigLadyBugBitmap[1] = BitmapFactory.decodeResource(mRes,
				R.drawable.big_ladybug1);

		// Integer halving of each style's first frame width; every mInsects[i][0] must be decoded
		// by this point.
		for (int i = 0; i < INSECT_STYLE_AMOUNT; i++) {
			insectBitmapSize[i] = mInsects[i][0].getWidth() / 2;
		}

		explosionBitmapSize0 = mExplosions[0].getWidth() / 2;
		explosionBitmapSize1 = mExplosions[1].getWidth() / 2;

		// Seeds one level-1 insect from the bottom edge; before the surface size is known, its x
		// is 0.
		doInsectCreation(1, COME_BOTTOM);
	}

	/**
	 * Scales the pixel constants by the DPI ratio. For example, a ratio of 2 turns POINT_RADIUS 5
	 * into 10, gives strokes of 40 px and turns allScreenArea into 2,800,000, because area grows
	 * with the square.
	 */
	public void setDpiSize() {

		// set DPI size by each type
		float dpiChange = MainActivity.dpiType / MainActivity.HDPI_VALUE;

		// set size as DPI change
		PAINT_WIDTH *= dpiChange;
		POINT_RADIUS *= dpiChange;
		smashRadius *= dpiChange;
		TOUCH_TOLERANCE *= dpiChange;
		STEP_MAX *= dpiChange;
		SIN_MAX_VAL *= dpiChange;
		smashLadybugWithRadarRadius *= dpiChange;
		// The full-screen area reference is an area, so it is scaled by the factor squared.
		allScreenArea = allScreenArea * dpiChange * dpiChange;
		paintPointNumOffset *= dpiChange;

		mPaint1 = new Paint();
		mPaint1.setStyle(Paint.Style.STROKE);
		mPaint1.setStrokeJoin(Paint.Join.ROUND);
		mPaint1.setStrokeCap(Paint.Cap.ROUND);
		// A stroke of four times POINT_RADIUS makes each footprint circle a thick textured ring;
		// the unscaled value is 20 px.
		mPaint1.setStrokeWidth(POINT_RADIUS * 4);
		mPaint1.setShader(mShader1);

		mPaint2 = new Paint();
		mPaint2.setStyle(Paint.Style.STROKE);
		mPaint2.setStrokeJoin(Paint.Join.ROUND);
		mPaint2.setStrokeCap(Paint.Cap.ROUND);
		mPaint2.setStrokeWidth(POINT_RADIUS * 4);
		mPaint2.setShader(mShader2);

	}

	private void doDraw(Canvas canvas) {
		if (mState == STATE_RUNNING) {
			// Every level divisible by LEVEL_BREAK_NUM (0, 5, 10, ...) shows the coin bonus screen
			// instead of insects.
			if (MainActivity.mSaveLevel % LEVEL_BREAK_NUM == 0) {
				doDrawCollectCoins(canvas);
			} else {
				doDrawRunning(canvas);
			}
		} else if (mState == STATE_START) {
			doDrawReady(canvas);
		}
	}

	/**
	 * Advances the simulation by one step, then draws insects to the screen canvas and explosions
	 * into the background.
	 */
	private void doInsectsAnimation(Canvas canvas) {
		// Nothing to animate when there are neither insects nor explosions
		if ((mInsectTeam == null | mInsectTeam.size() == 0)
				&& mExplosion != null && mExplosion.size() == 0) {
			return;
		}

		updateInsects();
		updateExplosions();
		int i;

		if (frameCountAnimationInsects % ANIMATION_FRAMES_PER_BEAT == 0) {
			frameCountAnimationInsects = 1;
			if (animOffset == 0) {
				animOffset = 1;
			} else {
				animOffset = 0;
			}
		} else {
			frameCountAnimationInsects++;
		}

		for (i = mInsectTeam.size() - 1; i >= 0; i--) {
			Insect insect = mInsectTeam.elementAt(i);
			int x = (int) (insect.mDrawX - insectBitmapSize[insect.mStyle]);
			int y = (int) (insect.mDrawY - insectBitmapSize[insect.mStyle]);
			mMatrix.postTranslate(x, y);
			mMatrix.postRotate(insect.mHeadingAngle, insect.mDrawX,
					insect.mDrawY);
			insect.mIndex = animOffset;

			// Once mClickedCount passes 50, the hardbug shows its red bitmap on every other beat,
			// so it flashes.
			if (insect.mStyle == INSECT_STYLE_AMOUNT - 1) {
				if (insect.mClickedCount > 50 && animOffset == 1) {
					canvas.drawBitmap(mInsects_hardbug_red, mMatrix,
							mBitmapPaint);
				} else {
					canvas.drawBitmap(mInsects[insect.mStyle][animOffset],
							mMatrix, mBitmapPaint);
				}
			} else {
				canvas.drawBitmap(mInsects[insect.mStyle][insect.mIndex],
						mMatrix, mBitmapPaint);
			}

			// Footprints go into mCanvas, the background bitmap, so the trail persists between
			// frames; ladybugs leave none.
			if (insect.mStyle > 0) {
				drawFootPrint(mCanvas, insect.mDrawX, insect.mDrawY,
						insect.mStyle);
			}

			mMatrix.reset();
		}

		for (i = mExplosion.size() - 1; i >= 0; i--) {
			Explosion ex = mExplosion.elementAt(i);

			// Style 0 uses the squashed-ladybug bitmap, so it is centred with that bitmap's half
			// width.
			float tempExplosionBitmapSize = explosionBitmapSize1;
			if (ex.mStyle > 0) {
				tempExplosionBitmapSize = explosionBitmapSize0;
			}

			int xp = (int) (ex.mDrawX - tempExplosionBitmapSize);
			int yp = (int) (ex.mDrawY - tempExplosionBitmapSize);
			mMatrixExp.postTranslate(xp, yp);
			mMatrixExp.postRotate(ex.mHeadingAngle, ex.mDrawX, ex.mDrawY);

			if (ex.mStyle > 0) {
				// Drawn into the background bitmap, so the mark stays after the Explosion entry
				// expires.
				mCanvas.drawBitmap(mExplosions[0], mMatrixExp, mBitmapPaint);
			} else {
				mCanvas.drawBitmap(mExplosions[1], mMatrixExp, mBitmapPaint);
			}

			// The label matches the award in updateInsects: style 1 gives +1, 2 to 4 give +2, 5 to
			// 10 give +5, 11 gives +200, and style 0 shows -10 plus T+5.
			int point = ex.mStyle;
			if (point >= INSECT_STYLE_BIGGEST_START) {
				if (point == INSECT_STYLE_AMOUNT - 1) {
					point = 200;
				} else {
					point = 5;
				}
			} else if (point > 2) {
				point = 2;
			}

			if (point == 0) {
				canvas.drawText("-10", ex.mDrawX - paintPointNumOffset, ex.mDrawY
						+ explosionBitmapSize1, mPaintText);

				canvas.drawText("T+5", ex.mDrawX - paintPointNumOffset, ex.mDrawY
						- paintPointNumOffset/2, mPaintText);
			} else {
				canvas.drawText("+" + String.valueOf(point), ex.mDrawX - paintPointNumOffset,
						ex.mDrawY - paintPointNumOffset/2, mPaintText);
			}

			// The coin slides from the kill point to the bottom-left corner in 12 steps. For
			// example, from (400, 200) on an 800-high canvas, step 6 is drawn at x = 400 -
			// 6*400/12 = 200 and y = 200 + 6*600/12 = 500.
			if (ex.mIndex < 12 && ex.mStyle > 0) {
				canvas.drawBitmap(mCoinBitmap, ex.mDrawX
						- (ex.mIndex * ex.mDrawX / 12),
						ex.mDrawY + (ex.mIndex * (mCanvasHeight - ex.mDrawY))
								/ 12, mBitmapPaint);
			}

			mMatrixExp.reset();
		}

	}

	/**
	 * Styles from INSECT_STYLE_BIGGEST_START up leave double-radius prints with the first shader;
	 * smaller styles use the second.
	 */
	private void drawFootPrint(Canvas c, float x, float y, int style) {

		if (style >= INSECT_STYLE_BIGGEST_START) {
			c.drawCircle(x, y, POINT_RADIUS * 2, mPaint1);
		} else {
			c.drawCircle(x, y, POINT_RADIUS, mPaint2);
		}

	}

	/**
	 * Runs the hit tests (cannon, radar, touch), turns smashed insects into explosions with coin
	 * changes, and moves the survivors along their paths.
	 */
	protected void updateInsects() {
		if (mInsectTeam == null | mInsectTeam.size() == 0) {
			return;
		}
		float diffX;
		float diffY;
		for (int i = mInsectTeam.size() - 1; i >= 0; i--) {
			Insect insect = mInsectTeam.elementAt(i);

			// The cannon smashes every non-ladybug each pass; a hardbug instead gains 50 clicks
			// per pass, which makes it flash red.
			if (MainActivity.canonOn && insect.mStyle != 0) {
				if (insect.mStyle == INSECT_STYLE_AMOUNT - 1) {
					insect.mClickedCount += 50;
				} else {
					insect.mSmashed = true;
				}
			} else {
				diffX = mTouchPosX - insect.mDrawX;
				diffY = mTouchPosY - insect.mDrawY;
				// Only ladybugs use the small radar box; with the radar on, other insects fall to
				// the else branch and use the enlarged smashRadius.
				if (MainActivity.radarOn && insect.mStyle == 0) {
					if (diffX * diffX < (smashLadybugWithRadarRadius * smashLadybugWithRadarRadius)
							&& diffY * diffY < (smashLadybugWithRadarRadius * smashLadybugWithRadarRadius)) {
						insect.mSmashed = true;
					}
				} else {
					// Compares each axis separately, so the hit area is a square. With smashRadius
					// 60, a touch at (100,100) hits an insect at (150,130), since 2500 and 900 are
					// both below 3600.
					if (diffX * diffX < (smashRadius * smashRadius)
							&& diffY * diffY < (smashRadius * smashRadius)) {
						insect.mClickedCount++;
						if (insect.mStyle < INSECT_STYLE_BIGGEST_START) {
							insect.mSmashed = true;
						} else if (insect.mStyle == INSECT_STYLE_AMOUNT - 1) {
							if (insect.mClickedCount > 100) {
								insect.mSmashed = true;
							}
						} else if (insect.mClickedCount > 2) {
							insect.mSmashed = true;
						}
					}
				}
			}

			// An insect is smashed into an explosion only while it is inside the canvas.
			if (insect.mDrawY <= mCanvasHeight && insect.mDrawX <= mCanvasWidth
					&& insect.mSmashed == true) {
				Explosion ex = new Explosion();
				ex.mIndex = 0;
				ex.mDrawX = insect.mDrawX;
				ex.mDrawY = insect.mDrawY;
				ex.mHeadingAngle = insect.mHeadingAngle;
				ex.mStyle = insect.mStyle;
				mExplosion.add(ex);
				mInsectTeam.removeElementAt(i);

				// For example, killing a style-3 insect adds 2 coins, and squashing a ladybug
				// costs 10 coins and adds 5 to scoreTime.
				if (ex.mStyle > 0) {
					if (ex.mStyle == 1) {
						collectCoins++;
					}

					if (ex.mStyle >= INSECT_STYLE_BIGGEST_START) {
						
						if (ex.mStyle == INSECT_STYLE_AMOUNT - 1) {
							collectCoins += 200;
							playSound(soundHardbugDie);
							playSound(soundHardbugCoins);
						}else{
						
							collectCoins += 5;
						}
					} else if (ex.mStyle >= 2) {
						collectCoins += 2;
					}

					playSound(soundTouch);
					playSound(soundCoin);
				} else {
					collectCoins -= 10;
					MainActivity.scoreTime += 5;
					playSound(soundLadybugSmesh);
				}

				// Posts the running total after each kill, so the UI can update mid-frame.
				CoinCollect(collectCoins);

			} else {

				// For ZIG_LINE one axis is flipped: the vertical axis for insects entering from
				// the sides, the horizontal axis for those entering from the top or bottom.
				int directFactorX = 1;
				int directFactorY = 1;
				switch (insect.pathStyle) {
				case STRAIGHT_LINE:
					insect.mDrawX = (int) (insect.mDrawX + insect.mStepX);
					insect.mDrawY = (int) (insect.mDrawY + insect.mStepY);
					break;
				case ZIG_LINE:
					if (insect.mHorizontalComing) {
						// With FRAME_DIRECT 40, frames 0 to 40 move forward, frames 41 to 61 move
						// reversed, and at 61 the shared counter goes back to 0.
						if (frames > insect.FRAME_DIRECT) {
							directFactorY = -1;
							if (frames > insect.FRAME_DIRECT * 1.5) {
								frames = 0;
							}
						}
					} else if (frames > insect.FRAME_DIRECT) {
						directFactorX = -1;
						if (frames > insect.FRAME_DIRECT * 1.5) {
							frames = 0;
						}
					}
					insect.mDrawX += directFactorX * insect.mStepX;
					insect.mDrawY += directFactorY * insect.mStepY;
					break;
				// Moves along the entry axis and takes the other coordinate from sinValue, then
				// stores the actual change as the step so that heading and coverage follow the
				// real motion.
				case SIN_CURVE:
					if (insect.mHorizontalComing) {
						insect.mDrawX = (int) (insect.mDrawX + insect.mStepX);
						double oldY = insect.mDrawY;
						double newY = sinValue(insect.mDrawX, insect.mRangeSin,
								insect.mStartPos);
						insect.mDrawY = (int) newY;
						insect.mStepY = newY - oldY;
					} else {
						insect.mDrawY = (int) (insect.mDrawY + insect.mStepY);
						double oldX = insect.mDrawX;
						double newX = sinValue(insect.mDrawY, insect.mRangeSin,
								insect.mStartPos);
						insect.mDrawX = (int) newX;
						insect.mStepX = newX - oldX;
					}
					break;
				}
				// Heading in degrees from the signed step, so a zig reversal also turns the
				// sprite.
				insect.mHeadingAngle = (float) (Math.atan2(directFactorY
						* insect.mStepY, directFactorX * insect.mStepX) * 180 / Math.PI);

				// Adds distance moved times trail width (3R for big styles, 2R for small). A step
				// of (3,4) with R = 5 on a small insect adds 5*5*2 = 50.
				if (insect.mStyle > 0) {
					if (insect.mStyle >= INSECT_STYLE_BIGGEST_START) {
						coverArea += (Math.sqrt(insect.mStepX * insect.mStepX
								+ insect.mStepY * insect.mStepY)
								* POINT_RADIUS * 3);
					} else {
						coverArea += (Math.sqrt(insect.mStepX * insect.mStepX
								+ insect.mStepY * insect.mStepY)
								* POINT_RADIUS * 2);
					}
				}

				insect.mIndex = 0;
				// Insects that leave the canvas are dropped with no reward.
				if (insect.mDrawX < 0 || insect.mDrawX > mCanvasWidth) {
					mInsectTeam.removeElementAt(i);
				} else if (insect.mDrawY < 0 || insect.mDrawY > mCanvasHeight) {
					mInsectTeam.removeElementAt(i);
				}
			}

		}
		// Clearing the point makes each touch count for a single pass only.
		mTouchPosX = mTouchPosY = MAX_TOUCH_FAKE;
		frames++;
	}

	/**
	 * Each explosion ages by one per pass and is removed after its 12th drawn frame.
	 */
	protected void updateExplosions() {
		if (mExplosion == null | mExplosion.size() == 0) {
			return;
		}
		for (int i = mExplosion.size() - 1; i >= 0; i--) {
			Explosion ex = mExplosion.elementAt(i);
			ex.mIndex += 1;
			if (ex.mIndex > ANIMATION_FRAMES_BEAT_TIMES) {
				mExplosion.removeElementAt(i);
			}
		}
	}

	private void doDrawReady(Canvas canvas) {
		canvas.drawBitmap(mBackgroundImage, 0, 0, null);
	}

	private void doDrawRunning(Canvas canvas) {
		// The circles mark the touch point that updateInsects moves off screen.
		float touchX = mTouchPosX;
		float touchY = mTouchPosY;
		canvas.drawBitmap(mBackgroundImage, 0, 0, null);
		doInsectsAnimation(canvas);
		if (MainActivity.radarOn) {
			// The loop drains frameCount within a single frame, drawing 8 rings whose radius grows
			// from 1/24 to 8/10 of smashRadius.
			while (frameCount > 0) {
				canvas.drawCircle(touchX, touchY, smashRadius
						* (RADAR_FRAME - frameCount + 1)
						/ (frameCount * 2 + RADAR_FRAME),
						mPaintGreen);
				frameCount--;
			}
		} else {
			// Starting from 8, the loop draws the same yellow ring four times (at counts 8, 6, 4
			// and 2).
			while (frameCount > 0) {
				canvas.drawCircle(touchX, touchY, smashRadius, mPaintYellow);
				frameCount -= 2;
			}
		}
	}

	/**
	 * Bonus screen: a touched frame shifts the ladybug 5 px and scatters 3 coins in the middle
	 * three fifths of the screen; the flag is cleared after each draw, so the effect lasts one
	 * frame.
	 */
	private void doDrawCollectCoins(Canvas canvas) {
		canvas.drawBitmap(mBackgroundImage, 0, 0, null);
		if (mCollectCoinTouched) {
			canvas.drawBitmap(mBigLadyBugBitmap[1],
					(mCanvasWidth - mBigLadyBugBitmap[0].getWidth()) / 2 + 5,
					(mCanvasHeight - mBigLadyBugBitmap[0].getHeight()) / 2 + 5,
					null);
			for (int i = 0; i < 3; i++) {
				canvas.drawBitmap(mCoinBitmap, mCanvasWidth / 5
						+ mRandom.nextInt((mCanvasWidth / 5) * 3),
						mCanvasHeight / 5
								+ mRandom.nextInt((mCanvasHeight / 5) * 3),
						null);
			}
		} else {
			canvas.drawBitmap(
					mBigLadyBugBitmap[0],
					(mCanvasWidth - mBigLadyBugBitmap[0].getWidth()) / 2,
					(mCanvasHeight - mBigLadyBugBitmap[0].getHeight()) / 2,
					null);
		}
		mCollectCoinTouched = false;
	}

	/**
	 * Computed from the constant rather than multiplied, so repeated radar toggles do not
	 * compound.
	 */
	public void setRadar() {
		smashRadius = RADAR_BIG_RADIUS * MainActivity.dpiType / MainActivity.HDPI_VALUE;
	}

	public void resetRadar() {
		smashRadius = RADAR_SMALL_RADIUS * MainActivity.dpiType / MainActivity.HDPI_VALUE;
	}

	/**
	 * Acts only when the surface is wider than the stored width; mCanvas is created on the first
	 * such call only.
	 */
	public void setSurfaceSize(int width, int height) {
		if (width > mCanvasWidth) {

			mCanvasWidth = width;
			mCanvasHeight = height;
			mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage,
					width, height, true);

			if (mState != STATE_RUNNING && mState != STATE_PAUSE) {
				mBackgroundImageBackup = mBackgroundImage.copy(
						Bitmap.Config.RGB_565, true);
			}

			if (mCanvas == null) {
				mCanvas = new Canvas(mBackgroundImage);
			}

		}
	}

	/**
	 * The level sets speed and style range. Level 1 halves stepMax, and styleMax = (1+2)/3 = 1
	 * with styleMin 1 gives style 1 every time. Past level 10, styleMin drops to 0 so ladybugs
	 * appear; styleMax is capped at 10, so hardbugs come only from doHardbugCreation.
	 */
	public void doInsectCreation(int gameLevel, int position) {
		Insect newInsect = new Insect();

		int drawIndex = 0;
		int styleMin = 0;
		float stepMax = STEP_MAX;
		float stepMin = STEP_MIN;
		if (gameLevel <= 3) {
			stepMax /= 2;
		} else if (gameLevel <= 6) {
			stepMax /= 1.5f;
		}

		int styleMax = (gameLevel + 2) / 3;
		if (gameLevel > 12) {
			styleMax = gameLevel / 5 + 2;
		}

		switch (position) {
		case COME_TOP:
			drawIndex = mRandom.nextInt(mCanvasWidth);
			newInsect.mDrawX = drawIndex;
			newInsect.mDrawY = 0;
			// The sideways step is a rounded value in [-stepMax, stepMax]; the step along the
			// entry direction is positive, at least stepMin, for top entries.
			newInsect.mStepX = (int) (Math.rint(Math.random()
					* (stepMax - (-stepMax)) + (-stepMax)));
			newInsect.mStepY = (int) (Math.rint(Math.random()
					* (stepMax - stepMin) + stepMin));
			// The sine amplitude runs from SIN_MAX_VAL to the canvas width.
			newInsect.mRangeSin = (int) (Math.rint(Math.random()
					* (mCanvasWidth - SIN_MAX_VAL) + SIN_MAX_VAL));
			newInsect.mHorizontalComing = false;
			break;

		case COME_BOTTOM:
			drawIndex = mRandom.nextInt(mCanvasWidth);
			newInsect.mDrawX = drawIndex;
			newInsect.mDrawY = mCanvasHeight;
			newInsect.mStepX = (int) (Math.rint(Math.random()
					* (stepMax - (-stepMax)) + (-stepMax)));
			newInsect.mStepY = (int) (Math.rint(Math.random()
					* (-stepMin - (-stepMax)) + (-stepMax)));
			newInsect.mRangeSin = (int) (Math.rint(Math.random()
					* (mCanvasWidth - SIN_MAX_VAL) + SIN_MAX_VAL));
			newInsect.mHorizontalComing = false;
			break;

		case COME_LEFT:
			drawIndex = mRandom.nextInt(mCanvasHeight);
			newInsect.mDrawX = 0;
			newInsect.mDrawY = drawIndex;
			newInsect.mStepX = (int) (Math.rint(Math.random()
					* (stepMax - stepMin) + stepMin));
			newInsect.mStepY = (int) (Math.rint(Math.random()
					* (stepMax - (-stepMax)) + (-stepMax)));
			newInsect.mRangeSin = (int) (Math.rint(Math.random()
					* (mCanvasHeight - SIN_MAX_VAL) + SIN_MAX_VAL));
			newInsect.mHorizontalComing = true;
			break;

		case COME_RIGHT:
			drawIndex = mRandom.nextInt(mCanvasHeight);
			newInsect.mDrawX = mCanvasWidth;
			newInsect.mDrawY = drawIndex;
			newInsect.mStepX = (int) (Math.rint(Math.random()
					* (-stepMin - (-stepMax)) + (-stepMax)));
			newInsect.mStepY = (int) (Math.rint(Math.random()
					* (stepMax - (-stepMax)) + (-stepMax)));
			newInsect.mRangeSin = (int) (Math.rint(Math.random()
					* (mCanvasHeight - SIN_MAX_VAL) + SIN_MAX_VAL));
			newInsect.mHorizontalComing = true;
			break;
		}

		newInsect.mStartPos = drawIndex;
		// The zig period before a reversal is kept in the range 10 to 99 frames.
		newInsect.FRAME_DIRECT = mRandom.nextInt(100);
		if (newInsect.FRAME_DIRECT < 10) {
			newInsect.FRAME_DIRECT = 10;
		}

		if (gameLevel <= 10) {
			styleMin = 1;
		}
		if (styleMax > 10) {
			styleMax = 10;
		}
		newInsect.pathStyle = mRandom.nextInt(PATH_STYLE_COUNT);
		// Rounding a uniform value gives the endpoints half weight. With min 1 and max 3, styles
		// 1, 2 and 3 come up about 25%, 50% and 25% of the time.
		newInsect.mStyle = (int) (Math.rint(Math.random() * (styleMax - styleMin) + styleMin));

		// Ladybugs replace the entry steps with the unhalved constants: with STEP_MAX 6, X runs
		// from -3 to -1 (leftward) and Y from -3 to 6.
		if (newInsect.mStyle == 0) {
			newInsect.mStepX = (int) (Math.rint(Math.random()
					* (-STEP_MIN - (-STEP_MAX / 2)) + (-STEP_MAX / 2)));
			newInsect.mStepY = (int) (Math.rint(Math.random()
					* (STEP_MAX - (-STEP_MAX / 2)) + (-STEP_MAX / 2)));
		}

		mInsectTeam.add(newInsect);
	}

	/**
	 * A hardbug enters at the left edge at a random height with a step of (1,0), so it crawls
	 * slowly toward the right.
	 */
	public void doHardbugCreation() {
		Insect newInsect = new Insect();

		int drawIndex = mRandom.nextInt(mCanvasHeight);
		newInsect.mDrawX = 0;
		newInsect.mDrawY = drawIndex;
		newInsect.mStepX = 1;
		newInsect.mStepY = 0;
		newInsect.mRangeSin = (int) (Math.rint(Math.random()
				* (mCanvasHeight - SIN_MAX_VAL) + SIN_MAX_VAL));
		newInsect.mHorizontalComing = true;

		newInsect.mStartPos = drawIndex;
		newInsect.FRAME_DIRECT = mRandom.nextInt(100);
		if (newInsect.FRAME_DIRECT < 10) {
			newInsect.FRAME_DIRECT = 10;
		}

		newInsect.pathStyle = mRandom.nextInt(PATH_STYLE_COUNT);
		newInsect.mStyle = INSECT_STYLE_AMOUNT - 1;

		mInsectTeam.add(newInsect);
	}

	/**
	 * The curve's period is 360π, about 1131 px, around a centre of startPos/2 (integer halving).
	 * At posx 283, sin is about 1, so the result is roughly range + startPos/2.
	 */
	private double sinValue(int posx, int range, int startPos) {
		return Math.sin((double) posx / 180) * range + startPos / 2;
	}

	public int coinsCount() {
		return collectCoins;
	}

	private Bitmap makeBitmap(int resId) {
		return BitmapFactory.decodeResource(mRes, resId);
	}

	/**
	 * Plays once (loop 0) at normal rate and priority 0, only when sound is enabled.
	 */
	public void playSound(int soundIdent) {
		if (MainActivity.soundOn == true) {
			sp.play(soundIdent, soundVolume, soundVolume, 0, 0, 1);
		}
	}

	/**
	 * Canvas unlock is in finally, so a frame is posted even if doDraw throws.
	 */
	@Override
	public void run() {

		Canvas c;
		while (mRun) {
			if (!stopPainting && mState != STATE_END && mState != STATE_PAUSE) {
				c = null;
				try {
					c = mSurfaceHolder.lockCanvas(null);

					if (c != null) {
						doDraw(c);
					}
				} finally {
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
				try {
					Thread.sleep(15);
				} catch (Exception e) {
				}
			}
		}
		sp.release();

	}

	/**
	 * On bonus levels each ACTION_DOWN earns one coin and every other touch is ignored. Otherwise
	 * each pointer's position is stored in turn, so only the last pointer's point is still held
	 * for the next update.
	 */
	public void OnTouch(MotionEvent event) {
		if (mState == STATE_END || mState == STATE_PAUSE) {
			return;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (MainActivity.mSaveLevel % LEVEL_BREAK_NUM == 0) {
				collectCoins++;
				CoinCollect(collectCoins);
				mCollectCoinTouched = true;
				playSound(soundCoin);

				break;
			}

			for (int i = 0; i < event.getPointerCount(); i++) {
				touch_start(event.getX(i), event.getY(i));
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (MainActivity.mSaveLevel % LEVEL_BREAK_NUM == 0) {
				break;
			}

			for (int i = 0; i < event.getPointerCount(); i++) {
				touch_start(event.getX(i), event.getY(i));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (MainActivity.mSaveLevel % LEVEL_BREAK_NUM == 0) {
				break;
			}

			for (int i = 0; i < event.getPointerCount(); i++) {
				touch_move(event.getX(i), event.getY(i));
			}
			break;
		}
	}

	private void touch_start(float x, float y) {
		mTouchPosX = x;
		mTouchPosY = y;
		frameCount = RADAR_FRAME;
	}

	/**
	 * After updateInsects has reset the point to the sentinel, any move exceeds the tolerance, so
	 * the new position is stored and the rings restart.
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mTouchPosX);
		float dy = Math.abs(y - mTouchPosY);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mTouchPosX = x;
			mTouchPosY = y;
			frameCount = RADAR_FRAME;
		}
	}

	/**
	 * Used to signal the thread whether it should be running or not. Passing
	 * true allows the thread to run; passing false will shut it down if it's
	 * already running. Calling start() after this was most recently called with
	 * false will result in an immediate shutdown.
	 * 
	 * @param b
	 *            true to run, false to shut down
	 */
	public void setRunning(boolean b) {
		synchronized (mSurfaceHolder) {
			mRun = b;
		}
	}

	public int getGameState() {
		synchronized (mSurfaceHolder) {
			return mState;
		}
	}

	/**
	 * Java monitors are reentrant, so entering the lock again in the two-argument overload does
	 * not block.
	 */
	public void setGameState(int mode) {
		synchronized (mSurfaceHolder) {
			setGameState(mode, null);
		}
	}

	/**
	 * END and START paint the backup over the background to erase trails, and START then switches
	 * to RUNNING and seeds the first insect; both need setSurfaceSize to have created mCanvas and
	 * the backup.
	 */
	public void setGameState(int state, CharSequence message) {
		// We need to make sure this happen only in synch with actual changes
		// to the surface.
		synchronized (mSurfaceHolder) {

			// mState may be set from different threads, hence the
			// synchronize.
			if (state == STATE_END) {
				mCanvas.drawBitmap(mBackgroundImageBackup, 0, 0, mBitmapPaint);
			}
			if (state == STATE_PAUSE) {
				mState = state;
			} else {
				if (mState != state) {
					mState = state;
				}

				if (state == STATE_START) {
					mCanvas.drawBitmap(mBackgroundImageBackup, 0, 0,
							mBitmapPaint);
					mState = STATE_RUNNING;
					doInsectCreation(1, COME_BOTTOM);
				}
			}
		}
	}

	/**
	 * Percentage to one decimal: 123456 / 700000 * 1000 = 176.37, which rounds to 176 and gives
	 * 17.6.
	 */
	public double getCoverArea() {
		return Math.round(coverArea / allScreenArea * 1000) / 10.0;
	}

	/**
	 * Inverse of getCoverArea: 17.6 gives 700000 * 0.176 = 123200.
	 */
	public void resetCoverArea(double area) {
		coverArea = allScreenArea * area / 100.0;
	}

	public void resetCoins(int coins) {
		collectCoins = coins;
	}

	/**
	 * Clears both lists and the score state, but leaves the trail painted in the background.
	 */
	public void reset(int coins) {
		mInsectTeam.removeAllElements();
		mExplosion.removeAllElements();
		coverArea = 0;
		collectCoins = coins;
	}

	/**
	 * The receiver reads the total under the key "collectCoinCount".
	 */
	private void CoinCollect(int coins) {
		Message msg = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("collectCoinCount", coins);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * The size is static, so it carries over between thread instances; resetting it to 1 lets the
	 * next setSurfaceSize rescale even at the same width.
	 */
	public void resetCanvasSize() {
		mCanvasHeight = 1;
		mCanvasWidth = 1;
	}

	public boolean getThreadRunningState() {
		return mRun;
	}

}
