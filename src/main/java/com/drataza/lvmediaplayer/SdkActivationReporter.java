package com.drataza.lvmediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Tells whether the activation of this SDK version has still to be reported for this device.
 */
final class SdkActivationReporter {

	private final Context context;
	private final String uniqueId;
	private final String sdkVersion;

	SdkActivationReporter(Context context, String uniqueId, String sdkVersion) {
		this.context = context;
		this.uniqueId = uniqueId;
		this.sdkVersion = sdkVersion;
	}

	/**
	 * True the first time for a unique id and SDK version, false after; the caller sends the
	 * activation report.
	 */
	boolean sendActivationIfRequired() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The key holds both the unique id and the SDK version, so a new SDK version is reported
		// again on the same device.
		String key = "qpactivation_" + uniqueId + "_" + sdkVersion;
		if (preferences.getBoolean(key, false)) {
			return false;
		}
		// The flag is written synchronously before the caller sends anything, so a later call
		// returns false even if that send fails.
		preferences.edit().putBoolean(key, true).commit();
		return true;
	}
}
