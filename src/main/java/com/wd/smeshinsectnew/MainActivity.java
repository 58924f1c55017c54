/*
 * Runs the whole game screen: it sizes the display, loads saved progress, wires every button, and
 * drives play through a repeating 20 ms countdown timer. The timer's ticks make two pulses: a
 * spawn pulse that asks the SmeshInsectThread to create insects, and a roughly one-second pulse
 * that counts down level time, expires the radar and canon tools, and decides win or loss from the
 * thread's cover area. Level progress, coins and tool counts live in public static fields and a
 * 60-byte GameContinue file that saveGame, saveRadarCanonCountToFile and loadGameData share
 * through the SetSave buffer and its InitPointer cursor. Purchases follow the in-app billing
 * chain: setup, then inventory query, then purchase flow, payload check and consume, which finally
 * grants tools. A banner ad with location updates is built once in onCreate.
 */
package com.wd.smeshinsectnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.location.LocationValet;
import com.wd.smeshinsectnew.util.IabHelper;
import com.wd.smeshinsectnew.util.IabResult;
import com.wd.smeshinsectnew.util.Inventory;
import com.wd.smeshinsectnew.util.Purchase;
import com.wd.smeshinsectnew.util.SkuDetails;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;

/**
 * Play state is carried by three flags: startUpPage (start page shown), gamePause (paused or
 * halted) and gameEnd (level over). All false means a level is running, and most handlers and
 * onTick check these flags before acting.
 */
public class MainActivity extends Activity
{

	// Smesh Insect Initialize
	// ////////////////////////////////////////////////////////////////
	private SmeshInsectThread mSmeshInsectThread;
	private SmeshInsectSurfaceView mSmeshInsectView;
	private FrameLayout gameStartUpLayout, gameOverLayout, resumeLayout;
	// Game Button
	// ////////////////////////////////////////////////////////////////
	private Button btnRetryGame, btnNextLevel;
	private ImageButton btnInfo;
	private ImageView imageViewPause, imageViewToolRadar, imageViewToolCanon,
			imageViewCup, imageViewArea;
	private TextView textViewLevel;
	private TextView textViewTime;
	// shared variable
	// ////////////////////////////////////////////////////////////////
	public static final float HDPI_VALUE = 12.0f;
	/**
	 * Seconds left in the current level; setInitStart sets 30, or 15 on coin levels, and each
	 * game-second pulse in onTick takes one off.
	 */
	public static int scoreTime = 30; // game score control
	public static boolean radarOn = false;
	public static boolean canonOn = false;
	/**
	 * Scale picked in onCreate from the screen density: 6, 8, 12, 16 or 24.
	 */
	public static float dpiType = HDPI_VALUE;
	public static boolean soundOn = true;
	/**
	 * These four values mirror the GameContinue file; loadGameData overwrites them, so these
	 * defaults only last when no file exists yet.
	 */
	public static int mSaveLevel = 1;
	public static int mSaveCoins = 0;
	public static int mSaveRadarCount = 3;
	public static int mSaveCanonCount = 5;
	private TextView textViewBagCoins;
	private TextView textViewRadarCount;
	private TextView textViewCanonCount;
	/**
	 * Coin prices in the exchange handlers: 500 coins buy one radar, 350 buy one canon.
	 */
	private static final int COINS_COUNT_FOR_RADAR = 500;
	private static final int COINS_COUNT_FOR_CANON = 350;

	// Add ads
	// ////////////////////////////////////////////////////////////////
	private static final int RESULT_NEXT_LEVEL = 1;
	private static final int RESULT_RETRY = 2;
	private static final int START_UP = 3;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;

	// Timer For Cover Area & game control& Background Music
	// ////////////////////////////////////////////////////////////////
	private static final int wholeTime = 600000000;
	/**
	 * Tick interval in milliseconds; onTick counts ticks to make its spawn pulse and its
	 * game-second pulse.
	 */
	private static final int updateTime = 20;
	private genCDTimer timerUpdate;
	/**
	 * Tick counter and flag for the spawn pulse; the limit depends on the level.
	 */
	private int timerCountNumber = 0;
	private boolean timerPulse = false;
	/**
	 * Tick counter and flag for the game-second pulse, with a fixed limit of 50.
	 */
	private int timerCountNumber1000 = 0;
	private boolean timerPulse1000 = false;

	private Random mRandom = new Random();
	private boolean gameEnd = true;
	/**
	 * Latest cover area read from the thread; the level is lost once it exceeds MAX_COVER_AREA.
	 */
	private double mCoverArea = 0;
	/**
	 * Coins held when the current level began; retry and loss put mSaveCoins back to this value.
	 */
	private int lastLevelCoins = 0;
	private static final int SCORE_TIME_LEVEL_NORM = 30;
	private static final int SCORE_TIME_LEVEL_10MUL = 15;
	/**
	 * Coins earned in the level just finished, shown on the result screen.
	 */
	private int LevelCollectCoins = 0;
	private static final int MAX_COVER_AREA = 20;
	// Display TextView
	// ////////////////////////////////////////////////////////////////
	private TextView twCoins, twDisplayInfo;
	// Canon & Radar icon
	// ////////////////////////////////////////////////////////////////
	private static final int CANON_ON_TIME = 5;
	private static final int RADAR_ON_TIME = 15;
	private static final int LEVEL_BREAK_NUM = 5;
	/**
	 * Alphabet for the random purchase payload; all ASCII, so each character is one byte when
	 * saved.
	 */
	private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
	// Progress Bar
	// ////////////////////////////////////////////////////////////////
	private ProgressBar progressTime;
	private ProgressBar progressArea;
	// Animation
	Animation animLayout;
	// Typeface
	// ////////////////////////////////////////////////////////////////
	private Typeface typeFace;
	// SoundPool
	// ////////////////////////////////////////////////////////////////
	private SoundPool sp, spBackMusic;
	private int soundResultWin, soundResultFail, soundAllButton;
	private int soundBackMusicID, soundBackMusicStreamID, soundRadar,
			soundCanon, soundSellCoins;
	/**
	 * Effect and music volumes passed to SoundPool.play for both channels.
	 */
	private float soundVolume = 0.8f, soundBackVolume = 0.2f;
	private boolean mWinLevel = false;
	/**
	 * Counts the spawn pulses that an info hint has stayed on screen; onTick hides the hint after
	 * three.
	 */
	private int showDisplayInfoTime = 0;
	private boolean showDisplayInfo = false;
	private boolean gamePause = false;
	/**
	 * These two together make sure the result screen opens only once per level end, on the first
	 * game-second pulse after gameEnd is set.
	 */
	private int showGameEndDelay = 1;
	private boolean bShowGameEnd = false;
	private int radarOnTime = 0;
	private int canonOnTime = 0;
	/**
	 * Set by the Clear button so that the next saveGame ignores a higher level already saved.
	 */
	private boolean clearLevel = false;
	/**
	 * Limits the hard bug to one per level.
	 */
	private boolean hardbugCreated = false;

	// Level Initialize
	// ////////////////////////////////////////////////////////////////
	private int gameLevel = 1;
	// Start Up Page control
	// ////////////////////////////////////////////////////////////////
	private boolean startUpPage = true;
	// Google IAP
	// ////////////////////////////////////////////////////////////////
	private ArrayList<String> sku_list;
	private ArrayList<String> price_list;
	static final String SKU_RADAR = "radar_count";
	static final String SKU_CANON = "canon_count";
	static final int RC_REQUEST = 10001;
	IInAppBillingService mService;
	IabHelper mHelper;
	/**
	 * Becomes true only when the inventory query succeeds; purchase messages do nothing while it
	 * is false.
	 */
	private boolean iap_is_ok;
	final private int PAY_LOAD_LENGTH = 10;
	/**
	 * Prices shown in the shop until getPrice delivers the queried ones.
	 */
	private String radarPrice = "0.99$", canonPrice = "0.99$";
	TextView TextViewRadarPrice, TextViewCanonPrice;

