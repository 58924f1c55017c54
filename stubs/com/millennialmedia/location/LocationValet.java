/*
 * Stand-in for the Millennial Media location helper, which can't be had here. startAquire and
 * stopAquire switch it on and off; it reads no device location and makes none up, so its
 * listener is never called.
 */
package com.millennialmedia.location;

import android.content.Context;
import android.location.Location;

public class LocationValet {
	public interface ILocationValetListener {
		void onBetterLocationFound(Location location);
	}

	private final ILocationValetListener listener;
	private boolean acquiring;

	public LocationValet(Context context, ILocationValetListener listener) {
		this.listener = listener;
	}

	/**
	 * Always true; useGps is ignored.
	 */
	public boolean startAquire(boolean useGps) {
		acquiring = true;
		return true;
	}

	public void stopAquire() {
		acquiring = false;
	}
}
