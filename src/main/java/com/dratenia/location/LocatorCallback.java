/*
 * Receives each location update as a possibly shifted fix together with the unshifted fix.
 */
package com.dratenia.location;

import android.location.Location;

public interface LocatorCallback {
	public void onLocationChanged(Location location, Location preciseLocation);
}
