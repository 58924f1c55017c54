/*
 * Drives MainActivity through GameHost with one player job per test: starting or continuing a
 * game, winning a level, the pause routes, the radar and canon tools, the coin shop, the sound
 * switch, the exit dialog and the options menu. Each test builds its own host, either from a plain
 * launch or from a save given as level, coins, radars and canons, and the shared @After stops it.
 * The assertions read the texts and visibilities on screen, the saved array, and the static flags
 * that MainActivity keeps. GameHost.advance moves the game clock, and in these tests each 1040 of
 * it takes one second off the level timer.
 */
package com.wd.smeshinsectnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job that the player can do, through MainActivity as the game joins it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameJobsTest {
	/**
	 * Background colour of the cup picture after a won level. FAIL is the colour that
	 * GameRulesTest expects after a lost one.
	 */
	static final int CUP = 0xffe0b000;
	static final int FAIL = 0xff707070;
	/**
	 * Every test assigns this before anything else, because stop() dereferences it after each
	 * test.
	 */
	private GameHost host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void newGameKeepStartsLevelOneAndClearLetsItsWinOverwriteTheSave() throws Exception {
		// The save holds level, coins, radars and canons, so level 4 is stored here.
		GameHost.writeSave(4, 0, 3, 5);
		host = GameHost.launch();
		// With false the save is kept. The game still starts at level 1, but winning it leaves the
		// stored level at 4.
		host.newGame(false);
		assertEquals("Level 1", host.text(R.id.textViewLevel));
		assertFalse(host.find(R.id.FrameLayoutStartUp).isShown());
		host.playToEnd();
		assertEquals(4, GameHost.readSave()[0]);

		host.click(R.id.buttonHome);
		// With true the save is cleared, so winning level 1 now writes level 2.
		host.newGame(true);
		assertEquals("Level 1", host.text(R.id.textViewLevel));
		host.playToEnd();
		assertEquals(2, GameHost.readSave()[0]);
	}

	@Test
	public void continueStartsAtTheSavedLevelWithTheSavedCoinsAndTools() throws Exception {
		// continueFrom takes the same four values as writeSave, and the game starts running at
		// once with each of them shown.
		host = GameHost.continueFrom(3, 120, 7, 2);
		assertEquals("Level 3", host.text(R.id.textViewLevel));
		assertEquals("120", host.text(R.id.textViewBagCoins));
		assertEquals("7", host.text(R.id.textViewRadarCount));
		assertEquals("2", host.text(R.id.textViewCanonCount));
		assertEquals(View.GONE, host.find(R.id.FrameLayoutStartUp).getVisibility());
		assertEquals(SmeshInsectThread.STATE_RUNNING, host.thread().getGameState());
	}

	@Test
	public void aLevelIsPlayedAndWonWhenTheTimeRunsOut() throws Exception {
		host = GameHost.launch();
		host.newGame(false);
		// A style-1 insect pays one coin, so the bag goes from 0 to 1.
		host.placeInsect(1, 400, 300);
		host.smash(400, 300);
		assertEquals("1", host.text(R.id.textViewBagCoins));
		// Three ticks of 1040 take the level-1 clock from 30 to 27, and the level is not over yet.
		GameHost.advance(3 * 1040);
		assertEquals("27", host.text(R.id.textViewTime));
		assertFalse(host.find(R.id.FrameLayoutGameOver).isShown());

		host.playToEnd();
		assertTrue(host.find(R.id.FrameLayoutGameOver).isShown());
		assertEquals("1", host.text(R.id.textViewCoins));
		assertEquals(CUP, GameHost.shapeColour(host.find(R.id.imageViewCup).getBackground()));
		// A launch with no written save holds 3 radars and 5 canons. The win stores level 2
		// together with the one coin earned.
		assertArrayEquals(new int[] { 2, 1, 3, 5 }, GameHost.readSave());
	}

	@Test
	public void gameOverPanelRetriesWithTheLevelsCoinsGoesOnAndGoesHome() throws Exception {
		host = GameHost.continueFrom(1, 10, 3, 5);
		host.placeInsect(1, 400, 300);
		// The smash lifts the bag from 10 to 11 during the level.
		host.smash(400, 300);
		host.playToEnd();
		assertEquals("11", host.text(R.id.textViewBagCoins));

		// Replay restarts the same level and takes back the coins it earned, so 11 drops to 10.
		host.click(R.id.buttonReplay);
		assertEquals(View.GONE, host.find(R.id.FrameLayoutGameOver).getVisibility());
		assertEquals("Level 1", host.text(R.id.textViewLevel));
		assertEquals("10", host.text(R.id.textViewBagCoins));
		host.playToEnd();

		// After the replayed level is won, this button moves on to level 2.
		host.click(R.id.buttonNextLevel);
		assertEquals("Level 2", host.text(R.id.textViewLevel));
		host.playToEnd();

		host.click(R.id.buttonHome);
		assertTrue(host.find(R.id.FrameLayoutStartUp).isShown());
		assertEquals(View.GONE, host.find(R.id.FrameLayoutGameOver).getVisibility());
	}

	@Test
	public void aCoinLevelCollectsACoinATapUntilTheTimeRunsOut() throws Exception {
		// Level 5 is a coin level: its clock starts at 15 and its area progress bar is hidden.
		host = GameHost.continueFrom(5, 0, 3, 5);
		assertEquals("15", host.text(R.id.textViewTime));
		assertEquals(View.INVISIBLE, host.find(R.id.progressBarArea).getVisibility());
		for (int i = 0; i < 3; i++) {
			// The taps land at x 100, 300 and 500 with no insect placed, and each one still earns
			// one coin.
			host.touch(100 + 200 * i, 300);
		}
		GameHost.idle();
		assertEquals("3", host.text(R.id.textViewBagCoins));

		host.playToEnd();
		assertTrue(host.find(R.id.FrameLayoutGameOver).isShown());
		// A coin level offers no replay. Winning it saves level 6 with the three coins.
		assertEquals(View.GONE, host.find(R.id.buttonReplay).getVisibility());
		assertArrayEquals(new int[] { 6, 3, 3, 5 }, GameHost.readSave());
	}

	@Test
	public void pauseIconBackKeyAndLostFocusPauseTheGameUntilResumeOrHome() throws Exception {
		host = GameHost.launch();
		host.newGame(false);
		host.click(R.id.imageViewPause);
		assertTrue(host.find(R.id.FrameLayoutResume).isShown());
		assertEquals(SmeshInsectThread.STATE_PAUSE, host.thread().getGameState());
		// While the game is paused, three ticks leave the clock at 30.
		GameHost.advance(3 * 1040);
		assertEquals("30", host.text(R.id.textViewTime));
		host.click(R.id.buttonResume);
		assertEquals(View.GONE, host.find(R.id.FrameLayoutResume).getVisibility());
		assertEquals(SmeshInsectThread.STATE_RUNNING, host.thread().getGameState());

		// The back key and a loss of window focus each reopen the resume panel, just as the pause
		// icon does.
		host.activity.onBackPressed();
		assertTrue(host.find(R.id.FrameLayoutResume).isShown());
		host.click(R.id.buttonResume);
		host.activity.onWindowFocusChanged(false);
		assertTrue(host.find(R.id.FrameLayoutResume).isShown());

		// The home button on the resume panel closes that panel and shows the start-up screen.
		host.click(R.id.buttonHomeSecond);
		assertEquals(View.GONE, host.find(R.id.FrameLayoutResume).getVisibility());
		assertTrue(host.find(R.id.FrameLayoutStartUp).isShown());
	}

	@Test
	public void radarWidensTheSmashForFifteenSecondsButSparesTheLadybug() throws Exception {
		host = GameHost.continueFrom(1, 0, 3, 5);
		// The ladybug sits about 153 px from the radar smash at (550,130) and the insect about 227
		// px from it, yet only the insect is paid.
		Insect ladybug = host.placeInsect(0, 400, 100);
		host.placeInsect(1, 400, 300);
		// Without the radar, a smash 150 px to the side of the insect misses.
		host.smash(550, 300);
		assertEquals("0", host.text(R.id.textViewBagCoins));

		// Using a radar turns it on and takes one from the count at once, 3 to 2, both on screen
		// and in the save.
		host.click(R.id.imageViewToolRadar);
		assertTrue(MainActivity.radarOn);
		assertEquals("2", host.text(R.id.textViewRadarCount));
		assertEquals(2, GameHost.readSave()[2]);
		host.smash(550, 130);
		assertEquals("1", host.text(R.id.textViewBagCoins));
		assertFalse(ladybug.mSmashed);

		// After fourteen ticks the radar is still on, and the fifteenth tick turns it off.
		GameHost.advance(14 * 1040);
		assertTrue(MainActivity.radarOn);
		GameHost.advance(1040);
		assertFalse(MainActivity.radarOn);
	}

	@Test
	public void noRadarIsUsedWhenNoneIsLeft() throws Exception {
		// The save holds zero radars, so the click neither turns the radar on nor changes the
		// count.
		host = GameHost.continueFrom(1, 0, 0, 5);
		host.click(R.id.imageViewToolRadar);
		assertFalse(MainActivity.radarOn);
		assertEquals("0", host.text(R.id.textViewRadarCount));
	}

	@Test
	public void canonSmashesEveryInsectButTheLadybugForFiveSeconds() throws Exception {
		host = GameHost.continueFrom(1, 0, 3, 5);
		Insect ladybug = host.placeInsect(0, 200, 200);
		host.placeInsect(3, 400, 300);
		// Firing the canon takes one from the count at once, 5 to 4, both on screen and in the
		// save.
		host.click(R.id.imageViewToolCanon);
		assertEquals("4", host.text(R.id.textViewCanonCount));
		assertEquals(4, GameHost.readSave()[3]);
		// Within two frames the style-3 insect is smashed and pays 2 coins, while the ladybug is
		// left standing.
		host.awaitFrames(2);
		GameHost.idle();
		assertEquals("2", host.text(R.id.textViewBagCoins));
		assertFalse(ladybug.mSmashed);

		// After four ticks the canon is still on, and the fifth tick turns it off.
		GameHost.advance(4 * 1040);
		assertTrue(MainActivity.canonOn);
		GameHost.advance(1040);
		assertFalse(MainActivity.canonOn);
	}

	@Test
	public void coinsAreExchangedForARadarAt500AndACanonAt350() throws Exception {
		// With 950 coins, a radar at 500 leaves 450, and a canon at 350 then leaves 100.
		GameHost.writeSave(1, 950, 3, 5);
		host = GameHost.launch();
		host.click(R.id.imageViewExchangeRadar);
		assertEquals("450", host.text(R.id.textViewBagCoins));
		assertEquals("4", host.text(R.id.textViewRadarCount));
		host.click(R.id.imageViewExchangeCanon);
		assertEquals("100", host.text(R.id.textViewBagCoins));
		assertArrayEquals(new int[] { 1, 100, 4, 6 }, GameHost.readSave());

		// With 100 left neither tool can be bought. Each click shows its own toast and changes no
		// count.
		host.click(R.id.imageViewExchangeCanon);
		assertEquals(host.activity.getString(R.string.text_notEnoughCanon),
				ShadowToast.getTextOfLatestToast());
		assertEquals("6", host.text(R.id.textViewCanonCount));
		host.click(R.id.imageViewExchangeRadar);
		assertEquals(host.activity.getString(R.string.text_notEnoughRadar),
				ShadowToast.getTextOfLatestToast());
		assertEquals("100", host.text(R.id.textViewBagCoins));
	}

	@Test
	public void soundButtonSwitchesSoundAndItsPictureAndSurvivesRecreation() throws Exception {
		host = GameHost.launch();
		// Only the difference between the on and off pictures is checked, not a fixed colour.
		int on = GameHost.shapeColour(host.find(R.id.imageButtonSound).getBackground());
		host.click(R.id.imageButtonSound);
		assertFalse(MainActivity.soundOn);
		int off = GameHost.shapeColour(host.find(R.id.imageButtonSound).getBackground());
		assertTrue(on != off);

		host.stop();
		// The recreated activity must still show the off picture, and one click turns both the
		// sound and the picture back on.
		MainActivity recreated = host.controller.recreate().get();
		View sound = recreated.findViewById(R.id.imageButtonSound);
		assertEquals(off, GameHost.shapeColour(sound.getBackground()));
		sound.performClick();
		assertTrue(MainActivity.soundOn);
		assertEquals(on, GameHost.shapeColour(sound.getBackground()));
	}

	@Test
	public void exitAsksFirstAndCancelStays() throws Exception {
		host = GameHost.launch();
		host.click(R.id.buttonExit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel closes the dialog and leaves the activity running. Confirming below finishes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GameHost.idle();
		assertFalse(dialog.isShowing());
		assertFalse(host.activity.isFinishing());

		host.click(R.id.buttonExit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.idle();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void optionsMenuInflates() throws Exception {
		host = GameHost.launch();
		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, and that
		// method must return true.
		Menu menu = new PopupMenu(host.activity, host.view).getMenu();
		assertTrue(host.activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
	}
}