	static final String TAG = "Insect Invade";

	/**
	 * Holds the billing binder that getPrice uses for its price lookup. It is cleared on
	 * disconnect, so getPrice returns early instead of calling a dead service.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	// Listener for after query price Google IAP
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after the inventory query that onCreate's setup callback starts. Success turns
		// purchases on. A radar purchase still owned, with a payload matching the saved one, is
		// consumed, so the consume listener grants its radars.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// mHelper is null after onDestroy, so a callback that arrives late does nothing.
			if (mHelper == null)
				return;
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			} else {
				iap_is_ok = true;
			}
			Purchase radarPurchase = inventory.getPurchase(SKU_RADAR);
			if (radarPurchase != null
					&& verifyDeveloperPayload(radarPurchase)) {
				mHelper.consumeAsync(inventory.getPurchase(SKU_RADAR),
						mConsumeFinishedListener);
				return;
			}
		}
	};

	// Listener for after buy items Google IAP
	/**
	 * Interface definition for a callback to be invoked when an in-app
	 * purchase finishes.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Purchase steps in order: the result must succeed, then the payload must match the saved
		// one, then the item is consumed. Tools are granted only in the consume listener.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null)
				return;
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}
			// The counts shown here are still the old ones; they rise only after consumption
			// succeeds.
			if (purchase.getSku().equals(SKU_RADAR)) {
				updateUi();
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			if (purchase.getSku().equals(SKU_CANON)) {
				updateUi();
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	/**
	 * Interface definition for a callback to be invoked when a consumption
	 * finishes.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Grants the purchased tools when consumption succeeds, saves them at once, and tells the
		// player the new total.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (mHelper == null)
				return;
			if (result.isSuccess()) {
				if (purchase.getSku().equals(SKU_RADAR)) {
					// One radar purchase adds 20 radars; one canon purchase adds 30 canons.
					mSaveRadarCount += 20;
					saveRadarCanonCountToFile();
					alert("You get 20 radars. Your radar count is now "+String.valueOf(mSaveRadarCount));
				}
				if (purchase.getSku().equals(SKU_CANON)) {
					mSaveCanonCount += 30;
					saveRadarCanonCountToFile();
					alert("You get 30 canons. Your canon count is now "+String.valueOf(mSaveCanonCount));
				}
			} else {
				complain("Error while consuming: " + result);
			}
			// Refreshes the counters whether consumption succeeded or failed.
			updateUi();
		}
	};
	/**
	 * Shared byte buffer for the GameContinue file, with InitPointer as its read/write cursor. A
	 * record is nine ints of 4 bytes each (36 bytes), and the whole 60 bytes are written. Every
	 * method that uses the cursor sets it back to 0 when done.
	 */
	byte[] SetSave = new byte[60];
	int InitPointer = 0;

	private LocationValet locationValet;
	/**
	 * Fixed values written into the slots between the saved fields; the readers skip these slots.
	 */
	final int tempEncodeValue1 = 654;
	final int tempEncodeValue2 = 482;
	final int tempEncodeValue3 = 3281;
	final int tempEncodeValue4 = 39;
	final int tempEncodeValue5 = 763;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/*
		 * ldpi | 120dpi | 6 | QVGA,WQVGA,FWVGA
		 * 
		 * mdpi | 160dpi | 8 | HVGA,WVGA,FWVGA
		 * 
		 * hdpi | 240dpi | 12 | WVGA800
		 * 
		 * xhdpi | 320dpi | 16 | WXGA720,1080p
		 * 
		 * xxhdpi | 480dpi | 24 | 1080p
		 */
		DisplayMetrics dm = new DisplayMetrics();
		// Reads the density used to choose dpiType below.
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int constDPI = dm.densityDpi;

		// Maps the density to a scale, following the table above. For example, DENSITY_XHIGH (320)
		// gives 16, and DENSITY_400 shares 24 with the two higher densities. Any other value, such
		// as DENSITY_280, falls to the default of 12.
		switch(constDPI)
		{
			case DisplayMetrics.DENSITY_LOW:
				dpiType = 6.0f;
				break;

			case DisplayMetrics.DENSITY_MEDIUM:
				dpiType = 8.0f;
				break;

			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_TV:
				dpiType = HDPI_VALUE;
				break;

			case DisplayMetrics.DENSITY_XHIGH:
				dpiType = 16.0f;
				break;

			case DisplayMetrics.DENSITY_400:
			case DisplayMetrics.DENSITY_XXHIGH:
			case DisplayMetrics.DENSITY_XXXHIGH:
				dpiType = 24.0f;
				break;

			default:
				dpiType = HDPI_VALUE;
		}

		Window window = getWindow();
		// The platform requires requestWindowFeature to be called before setContentView, so this
		// must stay above the setContentView call.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove Title
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // remove
																// Notification
																// Bar
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		setContentView(R.layout.activity_main);
		// get data save
		loadGameData();
		gameLevel = mSaveLevel;
		// The saved level may be a coin level, which lasts 15 seconds instead of 30.
		if (gameLevel % LEVEL_BREAK_NUM == 0)
		{
			scoreTime = SCORE_TIME_LEVEL_10MUL;
		}

		// Initialize Smesh Insect SurfaceView
		mSmeshInsectView = (SmeshInsectSurfaceView) findViewById(R.id.SmeshInsectView);
		// All handlers drive the game through this thread taken from the surface view.
		mSmeshInsectThread = mSmeshInsectView.getThread();
		gameStartUpLayout = (FrameLayout) findViewById(R.id.FrameLayoutStartUp);
		gameStartUpLayout.setVisibility(View.VISIBLE);
		gameOverLayout = (FrameLayout) findViewById(R.id.FrameLayoutGameOver);
		gameOverLayout.setVisibility(View.GONE);
		resumeLayout = (FrameLayout) findViewById(R.id.FrameLayoutResume);
		resumeLayout.setVisibility(View.GONE);

		textViewBagCoins = (TextView) findViewById(R.id.textViewBagCoins);
		textViewLevel = (TextView) findViewById(R.id.textViewLevel);
		textViewTime = (TextView) findViewById(R.id.textViewTime);
		textViewRadarCount = (TextView) findViewById(R.id.textViewRadarCount);
		textViewCanonCount = (TextView) findViewById(R.id.textViewCanonCount);
		imageViewCup = (ImageView) findViewById(R.id.imageViewCup);
		imageViewToolRadar = (ImageView) findViewById(R.id.imageViewToolRadar);
		imageViewToolCanon = (ImageView) findViewById(R.id.imageViewToolCanon);
		imageViewPause = (ImageView) findViewById(R.id.imageViewPause);
		ImageView imageViewExchangeRadar = (ImageView) findViewById(R.id.imageViewExchangeRadar);
		ImageView imageViewExchangeCanon = (ImageView) findViewById(R.id.imageViewExchangeCanon);
		imageViewArea = (ImageView) findViewById(R.id.imageViewArea);
		// Set Typeface from asset
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/blow.ttf"); // set
																			// font
		textViewBagCoins.setTypeface(typeFace);
		textViewLevel.setTypeface(typeFace);
		textViewTime.setTypeface(typeFace);
		mSmeshInsectView.SetTextView(textViewBagCoins);
		textViewLevel.setText("Level " + String.valueOf(gameLevel));
		textViewTime.setText(String.valueOf(scoreTime));
		textViewBagCoins.setText(String.valueOf(mSaveCoins));
		// Set Progressbar
		progressTime = (ProgressBar) findViewById(R.id.progressBarTime);
		// The time bar counts down from scoreTime. The area bar stores the area times 100 to keep
		// two decimals in an int: its maximum is 20 × 100 = 2000, and an area of 12.345 shows as
		// 1234.
		progressTime.setMax(scoreTime);
		progressTime.setProgress(scoreTime);
		progressArea = (ProgressBar) findViewById(R.id.progressBarArea);
		progressArea.setMax(MAX_COVER_AREA * 100);
		progressArea.setProgress((int) (mCoverArea * 100));

