/*
 * Plays one level to its end, starts the next, then pauses and resumes, each time waiting for the
 * drawing thread to post new frames. It then checks that the thread exits once told to stop.
 */
package com.wd.smeshinsectnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The drawing thread sees the state that the main thread sets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingThreadTest {
	@Test
	public void surfaceDrawsAgainAfterLevelEndAndPauseAndTheThreadStops() throws Exception {
		GameHost host = GameHost.launch();
		host.newGame(false);
		host.awaitFrames(2);
		host.playToEnd();
		assertTrue(host.find(R.id.FrameLayoutGameOver).isShown());
		// Gives the drawing thread real time to run while the game-over panel shows, before the
		// next level starts.
		Thread.sleep(500);

		host.click(R.id.buttonNextLevel);
		assertEquals("Level 2", host.text(R.id.textViewLevel));
		host.awaitFrames(3);

		host.click(R.id.imageViewPause);
		assertEquals(View.VISIBLE, host.find(R.id.FrameLayoutResume).getVisibility());
		Thread.sleep(500);
		host.click(R.id.buttonResume);
		host.awaitFrames(3);

		SmeshInsectThread thread = host.thread();
		// setRunning(false) lets the drawing loop end, and join waits up to five seconds for it.
		thread.setRunning(false);
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
