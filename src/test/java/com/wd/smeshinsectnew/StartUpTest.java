/*
 * Checks the start-up screen after a save of level 7, 42 coins, 9 radars and 4 canons is written
 * before each launch. It covers which panels and buttons are shown, the counts read from the save,
 * and that the info, shop and new-game popups open and close.
 */
package com.wd.smeshinsectnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start-up screen and the dialogs that it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {
	private GameHost host;

	@Before
	public void launch() throws Exception {
		// The values are level, coins, radars and canons, in the order the start-up panel is
		// checked below.
		GameHost.writeSave(7, 42, 9, 4);
		host = GameHost.launch();
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void launchShowsStartUpPanelWithTheSavedCounts() {
		assertTrue(host.find(R.id.FrameLayoutStartUp).isShown());
		assertEquals(View.GONE, host.find(R.id.FrameLayoutGameOver).getVisibility());
		assertEquals(View.GONE, host.find(R.id.FrameLayoutResume).getVisibility());
		// Each start-up button must be visible and carry a non-empty label.
		for (int id : new int[] { R.id.buttonNewGame, R.id.buttonContinue, R.id.buttonShop,
				R.id.buttonExit }) {
			assertTrue(host.find(id).isShown());
			assertTrue(host.text(id).length() > 0);
		}
		assertTrue(host.find(R.id.imageButtonSound).getBackground() != null);
		assertTrue(host.find(R.id.imageButtonInfo).isShown());
		assertEquals("Level 7", host.text(R.id.textViewLevel));
		assertEquals("42", host.text(R.id.textViewBagCoins));
		assertEquals("9", host.text(R.id.textViewRadarCount));
		assertEquals("4", host.text(R.id.textViewCanonCount));
	}

	@Test
	public void newGameShopAndInfoDialogsOpenAndClose() {
		// Each pair holds the view that opens a popup and the button inside it that closes it.
		int[][] dialogs = { { R.id.imageButtonInfo, R.id.buttonGameInfoClose },
				{ R.id.buttonShop, R.id.buttonClose }, { R.id.buttonNewGame, R.id.buttonGameKeep } };
		for (int[] dialog : dialogs) {
			host.click(dialog[0]);
			// The latest popup must be showing and its close button labelled, and clicking that
			// button must dismiss it.
			PopupWindow popup = GameHost.popup();
			assertTrue(popup.isShowing());
			assertTrue(((TextView) popup.getContentView().findViewById(dialog[1])).getText().length() > 0);
			GameHost.clickInPopup(dialog[1]);
			assertFalse(popup.isShowing());
		}
	}
}