		// Sound SoundPool
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
		spBackMusic = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		soundResultWin = sp.load(MainActivity.this, R.raw.result, 1);
		soundResultFail = sp.load(MainActivity.this, R.raw.fail, 1);
		soundRadar = sp.load(MainActivity.this, R.raw.radar, 1);
		soundCanon = sp.load(MainActivity.this, R.raw.canon, 1);
		soundAllButton = sp.load(MainActivity.this, R.raw.water_button, 1);
		soundSellCoins = sp.load(MainActivity.this, R.raw.sellcoins, 1);
		// Only loaded here; onTick starts the music on the first spawn pulse of play.
		soundBackMusicID = spBackMusic.load(
				MainActivity.this, R.raw.insectbackmono, 1);

		// Button
		btnRetryGame = (Button) this.findViewById(R.id.buttonReplay);
		Button btnHome = (Button) this.findViewById(R.id.buttonHome);
		btnNextLevel = (Button) this.findViewById(R.id.buttonNextLevel);
		Button btnResume = (Button) this.findViewById(R.id.buttonResume);
		Button btnHomeSecond = (Button) this
				.findViewById(R.id.buttonHomeSecond);
		// GameResult TextView
		twCoins = (TextView) this.findViewById(R.id.textViewCoins);
		twDisplayInfo = (TextView) this.findViewById(R.id.textViewDisplayInfo);

		// Set Tools Show Number
		textViewRadarCount.setTypeface(typeFace);
		textViewRadarCount.setText(String.valueOf(mSaveRadarCount));
		textViewCanonCount.setTypeface(typeFace);
		textViewCanonCount.setText(String.valueOf(mSaveCanonCount));
		// set typeface
		twDisplayInfo.setTypeface(typeFace);

		// bindService needs an explicit target on Android 5.0 and later, hence the package is set
		// on this intent.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		ImageButton soundButton = (ImageButton) findViewById(R.id.imageButtonSound);
		Button newGameButton = (Button) findViewById(R.id.buttonNewGame);
		Button continueButton = (Button) findViewById(R.id.buttonContinue);
		Button exitButton = (Button) findViewById(R.id.buttonExit);
		Button buyButton = (Button) findViewById(R.id.buttonShop);
		newGameButton.setTypeface(typeFace);
		continueButton.setTypeface(typeFace);
		exitButton.setTypeface(typeFace);
		buyButton.setTypeface(typeFace);

		// Brings back the sound setting saved in onSaveInstanceState when the activity is
		// recreated.
		if (savedInstanceState != null)
		{
			soundOn = savedInstanceState.getBoolean("soundOn", true);
		}
		if (soundOn)
		{
			soundButton.setBackgroundResource(R.anim.sound_on);
		}
		else
		{
			soundButton.setBackgroundResource(R.anim.sound_off);
		}

		soundAllButton = sp.load(MainActivity.this, R.raw.water_button, 1);

