/* Stand-in for the Google Play services client (not available here): receives fused location fixes. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
