package com.wd.smeshinsectnew;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the game in Robolectric, runs it for -Dseconds (3 by default) and writes
 * what the screen shows to target/smeshinsect-start.png. Its name keeps the test run from
 * picking it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
	@Test
	public void start() throws Exception {
		GameHost host = GameHost.launch();
		try {
			// The property is in whole seconds and runFor in milliseconds: -Dseconds=10 runs
			// 10000.
			GameHost.runFor(Integer.getInteger("seconds", 3) * 1000L);
			File png = host.screenshot(new File("target/smeshinsect-start.png"));
			System.out.println("Screen written to " + png.getAbsolutePath());
		} finally {
			host.stop();
		}
	}
}