		btnInfo = (ImageButton) findViewById(R.id.imageButtonInfo);
		animLayout = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.image_showup);

		// Continue resumes from the save: it reloads the file, starts the saved level with the
		// saved coins, and makes those coins the level's baseline.
		continueButton.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					// After a win, saveGame stores the level plus one, so this resumes at the
					// level after the last one won.
					loadGameData();
					setInitStart(START_UP);
					mSmeshInsectThread.reset(mSaveCoins);
					lastLevelCoins = mSaveCoins;
					// The start state wipes the ground and turns straight into running.
					mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_START);
					gameStartUpLayout.setVisibility(View.GONE);
					startUpPage = false;
					// A stream ID of 0 means the music has not been started yet; onTick starts it
					// instead.
					if (soundBackMusicStreamID != 0 && soundOn)
					{
						spBackMusic.resume(soundBackMusicStreamID);
					}
				}
			});

		// Loading first keeps the saved radar and canon counts. The dialog only resets level and
		// coins.
		newGameButton.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					loadGameData();
					showNewGameDialog();
				}
			});
		exitButton.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					// The exit dialog is the only place here that finishes the activity, since
					// onBackPressed only pauses.
					new AlertDialog.Builder(MainActivity.this)
							.setMessage(R.string.text_dialog_exit)
							.setPositiveButton(R.string.button_Exit,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int whichButton)
										{
											dialog.dismiss();
											finish();
										}
									})
							.setNegativeButton(R.string.button_Cancel,
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int whichButton)
										{
											dialog.dismiss();
										}
									}).show();
				}
			});

		// Turning sound off pauses running music. Turning it on again does not resume the music
		// here; the next resume path (Continue, Resume, unpause, onResume) does.
		soundButton.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					if (soundOn)
					{
						v.setBackgroundResource(R.anim.sound_off);
						soundOn = false;
						if (soundBackMusicStreamID != 0)
						{
							spBackMusic.pause(soundBackMusicStreamID);
						}
					}
					else
					{
						v.setBackgroundResource(R.anim.sound_on);
						soundOn = true;
					}
				}
			});

		btnInfo.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					playSound(soundAllButton);
					showGameInfoDialog();
				}
			});

		// A radar can be used only while a level is actively running, with one in use at a time.
		// onTick switches it off after RADAR_ON_TIME game seconds. The lower count is saved at
		// once.
		imageViewToolRadar.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (mSaveRadarCount > 0 && !radarOn && !gameEnd
							&& !gamePause && !startUpPage)
					{
						mSmeshInsectThread.setRadar();
						mSaveRadarCount--;
						twDisplayInfo.setText("Radar Works Next 15s...");
						twDisplayInfo.setVisibility(View.VISIBLE);
						showDisplayInfo = true;
						textViewRadarCount.setText(String
								.valueOf(mSaveRadarCount));
						playSound(soundRadar);
						radarOn = true;
						saveRadarCanonCountToFile();
					}

				}
			});

		// In this class, canonOn stops onTick from creating insects until CANON_ON_TIME game
		// seconds pass.
		imageViewToolCanon.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (mSaveCanonCount > 0 && !canonOn && !gameEnd
							&& !gamePause && !startUpPage)
					{
						mSaveCanonCount--;
						textViewCanonCount
								.setText(String.valueOf(mSaveCanonCount));
						playSound(soundCanon);
						canonOn = true;
						saveRadarCanonCountToFile();
					}
				}
			});

		// This works in any state, including the start page. lastLevelCoins is moved to the new
		// total so a later retry or loss does not undo the spend. For example, with 800 coins and
		// a baseline of 800, buying a radar leaves 300; without this update, a loss would put the
		// total back to 800.
		imageViewExchangeRadar.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (mSaveCoins >= COINS_COUNT_FOR_RADAR)
					{
						mSaveCoins -= COINS_COUNT_FOR_RADAR;
						mSaveRadarCount++;
						lastLevelCoins = mSaveCoins;
						Toast.makeText(MainActivity.this,
								"Exchange one radar", Toast.LENGTH_SHORT)
								.show();
						if (textViewRadarCount != null)
						{
							textViewRadarCount.setText(String
									.valueOf(mSaveRadarCount));
						}
						if (textViewBagCoins != null)
						{
							textViewBagCoins.setText(String
									.valueOf(mSaveCoins));
						}
						saveRadarCanonCountToFile();
						playSound(soundSellCoins);
					}
					else
					{
						Toast.makeText(MainActivity.this,
								R.string.text_notEnoughRadar,
								Toast.LENGTH_SHORT).show();
					}

				}
			});

		// Same flow as the radar exchange, with a price of 350 coins.
		imageViewExchangeCanon.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (mSaveCoins >= COINS_COUNT_FOR_CANON)
					{
						mSaveCoins -= COINS_COUNT_FOR_CANON;
						mSaveCanonCount++;
						lastLevelCoins = mSaveCoins;
						Toast.makeText(MainActivity.this,
								"Exchange one canon", Toast.LENGTH_SHORT)
								.show();
						if (textViewCanonCount != null)
						{
							textViewCanonCount.setText(String
									.valueOf(mSaveCanonCount));
						}
						if (textViewBagCoins != null)
						{
							textViewBagCoins.setText(String
									.valueOf(mSaveCoins));
						}
						saveRadarCanonCountToFile();
						playSound(soundSellCoins);
					}
					else
					{
						Toast.makeText(MainActivity.this,
								R.string.text_notEnoughCanon,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		// Toggles between running and paused during a level, and pauses or resumes the music to
		// match.
		imageViewPause.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (!gameEnd && !startUpPage)
					{
						playSound(soundAllButton);
						if (!gamePause)
						{
							pauseRunningGame();
							if (soundBackMusicStreamID != 0 && soundOn)
							{
								spBackMusic.pause(soundBackMusicStreamID);
							}
						}
						else
						{
							resumePlayingGame();
							if (soundBackMusicStreamID != 0 && soundOn)
							{
								spBackMusic.resume(soundBackMusicStreamID);
							}
						}
					}
				}
			});

		btnResume.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					resumePlayingGame();
					if (soundBackMusicStreamID != 0 && soundOn)
					{
						spBackMusic.resume(soundBackMusicStreamID);
					}
				}
			});

		// Leaves a paused level for the start page. Setting gameEnd and gamePause makes onTick
		// return at once. resetRadarState tells the thread to end an active radar.
		btnHomeSecond.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_END);
					resumeLayout.setVisibility(View.GONE);
					imageViewPause
							.setBackgroundResource(R.drawable.button_ball_stop);
					resetRadarState();
					gamePause = true;
					gameEnd = true;
					gameStartUpLayout.startAnimation(animLayout);
					gameStartUpLayout.setVisibility(View.VISIBLE);
					startUpPage = true;
					if (soundBackMusicStreamID != 0 && soundOn)
					{
						spBackMusic.pause(soundBackMusicStreamID);
					}
				}
			});

		// Replays the same level. setInitStart puts the coins back to the level's starting amount
		// before the thread is reset with them.
		btnRetryGame.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					setInitStart(RESULT_RETRY);
					mSmeshInsectThread.reset(mSaveCoins);
					mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_START);
					gameOverLayout.setVisibility(View.GONE);
				}
			});

		// Advances to the next level. setInitStart raises the level and makes the current coins
		// the new baseline.
		btnNextLevel.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					setInitStart(RESULT_NEXT_LEVEL);
					mSmeshInsectThread.reset(mSaveCoins);
					mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_START);
					gameOverLayout.setVisibility(View.GONE);
				}
			});

		// Returns to the start page from the result screen, halting the timer logic like the
		// pause-screen Home button.
		btnHome.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_END);
					gameOverLayout.setVisibility(View.GONE);
					gamePause = true;
					gameEnd = true;
					resetRadarState();
					gameStartUpLayout.startAnimation(animLayout);
					gameStartUpLayout.setVisibility(View.VISIBLE);
					startUpPage = true;
					if (soundBackMusicStreamID != 0 && soundOn)
					{
						spBackMusic.pause(soundBackMusicStreamID);
					}
				}
			});

		// The billing public key is built from five pieces and handed to IabHelper.
		String base64EncodedPublicKey = "YOUR_PUBLIC_KEY_PART_1";
		base64EncodedPublicKey += "YOUR_PUBLIC_KEY_PART_2";
		base64EncodedPublicKey += "YOUR_PUBLIC_KEY_PART_3";
		base64EncodedPublicKey += "YOUR_PUBLIC_KEY_PART_4";
		base64EncodedPublicKey += "YOUR_PUBLIC_KEY_PART_5";

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		// Setup runs asynchronously. On success it queries the inventory, which is what sets
		// iap_is_ok. On failure the flag stays false, so the shop's buy buttons do nothing.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					if (!result.isSuccess())
					{
						complain("Problem setting up in-app billing: " + result);
						return;
					}

					if (mHelper != null)
					{
						// Consume purchases left unconsumed so the player can
						// buy again
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});

		// The ad SDK is initialized before addAdsMMedia builds the banner.
		MMSDK.initialize(this);

		addAdsMMedia();

	}

	/** Opens the shop dialog. */
	public void onBuyRadarButtonClicked(View arg0) {
		playSound(soundAllButton);
		showShopInfoDialog();
	}

	/**
	 * Fetches localized prices for both SKUs from the bound billing service. It blocks on a binder
	 * call, so it runs on the worker thread started by showShopInfoDialog.
	 */
	private void getPrice() {
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(SKU_RADAR);
		skus.add(SKU_CANON);
		Bundle querySkus = new Bundle();

		querySkus.putStringArrayList("ITEM_ID_LIST", skus);
		// The service may not be bound yet; then the shop keeps its default prices.
		if (mService == null) {
			return;
		}
		try {
			// Asks for details of the in-app items in skus, using billing API version 3.
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
					"inapp", querySkus);

			ArrayList<String> responseList = skuDetails
					.getStringArrayList("DETAILS_LIST");

			if (null != responseList) {
				for (String thisResponse : responseList) {
					SkuDetails d;
					try {
						d = new SkuDetails(thisResponse);

						// Finds each returned SKU's slot in sku_list and stores its price at the
						// same index in price_list.
						for (int i = 0; i < sku_list.size(); i++) {
							if (sku_list.get(i).equals(d.getSku())) {
								price_list.set(i, d.getPrice());
							}
						}
						// Views can only be changed on the main thread, so the new prices go
						// through iapHandler; one message is posted per returned item.
						iapHandler.sendEmptyMessage(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Once onDestroy has cleared mHelper, results are ignored.
		if (mHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the billing helper
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Accepts a purchase only if its payload equals the one savePayLoadtoFile stored when the flow
	 * began. A null payload makes equals throw; the exception is caught and the purchase is
	 * rejected.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		String oldpayload = readPayLoadfromFile();
		// Compare with the payload saved when the purchase flow was started
		try {
			if (payload.equals(oldpayload)) {
				return true;
			}
		} catch (Exception e) {
			Log.d(TAG, "verifyDeveloperPayload: " + e.getMessage());
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the sound setting so onCreate can restore it.
		outState.putBoolean("soundOn", soundOn);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only unbind when a binder was received.
		if (mService != null) {
			unbindService(mServiceConn);
		}
		// Nulling mHelper turns every billing listener into a no-op for callbacks that arrive
		// after destroy.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		// Stops the game thread's loop, then frees both sound pools.
		mSmeshInsectThread.setRunning(false);
		sp.release();
		spBackMusic.release();
	}

	@Override
	protected void onPause()
	{
		// Leaving the activity pauses a running level and cancels the timer, so no game time
		// passes in the background.
		pauseRunningGame();
		if (timerUpdate != null)
		{
			timerUpdate.cancel();
		}
		if (soundBackMusicStreamID != 0 && soundOn)
		{
			spBackMusic.pause(soundBackMusicStreamID);
		}
		// Location updates for the ad stop here and start again in onResume.
		locationValet.stopAquire();

		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// The back key only pauses the game. Without a super call, it never closes the activity.
		pauseRunningGame();
	}

	private void pauseRunningGame()
	{
		// Pausing only applies to a running level.
		if (!gameEnd && !startUpPage && !gamePause)
		{
			mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_PAUSE);
			gamePause = true;
			resumeLayout.startAnimation(animLayout);
			resumeLayout.setVisibility(View.VISIBLE);
			imageViewPause.setBackgroundResource(R.drawable.button_ball_start);
		}
	}

	private void resumePlayingGame()
	{
		// Resuming only applies to a paused level that has not ended.
		if (mSmeshInsectThread != null && !gameEnd && !startUpPage && gamePause)
		{
			mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_RUNNING); // Set
												// game
												// state
			resumeLayout.setVisibility(View.GONE);
			gamePause = false;
			imageViewPause.setBackgroundResource(R.drawable.button_ball_stop);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{

		// Losing focus during a level, for example to a dialog or system overlay, pauses it.
		if (!hasWindowFocus && mSmeshInsectThread != null && !startUpPage)
		{
			pauseRunningGame();
		}
	}

	@Override
	protected void onResume() // activity will from onStop, onPause, and
								// onCreate, execute resume
	{
		// Resumes the music only if it was playing before and sound is on.
		if (soundBackMusicStreamID != 0 && soundOn)
		{
			spBackMusic.resume(soundBackMusicStreamID);
		}
		if (timerUpdate != null)
		{
			// start() on a CountDownTimer runs it again from the full duration.
			timerUpdate.start();
		}
		else
		{
			// The first onResume after onCreate creates the timer.
			timerUpdate = new genCDTimer(wholeTime, updateTime);
			timerUpdate.start();
		}

		// locationValet is created by addAdsMMedia in onCreate, which always runs before the first
		// onResume.
		locationValet.startAquire(true);
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Paired with onStop: painting is turned back on when the activity returns from being
		// stopped.
		if (mSmeshInsectThread != null)
		{
			mSmeshInsectThread.stopPainting = false;
		}
	}

	private void setInitStart(int result)
	{ // for setting next level
		// Clears all per-level state before any level starts. The switch below then decides the
		// level number and coins.
		gamePause = false;
		gameEnd = false;
		startUpPage = false;
		scoreTime = SCORE_TIME_LEVEL_NORM;
		timerCountNumber = 0;
		timerCountNumber1000 = 0;
		showDisplayInfoTime = 0;
		mCoverArea = 0;
		radarOnTime = 0;
		canonOn = false;
		canonOnTime = 0;
		LevelCollectCoins = 0;
		hardbugCreated = false;
		switch(result){
		case RESULT_NEXT_LEVEL: 
			// Raises the level, records it as the saved level, and makes current coins the
			// baseline.
			gameLevel = gameLevel + 1; 
			mSaveLevel = gameLevel;
			lastLevelCoins = mSaveCoins;

			if (twDisplayInfo != null)
			{
				// Each matching check overwrites the hint text. Level 51's warning matches
				// onTick's hard bug rule: above level 50, on levels divisible by 3.
				if (gameLevel % LEVEL_BREAK_NUM == 0)
				{
					twDisplayInfo.setText("Knock to collect coins...");
					twDisplayInfo.setVisibility(View.VISIBLE);
					showDisplayInfo = true;
				}

				if (gameLevel == 11)
				{
					twDisplayInfo.setText("do not smash ladybug...");
					twDisplayInfo.setVisibility(View.VISIBLE);
					showDisplayInfo = true;
				}

				if (gameLevel == 16)
				{
					twDisplayInfo.setText("stronger bugs comming...");
					twDisplayInfo.setVisibility(View.VISIBLE);
					showDisplayInfo = true;
				}

				if (gameLevel == 51)
				{
					twDisplayInfo.setText("very stronge bug, 100 clicks...");
					twDisplayInfo.setVisibility(View.VISIBLE);
					showDisplayInfo = true;
				}
			}
			break; 
		case RESULT_RETRY: 
			// Retry discards the coins earned in the failed or replayed level.
			mSaveCoins = lastLevelCoins; 
			break; 
		case START_UP: 
			// Starts at mSaveLevel, which Continue loads from the file and the new-game dialog
			// sets to 1.
			gameLevel = mSaveLevel; 
			lastLevelCoins = mSaveCoins; 
			break; 
		} 
		progressArea.setProgress((int) (mCoverArea * 100));
		// Coin levels get 15 seconds and no area limit, so the area bar and its icon are hidden.
		if (gameLevel % LEVEL_BREAK_NUM == 0)
		{
			scoreTime = SCORE_TIME_LEVEL_10MUL;
			progressTime.setMax(scoreTime);
			progressArea.setVisibility(View.INVISIBLE);
			imageViewArea.setVisibility(View.INVISIBLE);
		}
		else
		{
			progressTime.setMax(scoreTime);
			progressArea.setVisibility(View.VISIBLE);
			imageViewArea.setVisibility(View.VISIBLE);
		}
		// set score board
		if (textViewLevel != null)
		{
			textViewLevel.setText("Level " + String.valueOf(gameLevel));
		}
		if(textViewBagCoins != null)
		{
			textViewBagCoins.setText(String.valueOf(mSaveCoins));
		}
		if (textViewRadarCount != null)
		{
			textViewRadarCount.setText(String.valueOf(mSaveRadarCount));
		}
		if (textViewCanonCount != null)
		{
			textViewCanonCount.setText(String.valueOf(mSaveCanonCount));
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (timerUpdate != null)
		{
			timerUpdate.cancel();
		}
		if (soundBackMusicStreamID != 0 && soundOn)
		{
			spBackMusic.pause(soundBackMusicStreamID);
		}
		if (mSmeshInsectThread != null)
		{
			mSmeshInsectThread.stopPainting = true;
		}
	}

	/**
	 * Turns off an active radar in both this activity and the thread.
	 */
	private void resetRadarState()
	{
		if (radarOn)
		{
			radarOn = false;
			mSmeshInsectThread.resetRadar();
		}
	}

	/**
	 * Called once per level end from onTick. It shows the result screen, settles coins, and saves
	 * progress on a win.
	 */
	private void showGameEnd()
	{
		resetRadarState();
		// Coins earned this level. For example, a baseline of 200 with 350 reported by the thread
		// shows 150.
		LevelCollectCoins = mSaveCoins - lastLevelCoins;
		if (mWinLevel)
		{
			playSound(soundResultWin);
			btnNextLevel.setVisibility(View.VISIBLE);
			// A coin level's coins are banked into the baseline, and retry is hidden, so they
			// cannot be earned twice.
			if (gameLevel % LEVEL_BREAK_NUM == 0)
			{
				lastLevelCoins = mSaveCoins;
				btnRetryGame.setVisibility(View.GONE);
			}
			else
			{
				btnRetryGame.setVisibility(View.VISIBLE);
			}
			imageViewCup.setBackgroundResource(R.drawable.cup);
			// Progress is written only after a win.
			saveGame();
		}
		else
		{
			playSound(soundResultFail);
			// A loss drops the coins earned in the level.
			mSaveCoins = lastLevelCoins;
			btnNextLevel.setVisibility(View.GONE);
			btnRetryGame.setVisibility(View.VISIBLE);
			imageViewCup.setBackgroundResource(R.drawable.level_fail);
		}
		twCoins.setText(String.valueOf(LevelCollectCoins));
		textViewBagCoins.setText(String.valueOf(mSaveCoins));
		gameOverLayout.startAnimation(animLayout);
		gameOverLayout.setVisibility(View.VISIBLE);
	}

	private void playSound(int soundIdent)
	{
		if (soundOn)
		{
			// Plays once at normal rate with priority 0 on both channels, and only while sound is
			// on.
			sp.play(soundIdent, soundVolume, soundVolume, 0, 0, 1);
		}
	}

	/**
	 * The repeating game clock. Each tick is one step of the spawn and game-second counters, and
	 * onFinish restarts it.
	 */
	class genCDTimer extends CountDownTimer
	{
		public genCDTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			// Restarts the long countdown so ticks never stop on their own.
			timerUpdate.start();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// Covers pause as well as both Home buttons, which also set gamePause.
			if (gamePause)
			{
				return;
			}
			// The spawn period grows with timeCounterMax. On levels 2 to 10 it is fixed: level 4
			// gives 50 − 12 + 8 = 46, a pulse every 48 ticks, about 0.96 s.
			int timeCounterMax = 50; // game speed control
			if (gameLevel > 1 && gameLevel <= 10)
			{
				timeCounterMax = 50 - gameLevel * 3 + 8;
			}
			if (gameLevel > 10 && gameLevel <= 20)
			{
				// Above level 10 the limit is rolled again on every tick, which makes spawn timing
				// irregular.
				timeCounterMax = 30 - mRandom.nextInt(6);
			}
			if (gameLevel > 20 && gameLevel <= 40)
			{
				timeCounterMax = 25 - mRandom.nextInt(5);
			}
			if (gameLevel > 40 && gameLevel <= 70)
			{
				timeCounterMax = 20 - mRandom.nextInt(3);
			}
			if (gameLevel > 70 && gameLevel <= 100)
			{
				timeCounterMax = 20 - mRandom.nextInt(5);
			}
			if (gameLevel > 100)
			{
				timeCounterMax = 15 - mRandom.nextInt(5);
			}
			if (timeCounterMax < 2)
			{
				timeCounterMax = 2;
			}

			// The counter climbs from 0 to timeCounterMax + 1, and the tick after that fires the
			// pulse. With a limit of 50 that is once every 52 ticks, about 1.04 s at 20 ms per
			// tick.
			if (timerCountNumber <= timeCounterMax)
			{
				timerPulse = false;
				timerCountNumber = timerCountNumber + 1;
			}
			else
			{
				timerPulse = true;
				timerCountNumber = 0;
			}

			// Fires once every 52 ticks; this is the game second that counts level time and tool
			// durations.
			if (timerCountNumber1000 <= 50)
			{
				timerPulse1000 = false;
				timerCountNumber1000 = timerCountNumber1000 + 1;
			}
			else
			{
				timerPulse1000 = true;
				timerCountNumber1000 = 0;
			}

			if (timerPulse && !gameEnd && !startUpPage)
			{
				// set background music
				if (soundOn && soundBackMusicStreamID == 0)
				{
					soundBackMusicStreamID = spBackMusic.play(soundBackMusicID,
							soundBackVolume, soundBackVolume, 0, -1, 1);
				}
				// display info text set
				if (showDisplayInfoTime < 3)
				{
					// The hint stays for three spawn pulses, then the next pulse hides it.
					showDisplayInfoTime = showDisplayInfoTime + 1;
					showDisplayInfo = true;
				}
				else
				{
					if (showDisplayInfo)
					{
						twDisplayInfo.setVisibility(View.GONE);
					}
					showDisplayInfo = false;
				}

				// Coin levels never spawn insects.
				if (gameLevel % LEVEL_BREAK_NUM > 0)
				{
					// A random value from 0 to 3 is passed to insect creation.
					int Index = mRandom.nextInt(4);
					if (mSmeshInsectThread != null && !canonOn)
					{
						// Generate Insects
						mSmeshInsectThread.doInsectCreation(gameLevel, Index);

						// Levels 51, 54, 57 and so on get one hard bug each, on the first spawn
						// pulse when no canon is active.
						if (gameLevel > 50 && gameLevel % 3 == 0
								&& !hardbugCreated)
						{
							mSmeshInsectThread.doHardbugCreation();
							hardbugCreated = true;
						}
					}
				}
			}
			// Game second for normal levels. It counts down time and tools and checks the end
			// conditions; after the level ends it opens the result screen.
			if (gameLevel % LEVEL_BREAK_NUM > 0 && timerPulse1000)
			{ // set game time
				if (!gameEnd)
				{
					// A thread still in the start state is switched to running, as resume does.
					if (mSmeshInsectThread.getGameState() == SmeshInsectThread.STATE_START)
					{
						mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_RUNNING);
					}
					if (mSmeshInsectThread != null)
					{
						// Radar set, when over radar time, reset radar
						if (radarOn)
						{
							radarOnTime = radarOnTime + 1;
						}
						if (radarOnTime >= RADAR_ON_TIME)
						{
							radarOn = false;
							mSmeshInsectThread.resetRadar();
							radarOnTime = 0;
						}
						// Canon set, when over canon time, reset canon
						if (canonOn)
						{
							canonOnTime = canonOnTime + 1;
						}
						// The canon ends after five game seconds, and insect creation resumes.
						if (canonOnTime >= CANON_ON_TIME)
						{
							canonOn = false;
							canonOnTime = 0;
						}
						scoreTime = scoreTime - 1; // 1s
						// Update cover area
						mCoverArea = mSmeshInsectThread.getCoverArea();
						textViewTime.setText(String.valueOf(scoreTime)); // set
																			// time
																			// &
																			// area
						progressTime.setProgress(scoreTime);
						progressArea.setProgress((int) (mCoverArea * 100));
						// Area is tested first, so a level whose area passes 20 on the same second
						// its time runs out is lost.
						if (mCoverArea > MAX_COVER_AREA || scoreTime < 1)
						{
							if (mCoverArea > MAX_COVER_AREA)
							{
								mWinLevel = false;
							}
							else
							{
								mWinLevel = true;
							}
							mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_END);
							showGameEndDelay = 1;
							bShowGameEnd = false;
							// The thread's coin total becomes the saved count; showGameEnd judges
							// it against lastLevelCoins.
							mSaveCoins = mSmeshInsectThread.coinsCount();
							gameEnd = true;
						}
					}
				}
				else
				{ // show game end screen,
					// Runs on the game second after the end. Skipped if the player went to the
					// start page in the meantime.
					if (!startUpPage && showGameEndDelay >= 1)
					{
						showGameEndDelay = -1;
						if (!bShowGameEnd)
						{
							showGameEnd();
							bShowGameEnd = true;
						}
					}
				}
			}
			// Coin levels run only on the clock: the player wins whenever time runs out.
			if (gameLevel % LEVEL_BREAK_NUM == 0 && timerPulse1000)
			{ // Coin level, every LEVEL_BREAK_NUM-th level
				if (!gameEnd)
				{
					if (mSmeshInsectThread.getGameState() == SmeshInsectThread.STATE_START)
					{
						mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_RUNNING); // Set
															// game
															// state
					}
					if (mSmeshInsectThread != null)
					{
						scoreTime = scoreTime - 1; // 1s
						textViewTime.setText(String.valueOf(scoreTime)); // set
																			// time
						progressTime.setProgress(scoreTime);
						if (scoreTime < 1)
						{
							mWinLevel = true;
							mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_END);
							showGameEndDelay = 1;
							bShowGameEnd = false;
							mSaveCoins = mSmeshInsectThread.coinsCount();
							gameEnd = true;
						}
					}
				}
				else
				{ // show game end screen,
					if (!startUpPage && showGameEndDelay >= 1)
					{
						showGameEndDelay = -1;
						if (!bShowGameEnd)
						{
							showGameEnd();
							bShowGameEnd = true;
						}
					}
				}
			}
		}
	}

	// Save Game Continue
	private void saveGame()
	{
		// Before writing, saveGame reads the stored level so a higher saved level is not
		// overwritten. If the file is missing or unreadable, it only logs and goes straight to
		// writing.
		try
		{
			FileInputStream GameContinueIs = openFileInput("GameContinue");
			int mOldSaveLevel = 0;
			GameContinueIs.read(SetSave);
			// Skips the marker slot before the level.
			byteArrayToInt();
			// After Clear, the old level is not read, so mOldSaveLevel stays 0 and the write
			// always happens; the flag is used up here.
			if (!clearLevel)
			{
				mOldSaveLevel = byteArrayToInt();
			}
			else
			{
				clearLevel = false;
			}
			InitPointer = 0;
			GameContinueIs.close();
			// The stored value is already level plus one. With 8 stored and level 3 won, nothing
			// is written. With 4 stored and level 4 won, 5 is written.
			if (mOldSaveLevel > mSaveLevel)
			{
				return;
			}// If mOldSaveLevel is higher than mSaveLevel, then no need to
				// save
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG, "File not found: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
		try
		{
			// Writes markers and values in the order loadGameData reads them: level + 1, coins,
			// radars, canons.
			FileOutputStream GameContinueOs = openFileOutput("GameContinue", Context.MODE_PRIVATE);
			intToByteArray(tempEncodeValue1);
			intToByteArray(mSaveLevel + 1);
			intToByteArray(tempEncodeValue2);
			intToByteArray(mSaveCoins);
			intToByteArray(tempEncodeValue3);
			intToByteArray(mSaveRadarCount);
			intToByteArray(tempEncodeValue4);
			intToByteArray(mSaveCanonCount);
			intToByteArray(tempEncodeValue5);
			// The cursor goes back to 0 so the next read or write starts at the beginning; all 60
			// buffer bytes are written.
			InitPointer = 0;
			GameContinueOs.write(SetSave);
			GameContinueOs.close();
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG, "File not found: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
	}

	/**
	 * Saves tool counts after each change without lowering progress. If the file holds a higher
	 * level than the current one, its level and coins are kept, and only the radar and canon
	 * counts change.
	 */
	private void saveRadarCanonCountToFile()
	{
		int LeveltoSave = mSaveLevel;
		int CoinstoSave = mSaveCoins;
		try
		{
			FileInputStream GameContinueIs = openFileInput("GameContinue");
			GameContinueIs.read(SetSave);
			byteArrayToInt();
			int mOldSaveLevel = byteArrayToInt();
			byteArrayToInt();
			int mOldSaveCoins = byteArrayToInt();
			InitPointer = 0;
			GameContinueIs.close();
			// For example, after a new game kept the saved level 9, playing level 2 keeps level 9
			// and its coins in the file.
			if (mOldSaveLevel > mSaveLevel)
			{
				LeveltoSave = mOldSaveLevel;
				CoinstoSave = mOldSaveCoins;
			}
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG, "File not found: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
		try
		{
			FileOutputStream GameContinueOs = openFileOutput("GameContinue", Context.MODE_PRIVATE);
			intToByteArray(tempEncodeValue1);
			intToByteArray(LeveltoSave);
			intToByteArray(tempEncodeValue2);
			intToByteArray(CoinstoSave);
			intToByteArray(tempEncodeValue3);
			intToByteArray(mSaveRadarCount);
			intToByteArray(tempEncodeValue4);
			intToByteArray(mSaveCanonCount);
			intToByteArray(tempEncodeValue5);
			InitPointer = 0;
			GameContinueOs.write(SetSave);
			GameContinueOs.close();
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG, "File not found: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
	}

	/**
	 * Reads the four values into the statics, skipping each marker slot in between. If the file is
	 * missing, the statics keep what they held.
	 */
	private void loadGameData()
	{
		try
		{
			FileInputStream GameContinueIs = openFileInput("GameContinue");
			GameContinueIs.read(SetSave);
			byteArrayToInt();
			mSaveLevel = byteArrayToInt();
			byteArrayToInt();
			mSaveCoins = byteArrayToInt();
			byteArrayToInt();
			mSaveRadarCount = byteArrayToInt();
			byteArrayToInt();
			mSaveCanonCount = byteArrayToInt();
			byteArrayToInt();
			InitPointer = 0;
			GameContinueIs.close();
		}
		catch (FileNotFoundException e)
		{
			Log.d(TAG, "File not found: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
	}

	/**
	 * Appends saveValue to SetSave at InitPointer, least significant byte first, and moves the
	 * cursor by 4. For example, 300 (0x012C) is written as 0x2C, 0x01, 0x00, 0x00. The cursor must
	 * be at most 56.
	 */
	public void intToByteArray(int saveValue)
	{
		byte[] result = new byte[4];
		result[0] = (byte) ((saveValue >> 24) & 0xFF);
		result[1] = (byte) ((saveValue >> 16) & 0xFF);
		result[2] = (byte) ((saveValue >> 8) & 0xFF);
		result[3] = (byte) (saveValue & 0xFF);
		for (int i = 3; i >= 0; i--)
		{
			SetSave[InitPointer] = result[i];
			InitPointer = InitPointer + 1;
		}
	}

	/**
	 * Reads 4 bytes at InitPointer back into the order intToByteArray wrote them from, and moves
	 * the cursor by 4. Bytes 0x2C, 0x01, 0x00, 0x00 fill readVal as 00 00 01 2C and give 300.
	 */
	public int byteArrayToInt()
	{
		byte[] readVal = new byte[4];
		for (int i = 3; i >= 0; i--)
		{
			readVal[i] = SetSave[InitPointer];
			InitPointer = InitPointer + 1;
		}
		return ((readVal[0] & 0xFF) << 24) + ((readVal[1] & 0xFF) << 16)
				+ ((readVal[2] & 0xFF) << 8) + (readVal[3] & 0xFF);
	}

	// Show Error
	void complain(String message) {
		// Errors are both logged and shown as a long toast.
		Log.e(TAG, "InsectInvade Error: " + message);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	// Show Alert
	void alert(String message) {
		// Shows a modal message that the OK button closes.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/** Refreshes the radar and canon counters. */
	public void updateUi() {
		textViewRadarCount.setText(String.valueOf(mSaveRadarCount));
		textViewCanonCount.setText(String.valueOf(mSaveCanonCount));
	}

	private void showMessage(String title, String message) {
		// Titled dialog used for billing messages.
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("ok", null)
		.show();
	}

	private static String getRandomString(int sizeOfRandomString)
	{
		// Each character is drawn on its own from the 36-character alphabet, using SecureRandom.
		Random random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sizeOfRandomString; ++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	private void savePayLoadtoFile(String payLoadString)
	{
		try { 
			// Overwrites GameData with the payload. The characters are ASCII, so the file holds
			// exactly PAY_LOAD_LENGTH bytes.
			FileOutputStream GameDataOs = openFileOutput("GameData", Context.MODE_PRIVATE);
			GameDataOs.write(payLoadString.getBytes());

			GameDataOs.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
	}

	private String readPayLoadfromFile()
	{
		// Reads at most PAY_LOAD_LENGTH bytes, the length savePayLoadtoFile writes, so the result
		// can equal the purchase's payload.
		byte[] bytRead = new byte[PAY_LOAD_LENGTH];
		try {
			FileInputStream GameDataIs = openFileInput("GameData");
			GameDataIs.read(bytRead);
			GameDataIs.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
		return new String(bytRead);
	}

	/*************************************
	 * IAP Message Handler 0 set price 1 buy radar 2 buy canon
	 *************************************/
	Handler iapHandler = new Handler() {
		// Created during activity construction with no Looper given, so it runs on the main
		// thread. That lets getPrice's worker thread update the shop text safely.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Index 0 is the radar and 1 the canon, the order showShopInfoDialog builds
				// sku_list in.
				radarPrice = price_list.get(0);
				canonPrice = price_list.get(1);
				TextViewRadarPrice.setText(radarPrice);
				TextViewCanonPrice.setText(canonPrice);
				break;
			case 1:
				if (iap_is_ok) {
					// payload
					String payload = getRandomString(PAY_LOAD_LENGTH);
					if (iap_is_ok) {
						mHelper.launchPurchaseFlow(MainActivity.this, SKU_RADAR,
								RC_REQUEST, mPurchaseFinishedListener, payload);
						savePayLoadtoFile(payload);
					} else {
						showMessage(
								"Info",
								"Google Play Initialization failed, unable to pay, make sure your area support Google Play payment or restart the game and try again!");

					}
				}
				break;
			case 2:
				if (iap_is_ok) {
					// payload
					String payload = getRandomString(PAY_LOAD_LENGTH);
					if (iap_is_ok) {
						mHelper.launchPurchaseFlow(MainActivity.this, SKU_CANON,
								RC_REQUEST, mPurchaseFinishedListener, payload);
						savePayLoadtoFile(payload);
					} else {
						showMessage(
								"Info",
								"Google Play Initialization failed, unable to pay, make sure your area support Google Play payment or restart the game and try again!");

					}
				}
				break;
			}
		}
	};

	private void showShopInfoDialog() {
		// Shows the shop popup centred over the start page and starts a background price query for
		// it.
		View shopView = LayoutInflater.from(this).inflate(R.layout.shop_dialog, null);
		// Provide parent parameters so
		// Animation take effect
		final PopupWindow shopDialog = new PopupWindow(shopView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		shopDialog.showAtLocation(gameStartUpLayout, Gravity.CENTER, 0, 0);

		// These views are set before the price thread starts, so the handler's price message has
		// targets.
		TextViewRadarPrice = (TextView)shopView.findViewById(R.id.textViewShopRadarPrice);
		TextViewCanonPrice = (TextView)shopView.findViewById(R.id.textViewShopCanonPrice);
		//Buy item text set
		sku_list = new ArrayList<String>();
		price_list = new ArrayList<String>();
		sku_list.add(SKU_RADAR);
		price_list.add("0.99$");
		sku_list.add(SKU_CANON);
		price_list.add("0.99$");
		// getSkuDetails blocks, so it runs off the main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				getPrice();
			}
		});
		thread.start();
		//Radar button set
		Button btnShopBuyRadar = (Button) shopView.findViewById(R.id.buttonShopRadarBuy);
		btnShopBuyRadar.setTypeface(typeFace);
		btnShopBuyRadar.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					// Purchases go through the handler, which checks iap_is_ok before launching
					// the flow.
					iapHandler.sendEmptyMessage(1);
					shopDialog.dismiss();
				}
			});
		//Canon button set
		Button btnShopBuyCanon = (Button) shopView.findViewById(R.id.buttonShopCanonBuy);
		btnShopBuyCanon.setTypeface(typeFace);
		btnShopBuyCanon.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					iapHandler.sendEmptyMessage(2);
					shopDialog.dismiss();
				}
			});
		//Close button set
		Button btnShopExit = (Button) shopView.findViewById(R.id.buttonClose);
		btnShopExit.setTypeface(typeFace);
		btnShopExit.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					shopDialog.dismiss();
				}
			});
	}

	private void showNewGameDialog() {
		// Offers two ways to restart from level 1 with no coins. Both keep the loaded radar and
		// canon counts.
		View contiView = LayoutInflater.from(this).inflate(R.layout.continue_game_dialog, null);
		// Provide parent parameters so
		// Animation take effect
		final PopupWindow contiDialog = new PopupWindow(contiView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		contiDialog.showAtLocation(gameStartUpLayout, Gravity.CENTER, 0, 0);
		
		//Continue new game button set
		Button btnGameKeep = (Button) contiView.findViewById(R.id.buttonGameKeep);
		btnGameKeep.setTypeface(typeFace);
		btnGameKeep.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					// Keep does not set clearLevel, so saveGame will not replace a higher level
					// already in the file.
					mSaveLevel = 1;
					mSaveCoins = 0;
					lastLevelCoins = 0;
					setInitStart(START_UP);
					mSmeshInsectThread.reset(mSaveCoins);
					mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_START);
					gameStartUpLayout.setVisibility(View.GONE);
					startUpPage = false;
					if (soundBackMusicStreamID != 0 && soundOn)
					{
						spBackMusic.resume(soundBackMusicStreamID);
					}
					contiDialog.dismiss();
				}
			});

		Button btnGameClear = (Button) contiView.findViewById(R.id.buttonGameClear);
		btnGameClear.setTypeface(typeFace);
		btnGameClear.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					// Clear sets clearLevel, so the first win writes level 2 over whatever level
					// was saved.
					clearLevel = true;
					mSaveLevel = 1;
					mSaveCoins = 0;
					lastLevelCoins = 0;
					setInitStart(START_UP);
					mSmeshInsectThread.reset(mSaveCoins);
					lastLevelCoins = mSaveCoins;
					mSmeshInsectThread.setGameState(SmeshInsectThread.STATE_START);
					gameStartUpLayout.setVisibility(View.GONE);
					startUpPage = false;
					if (soundBackMusicStreamID != 0 && soundOn)
					{
						spBackMusic.resume(soundBackMusicStreamID);
					}
					contiDialog.dismiss();
				}
			});
	}

	private void showGameInfoDialog() {
		// Full-width popup over the start page; its close button dismisses it.
		View infoView = LayoutInflater.from(this).inflate(R.layout.game_info_dialog, null);
		// Provide parent parameters so
		// Animation take effect
		final PopupWindow infoDialog = new PopupWindow(infoView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		infoDialog.showAtLocation(gameStartUpLayout, Gravity.CENTER, 0, 0);
		
		Button btnGameClose = (Button) infoView.findViewById(R.id.buttonGameInfoClose);
		btnGameClose.setTypeface(typeFace);
		btnGameClose.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					playSound(soundAllButton);
					infoDialog.dismiss();
				}
			});
	}

	private void addAdsMMedia()
	{
		// Location fixes found by the valet are passed to the ad SDK's requests; onResume and
		// onPause start and stop it.
		locationValet = new LocationValet(this,
				new LocationValet.ILocationValetListener()
		{
			public void onBetterLocationFound(Location location)
			{
				MMRequest.setUserLocation(location);
			}
		});

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout_next_level_page);
		MMAdView adView = new MMAdView(this);
		adView.setApid("YOUR_MMEDIA_APID");
		MMRequest request = new MMRequest();
		adView.setMMRequest(request);
		adView.setId(MMSDK.getDefaultAdId());
		adView.setWidth(BANNER_AD_WIDTH);
		adView.setHeight(BANNER_AD_HEIGHT);

		// Converts the banner's dp size to pixels for the layout. At density 2.0, 320 × 50 dp
		// becomes 640 × 100 px.
		int layoutWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, BANNER_AD_WIDTH , getResources()
				.getDisplayMetrics());
		int layoutHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, BANNER_AD_HEIGHT, getResources()
				.getDisplayMetrics());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth,
				layoutHeight);
		// Puts the banner at the top centre of the ad container.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adView.setLayoutParams(layoutParams);

		layout.addView(adView);

		// Requests the first ad once the view is in the layout.
		adView.getAd();

	}

}
