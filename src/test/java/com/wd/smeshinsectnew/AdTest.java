/*
 * Checks with Robolectric that the game-over panel holds exactly one banner view, 320 dp wide, and
 * that the activity's location helper stops acquiring on pause and starts again on resume.
 */
package com.wd.smeshinsectnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The banner ad on the game-over panel, and the location helper that pause and resume drive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdTest {
	@Test
	public void bannerStandsOnTheGameOverPanelAndLocationFollowsPauseAndResume() throws Exception {
		GameHost host = GameHost.launch();
		try {
			RelativeLayout adLayout = (RelativeLayout) host.find(R.id.adLayout_next_level_page);
			assertEquals(1, adLayout.getChildCount());
			MMAdView banner = (MMAdView) adLayout.getChildAt(0);
			// 320 dp converted with the test display's metrics, so the check holds at any screen
			// density.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320,
					host.activity.getResources().getDisplayMetrics());
			assertEquals(width, banner.getLayoutParams().width);
			assertTrue(host.find(banner.getId()) == banner);

			// Private fields read by reflection through GameHost.field, so these names must match
			// the game's code.
			Object location = GameHost.field(host.activity, "locationValet");
			assertTrue((Boolean) GameHost.field(location, "acquiring"));
			host.controller.pause();
			assertFalse((Boolean) GameHost.field(location, "acquiring"));
			host.controller.resume();
			assertTrue((Boolean) GameHost.field(location, "acquiring"));
		} finally {
			// Stops the drawing thread even when an assertion fails, so it does not outlive the
			// test.
			host.stop();
		}
	}
}
