package com.wd.smeshinsectnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part, shared by the start and the tests: it binds the billing stand-in as Play's
 * billing service, launches MainActivity, gives the game view its surface and runs the main
 * looper.
 */
public class GameHost {
	/**
	 * The price that the billing service lists for every item; tests wait for it to show in the
	 * shop.
	 */
	public static final String PRICE = "$1.49";

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final StandInBillingService billing;
	public final SmeshInsectSurfaceView view;
	public final SurfaceShadow.BitmapHolder surface;

	private GameHost(StandInBillingService billing) {
		this.billing = billing;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The main looper runs once, so that the layout has passed and the view has its size
		// before the surface is made.
		idle();
		view = (SmeshInsectSurfaceView) activity.findViewById(R.id.SmeshInsectView);
		surface = ((SurfaceShadow) Shadow.extract(view)).bitmapHolder();
		surface.create(view.getWidth(), view.getHeight());
		// Waits until the game's iap_is_ok field is true, after billing setup has finished.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) field(activity, "iap_is_ok");
			}
		});
	}

	/**
	 * Launches the game with the billing stand-in, unpaid, bound as Play's billing service. The
	 * game's statics start as in a new process.
	 */
	public static GameHost launch() {
		// Statics outlive an activity within one JVM, so each launch sets them back to the
		// starting values that the tests assume.
		MainActivity.scoreTime = 30;
		MainActivity.radarOn = false;
		MainActivity.canonOn = false;
		MainActivity.soundOn = true;
		MainActivity.mSaveLevel = 1;
		MainActivity.mSaveCoins = 0;
		MainActivity.mSaveRadarCount = 3;
		MainActivity.mSaveCanonCount = 5;
		Application app = RuntimeEnvironment.getApplication();
		StandInBillingService billing = new StandInBillingService(app, PRICE);
		// The service is registered for the same intent that IabHelper binds with, so startSetup
		// connects to it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent(), new ComponentName(
				"com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
		return new GameHost(billing);
	}

	/** The intent that the game binds Play's billing service with. */
	public static Intent bindIntent() {
		// It must match IabHelper's bind intent in both action and package.
		return new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
	}

	public SmeshInsectThread thread() {
		return view.getThread();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper's clock on by this much, at once. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper along with the wall clock, so the drawing thread keeps pace. */
	public static void runFor(long millis) throws InterruptedException {
		// Each pass moves the looper clock 20 ms and sleeps 20 ms of wall time, so both clocks
		// advance together.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			advance(20);
			Thread.sleep(20);
		}
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			// The looper is idled between checks, so results posted to the main thread can arrive.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				idle();
				Thread.sleep(5);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the drawing thread has posted this many more frames. */
	public void awaitFrames(int count) {
		// Counted from the frames already posted, so earlier frames do not count.
		final int target = surface.posted() + count;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return surface.posted() >= target;
			}
		});
	}

	/** A tap on the game view at these view coordinates. */
	public void touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		surface.betweenFrames(new Runnable() {
			public void run() {
				view.dispatchTouchEvent(down);
			}
		});
		// The event is recycled once betweenFrames returns, which holds only if the dispatch has
		// run by then.
		down.recycle();
	}

	public View find(int id) {
		return activity.findViewById(id);
	}

	public String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	public void click(int id) {
		find(id).performClick();
		idle();
	}

	public static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Clicks a view of the dialog that shows. */
	public static void clickInPopup(int id) {
		popup().getContentView().findViewById(id).performClick();
		idle();
	}

	/** Launches with this save file and presses Continue. */
	public static GameHost continueFrom(int level, int coins, int radar, int canon) throws IOException {
		writeSave(level, coins, radar, canon);
		GameHost host = launch();
		host.click(R.id.buttonContinue);
		host.awaitFrames(2);
		return host;
	}

	/** Touches the ground at x, y and waits until the drawing thread has seen the touch. */
	public void smash(int x, int y) {
		touch(x, y);
		awaitFrames(2);
		idle();
	}

	/** New Game, then Keep or Clear: level 1 starts. */
	public void newGame(boolean clear) {
		click(R.id.buttonNewGame);
		clickInPopup(clear ? R.id.buttonGameClear : R.id.buttonGameKeep);
	}

	/** Lets the one-second clock run until the level's time is out and its result shows. */
	public void playToEnd() {
		// With scoreTime 30, this advances 32 × 1040 = 33280 ms, more than the level's 30 seconds.
		advance((MainActivity.scoreTime + 2) * 1040L);
	}

	/**
	 * Moves the insects that the game spawned off the ground, where the next frame drops them,
	 * and puts an insect of this style, standing still, at x, y.
	 */
	@SuppressWarnings("unchecked")
	public Insect placeInsect(int style, int x, int y) throws Exception {
		final Vector<Insect> team = (Vector<Insect>) field(thread(), "mInsectTeam");
		surface.betweenFrames(new Runnable() {
			public void run() {
				for (Insect other : team) {
					// Only moving insects are moved off; standing ones stay where they are.
					if (other.mStepX != 0 || other.mStepY != 0) {
						other.mDrawX = -1000;
						other.mDrawY = -1000;
					}
				}
			}
		});
		// One frame drops the moved insects before the new one is added.
		awaitFrames(1);
		Insect insect = new Insect();
		insect.mStyle = style;
		insect.mDrawX = x;
		insect.mDrawY = y;
		insect.mStepX = 0;
		insect.mStepY = 0;
		// Vector's add is synchronized, so the drawing thread sees either the old list or the
		// whole new one.
		team.add(insect);
		return insect;
	}

	/** Writes the save file GameContinue as the game does. */
	public static void writeSave(int level, int coins, int radar, int canon) throws IOException {
		// Nine little-endian ints take the first 36 of the 60 bytes, and the rest stay zero.
		// Level, coins, radar and canon sit at offsets 4, 12, 20 and 28.
		ByteBuffer record = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
		for (int value : new int[] { 654, level, 482, coins, 3281, radar, 39, canon, 763 }) {
			record.putInt(value);
		}
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("GameContinue", 0);
		out.write(record.array());
		out.close();
	}

	/** The save file's level, coins, radar and canon counts. */
	public static int[] readSave() throws IOException {
		byte[] bytes = new byte[60];
		FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("GameContinue");
		in.read(bytes);
		in.close();
		ByteBuffer record = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The offsets of the second, fourth, sixth and eighth ints: 4 × 1, 4 × 3, 4 × 5 and 4 × 7.
		return new int[] { record.getInt(4), record.getInt(12), record.getInt(20), record.getInt(28) };
	}

	/** The colour of the shape in a picture that a view shows, read above the word it carries. */
	public static int shapeColour(Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
		// The pixel is taken at half the width and an eighth of the height, above the word.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 8);
	}

	/** Writes what the screen shows, the window and the game surface together, as a PNG. */
	public File screenshot(File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawColor(Color.BLACK);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The surface is drawn first; removing the decor's background lets it show through the
		// window, and the background is then restored.
		surface.drawFrame(canvas, at[0], at[1]);
		Drawable background = decor.getBackground();
		decor.setBackground(null);
		decor.draw(canvas);
		decor.setBackground(background);
		PopupWindow popup = popup();
		if (popup != null && popup.isShowing()) {
			View dialog = popup.getContentView().getRootView();
			// The dialog is centred: a 600-pixel-wide dialog on an 800-pixel shot is shifted 100
			// pixels to the right.
			canvas.translate((shot.getWidth() - dialog.getWidth()) / 2f,
					(shot.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	/** Stops the drawing thread, as the game does not. */
	public void stop() throws InterruptedException {
		thread().setRunning(false);
		// The wait is capped at five seconds.
		thread().join(5000);
	}

	/** Reads a private field of the game's code. */
	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the owner's own class, not on its
		// superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
