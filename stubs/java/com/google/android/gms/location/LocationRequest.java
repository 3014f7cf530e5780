/* Stand-in for the Google Play services client (not available here): how often updates are wanted. */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long fastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/** Only the fastest interval reaches LocationManager here. */
	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	long getFastestInterval() {
		return fastestInterval;
	}
}
