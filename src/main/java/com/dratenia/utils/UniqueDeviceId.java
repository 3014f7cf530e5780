/*
 * Stores the device's Android ID in a static field when init is called with a context.
 */
package com.dratenia.utils;

import android.content.Context;
import android.provider.Settings;

public class UniqueDeviceId {

	private static String deviceId;

	/**
	 * Reads the device id (Settings.Secure.ANDROID_ID).
	 */
	public static void init(Context context) {
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
