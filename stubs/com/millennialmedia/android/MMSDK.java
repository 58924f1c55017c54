/*
 * Stand-in for the Millennial Media ad SDK, which can't be had here. It is not the SDK: it serves
 * no ads and talks to no server; it only holds what the game calls on it.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.view.View;

public final class MMSDK {
	private static final int DEFAULT_AD_ID = View.generateViewId();

	private MMSDK() {
	}

	/**
	 * An empty body: nothing is set up.
	 */
	public static void initialize(Context context) {
	}

	/** An id from the platform's generator, which no id in the game's resources can take. */
	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
