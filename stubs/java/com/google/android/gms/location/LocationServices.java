/*
 * Stand-in for the Google Play services client (not available here): the fused location provider
 * hands on to Android's LocationManager, with updates delivered on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

	public static final Object API = "LocationServices.API";

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {

		private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		/** A copy of the newest last known location among the providers, as Play services sends one, or null. */
		public Location getLastLocation(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("GoogleApiClient is not connected yet.");
			}
			LocationManager manager = manager(client);
			Location last = null;
			for (String provider : manager.getAllProviders()) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			return last == null ? null : new Location(last);
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
			LocationManager manager = manager(client);
			android.location.LocationListener androidListener = listener::onLocationChanged;
			listeners.put(listener, androidListener);
			for (String provider : manager.getProviders(true)) {
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
					manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, androidListener,
							Looper.getMainLooper());
				}
			}
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener androidListener = listeners.remove(listener);
			if (androidListener != null) {
				manager(client).removeUpdates(androidListener);
			}
		}
	}
}
