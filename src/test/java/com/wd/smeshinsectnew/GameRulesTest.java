/*
 * Checks the rules that the jobs rest on: how many coins each insect style pays and how many
 * smashes it needs, when the painted area loses a level, that the painted share is the same at any
 * screen density, and that a touch circle is drawn. Most tests build a host from a save, place
 * insects through it and read the coin text after each smash. Two reach into SmeshInsectThread by
 * reflection: one replaces its insect team, and one calls its private drawing method on a bitmap.
 */
package com.wd.smeshinsectnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the jobs rest on: what a smash pays, and how a level is lost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
	private GameHost host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/**
	 * Smashes at (x, y) and then checks the bag text at once.
	 */
	private void smashAndExpect(int x, int y, String coins) {
		host.smash(x, y);
		assertEquals(coins, host.text(R.id.textViewBagCoins));
	}

	@Test
	public void eachInsectStylePaysItsCoinsAndTheLadybugCostsTenAndGivesFiveSeconds() throws Exception {
		host = GameHost.continueFrom(1, 100, 3, 5);
		host.placeInsect(1, 100, 300);
		host.placeInsect(4, 250, 300);
		Insect big = host.placeInsect(10, 400, 300);
		Insect hardbug = host.placeInsect(11, 550, 300);
		host.placeInsect(0, 700, 300);
		// The point (180,300) is 80 px from the style-1 insect and 70 px from the style-4 one, and
		// it pays nothing.
		smashAndExpect(180, 300, "100");
		smashAndExpect(100, 300, "101");
		// The style-4 insect pays 2 coins, taking the bag from 101 to 103.
		smashAndExpect(250, 300, "103");
		// The style-10 insect takes three smashes: the first two leave it standing and the third
		// pays 5.
		smashAndExpect(400, 300, "103");
		smashAndExpect(400, 300, "103");
		assertFalse(big.mSmashed);
		smashAndExpect(400, 300, "108");

		// With the count preset to 99, one more smash still leaves the hardbug standing, and the
		// next one pays 200.
		hardbug.mClickedCount = 99;
		smashAndExpect(550, 300, "108");
		assertFalse(hardbug.mSmashed);
		smashAndExpect(550, 300, "308");

		// Smashing the ladybug costs 10 coins, and scoreTime reads 35 straight after.
		smashAndExpect(700, 300, "298");
		assertEquals(35, MainActivity.scoreTime);
	}

	@Test
	public void aLevelIsLostOnlyWhenThePaintedAreaPassesTwentyPercentAndGivesBackItsCoins() throws Exception {
		host = GameHost.continueFrom(2, 10, 3, 5);
		host.placeInsect(1, 400, 300);
		host.smash(400, 300);
		// resetCoverArea sets the painted share directly. Exactly 20 is not enough to lose the
		// level.
		host.thread().resetCoverArea(20);
		GameHost.advance(2 * 1040);
		assertFalse(host.find(R.id.FrameLayoutGameOver).isShown());

		// At 20.1 the limit is passed, and two ticks bring up the game-over panel with no
		// next-level button and the fail cup.
		host.thread().resetCoverArea(20.1);
		GameHost.advance(2 * 1040);
		assertTrue(host.find(R.id.FrameLayoutGameOver).isShown());
		assertEquals(View.GONE, host.find(R.id.buttonNextLevel).getVisibility());
		assertEquals(GameJobsTest.FAIL,
				GameHost.shapeColour(host.find(R.id.imageViewCup).getBackground()));
		// The coin earned in the lost level is taken back, 11 to 10, and the save stays as it was
		// loaded.
		assertEquals("10", host.text(R.id.textViewBagCoins));
		assertArrayEquals(new int[] { 2, 10, 3, 5 }, GameHost.readSave());
	}

	@Test
	public void thePaintedShareOfTheGroundIsTheSameAtEveryScreenDensity() throws Exception {
		host = GameHost.launch();
		// At the default density, one step of 3500 paints 5.0 percent of the ground.
		assertEquals(5.0, coverOfOneStep(3500), 0);
		// onCreate sets 16 on an xhdpi screen, where a step and the brush are 16/12 as wide.
		MainActivity.dpiType = 16;
		assertEquals(5.0, coverOfOneStep(3500 * 16 / 12.0), 0);
	}

	/** The share of the ground that a new thread reports after one step of a small insect. */
	@SuppressWarnings("unchecked")
	private double coverOfOneStep(double step) throws Exception {
		// The thread is built on the host's holder and activity but never started, so the single
		// updateInsects call below is the only thing that moves its insect.
		SmeshInsectThread thread = new SmeshInsectThread(host.view.getHolder(), host.activity,
				new Handler(), SmeshInsectThread.STATE_RUNNING);
		Vector<Insect> team = (Vector<Insect>) GameHost.field(thread, "mInsectTeam");
		// The team is emptied so that the one insect added below is the only one counted.
		team.clear();
		Insect insect = new Insect();
		insect.mStyle = 1;
		insect.mDrawY = 300;
		insect.mStepX = step;
		insect.mStepY = 0;
		team.add(insect);
		thread.updateInsects();
		return thread.getCoverArea();
	}

	@Test
	public void aTouchIsShownByItsCircleInTheFrameThatFollows() throws Exception {
		host = GameHost.continueFrom(2, 0, 3, 5);
		host.placeInsect(1, 100, 100);
		host.stop();
		host.touch(400, 300);
		Bitmap frame = Bitmap.createBitmap(host.view.getWidth(), host.view.getHeight(),
				Bitmap.Config.ARGB_8888);
		// doDraw is private, so reflection calls it on a canvas over a bitmap of the view's size.
		Method draw = SmeshInsectThread.class.getDeclaredMethod("doDraw", Canvas.class);
		draw.setAccessible(true);
		draw.invoke(host.thread(), new Canvas(frame));
		// The smash circle, 60 px round at hdpi, is drawn in yellow.
		int ring = frame.getPixel(460, 300);
		// The pixel 60 px to the right of the touch at (400,300) must be close to yellow: red and
		// green above 224, blue below 64.
		assertTrue(Color.red(ring) > 224 && Color.green(ring) > 224 && Color.blue(ring) < 64);
	}
}
