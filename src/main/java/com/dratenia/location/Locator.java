package com.dratenia.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

/**
 * Keeps two views of the device position. preciseLocation is the fix as reported. currentLocation
 * is shifted by a random offset unless precise mode is on.
 */
public class Locator implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	
	/**
	 * Offset span in degrees. Each coordinate moves by at most ±0.15 degrees.
	 */
	private static final double kImpreciseLocRange = 0.3;

	private static Locator instance;
	
	// A request to connect to Location Services
	private LocationRequest mLocationRequest;

	private GoogleApiClient googleApiClient;

	/*
	 * Note if updates have been turned on. Starts out as "false".
	 */
	boolean mUpdatesRequested = false;
	private Context context;

	private Location currentLocation;
	
	private Location preciseLocation;
	private boolean periodicUpdatesStarted = false;
	private LocatorCallback callback;

	private boolean apiClientConnected = false;

	private boolean needToStartPeriodicUpdatesAfterConnect = false;
	
	private boolean precise = false;
	
	/**
	 * The client connects asynchronously. Periodic updates can only start after onConnected, so
	 * startUpdates may defer them. The update interval is 60 s, and 59 s is the fastest accepted
	 * rate.
	 */
	public Locator(Context context) {
		this.context = context;
		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		// Set the update interval to one minute
		mLocationRequest.setInterval(60000);
		// Use balanced power accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Set the fastest update interval to 59 seconds
		mLocationRequest.setFastestInterval(59000);

		mUpdatesRequested = false;
		googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		googleApiClient.connect();
	}

	/**
	 * Fetches the last fix and shifts it again on every call. If Play Services is unavailable or the
	 * client has not connected yet, it returns the last cached value, which may be null.
	 */
	public Location getLocation() {
		if (servicesConnected() && apiClientConnected) {
			currentLocation = LocationServices.FusedLocationApi
					.getLastLocation(googleApiClient);
			randomizeCurrentLocation();
			return currentLocation;
		}
		return currentLocation;

	}
	
	public Location getPreciseLocation() {
		if (servicesConnected() && apiClientConnected) {
			preciseLocation = LocationServices.FusedLocationApi
					.getLastLocation(googleApiClient);
			return preciseLocation;
		}
		return preciseLocation;

	}
	
	/*
	 * Shifts the current location by a random offset of up to half the
	 * imprecise range in each direction, unless precise mode is on.
	 */
	private void randomizeCurrentLocation() {
		// A null fix is left as null and is not shifted.
		if(precise || currentLocation == null) {
			return;
		}
		double randomLat = Math.random();
		double randomLong = Math.random();
		// count latitude and longitude with offset
		currentLocation.setLatitude(currentLocation.getLatitude() + kImpreciseLocRange * (randomLat - 0.5));
		currentLocation.setLongitude(currentLocation.getLongitude() + kImpreciseLocRange * (randomLong - 0.5));
	}
	
	public LatLng getLatLng() {
		getLocation();
		// You need to check if currentLocation isn't null.
		if (currentLocation == null) {
			return null;
		}
		return new LatLng(currentLocation.getLatitude(),
				currentLocation.getLongitude());
	}
	
	public LatLng getLatLngPrecise() {
		getPreciseLocation();
		// You need to check if preciseLocation isn't null.
		if (preciseLocation == null) {
			return null;
		}
		return new LatLng(preciseLocation.getLatitude(),
				preciseLocation.getLongitude());
	}

	/**
	 * Checks only that Play Services is available on the device, not that googleApiClient has
	 * finished connecting.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// Continue
			return true;
		}
		return false;
	}

	/**
	 * Replaces any earlier callback. If the client is not connected yet, the start is deferred
	 * until onConnected.
	 */
	public void startUpdates(LocatorCallback client) {
		callback = client;
		if(apiClientConnected) {
			startPeriodicUpdates();
		}
		needToStartPeriodicUpdatesAfterConnect = !apiClientConnected;
	}
	
	public void stopUpdates() {
		callback = null;
		needToStartPeriodicUpdatesAfterConnect = false;
		stopPeriodicUpdates();
	}
	
	/**
	 * In response to a request to start updates, send a request to Location
	 * Services
	 */
	private void startPeriodicUpdates() {
		// This guard keeps repeated starts from registering the listener more than once.
		// stopPeriodicUpdates mirrors it.
		if(periodicUpdatesStarted) {
			return;
		}
		periodicUpdatesStarted = true;
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
				mLocationRequest, this);
	}

	/**
	 * In response to a request to stop updates, send a request to Location
	 * Services
	 */
	private void stopPeriodicUpdates() {
		if(!periodicUpdatesStarted) {
			return;
		}
		periodicUpdatesStarted = false;
		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
				this);
	}

	// Implementation of OnConnectionFailedListener.onConnectionFailed()
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/*
	 * Called by Location Services when the request to connect the client
	 * finishes successfully. At this point, you can request the current
	 * location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle data) {
		// The flag is set before the deferred start so a later startUpdates call runs immediately.
		apiClientConnected = true;
		if(needToStartPeriodicUpdatesAfterConnect){
			startPeriodicUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	public void onLocationChanged(Location location) {
		preciseLocation = location;
		// The copy is shifted, so preciseLocation keeps the unshifted fix.
		currentLocation = new Location(preciseLocation);
		randomizeCurrentLocation();
		if(callback != null) {
			// The first argument is the shifted fix, unless precise mode is on. The second is the
			// unshifted fix.
			callback.onLocationChanged(currentLocation, preciseLocation);
		}
		
	}

	public boolean isPrecise() {
		return precise;
	}

	public void setPrecise(boolean precise) {
		this.precise = precise;
	}
}
