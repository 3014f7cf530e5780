/*
 * Robolectric tests of Locator and LocationServiceErrorMessages. fix advances the main looper
 * clock, simulates a GPS fix on the shadow LocationManager, then idles the looper so listeners
 * run. The tests check precise against randomly shifted positions, delivery of updates and
 * stopping them, the error string for each ConnectionResult code, and isKitKat against SDK_INT.
 */
package com.dratenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import com.dratenia.location.LocationServiceErrorMessages;
import com.dratenia.location.Locator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	final Context context = RuntimeEnvironment.getApplication();

	/** Sets a fix through Robolectric's LocationManager, a minute after the last one. */
	static Location fix(double lat, double lng) {
		shadowMainLooper().idleFor(Duration.ofMinutes(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowMainLooper().idle();
		return location;
	}

	@Test
	public void preciseAndRandomisedLocation() {
		Locator locator = new Locator(context);
		// Before any fix, both getters return null.
		assertNull(locator.getLatLng()); // not connected yet
		assertNull(locator.getLatLngPrecise());
		fix(50.45, 30.52);
		LatLng precise = locator.getLatLngPrecise();
		assertEquals(50.45, precise.latitude, 0);
		assertEquals(30.52, precise.longitude, 0);
		// Without precise mode, getLatLng is within 0.15 degrees of the fix and differs from it in
		// at least one coordinate; setPrecise(true) makes it return the exact fix.
		LatLng shifted = locator.getLatLng();
		assertEquals(50.45, shifted.latitude, 0.15);
		assertEquals(30.52, shifted.longitude, 0.15);
		assertTrue(shifted.latitude != 50.45 || shifted.longitude != 30.52);
		locator.setPrecise(true);
		assertEquals(50.45, locator.getLatLng().latitude, 0);
		assertEquals(30.52, locator.getLocation().getLongitude(), 0);
	}

	@Test
	public void updatesUntilStopped() {
		Locator locator = new Locator(context);
		List<Location> got = new ArrayList<Location>(), shifted = new ArrayList<Location>();
		// The listener gets the shifted location first and the precise one second; got keeps the
		// precise one and shifted keeps the other.
		locator.startUpdates((location, precise) -> { got.add(precise); shifted.add(location); });
		fix(1, 2);
		fix(3, 4);
		assertEquals(2, got.size());
		assertEquals(3, got.get(1).getLatitude(), 0);
		assertEquals(3, shifted.get(1).getLatitude(), 0.15);
		assertTrue(shifted.get(1).getLatitude() != 3 || shifted.get(1).getLongitude() != 4);
		// After stopUpdates, the fix at (5, 6) is not delivered.
		locator.stopUpdates();
		fix(5, 6);
		assertEquals(2, got.size());

		// Stopping before the looper has run must leave no GPS request registered once the looper
		// idles.
		Locator early = new Locator(context); // stopped before it connects
		early.startUpdates((location, precise) -> { });
		early.stopUpdates();
		shadowMainLooper().idle();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void errorStrings() {
		// Each pair maps a ConnectionResult code to its expected string resource; SUCCESS and the
		// unknown code 99 both fall back to connection_error_unknown.
		int[][] cases = {
				{ ConnectionResult.SERVICE_MISSING, R.string.connection_error_missing },
				{ ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, R.string.connection_error_outdated },
				{ ConnectionResult.SERVICE_DISABLED, R.string.connection_error_disabled },
				{ ConnectionResult.SIGN_IN_REQUIRED, R.string.connection_error_sign_in_required },
				{ ConnectionResult.INVALID_ACCOUNT, R.string.connection_error_invalid_account },
				{ ConnectionResult.RESOLUTION_REQUIRED, R.string.connection_error_needs_resolution },
				{ ConnectionResult.NETWORK_ERROR, R.string.connection_error_network },
				{ ConnectionResult.INTERNAL_ERROR, R.string.connection_error_internal },
				{ ConnectionResult.SERVICE_INVALID, R.string.connection_error_invalid },
				{ ConnectionResult.DEVELOPER_ERROR, R.string.connection_error_misconfigured },
				{ ConnectionResult.LICENSE_CHECK_FAILED, R.string.connection_error_license_check_failed },
				{ ConnectionResult.SUCCESS, R.string.connection_error_unknown },
				{ 99, R.string.connection_error_unknown } };
		for (int[] c : cases) {
			String text = LocationServiceErrorMessages.getErrorString(context, c[0]);
			assertEquals(context.getString(c[1]), text);
		}
	}

	@Test
	public void kitKat() {
		// The SDK level the test runs under counts as KitKat, and forcing SDK_INT to 18 makes
		// isKitKat false.
		assertTrue(Nine00SecondsSDK.isKitKat());
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		assertFalse(Nine00SecondsSDK.isKitKat());
	}
}
