/*
 * Stand-in for the Millennial Media ad request, which can't be had here: it keeps the user's
 * location that the game hands it, and nothing more.
 */
package com.millennialmedia.android;

import android.location.Location;

public class MMRequest {
	private static Location userLocation;

	public static void setUserLocation(Location location) {
		// Stored, never sent.
		userLocation = location;
	}
}
