/*
 * Maps a Google Play Services ConnectionResult error code to a localized message from the app's
 * string resources.
 */
package com.dratenia.location;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.dratenia.R;

/**
 * Provides error messages for Google Play Services relating errors, using the
 * <code>ConnectionResult</code> error code.
 */
public class LocationServiceErrorMessages {
	/**
	 * Private, so the class is used only through its static method.
	 */
	private LocationServiceErrorMessages() {
	}

	/**
	 * mContext must be non-null, because its resources are read before the code is checked. Each
	 * listed code maps to one string; for example, ConnectionResult.NETWORK_ERROR gives
	 * R.string.connection_error_network.
	 */
	public static String getErrorString(Context mContext, int errorCode) {
		Resources mResources = mContext.getResources();
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
			return mResources.getString(R.string.connection_error_missing);
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			return mResources.getString(R.string.connection_error_outdated);
		case ConnectionResult.SERVICE_DISABLED:
			return mResources.getString(R.string.connection_error_disabled);
		case ConnectionResult.SIGN_IN_REQUIRED:
			return mResources
					.getString(R.string.connection_error_sign_in_required);
		case ConnectionResult.INVALID_ACCOUNT:
			return mResources.getString(R.string.connection_error_invalid_account);
		case ConnectionResult.RESOLUTION_REQUIRED:
			return mResources
					.getString(R.string.connection_error_needs_resolution);
		case ConnectionResult.NETWORK_ERROR:
			return mResources.getString(R.string.connection_error_network);
		case ConnectionResult.INTERNAL_ERROR:
			return mResources.getString(R.string.connection_error_internal);
		case ConnectionResult.SERVICE_INVALID:
			return mResources.getString(R.string.connection_error_invalid);
		case ConnectionResult.DEVELOPER_ERROR:
			return mResources
					.getString(R.string.connection_error_misconfigured);
		case ConnectionResult.LICENSE_CHECK_FAILED:
			return mResources
					.getString(R.string.connection_error_license_check_failed);
		// Any other code, including SUCCESS, falls back to the generic unknown-error string.
		default:
			return mResources.getString(R.string.connection_error_unknown);
		}
	}
}
