package com.drataza;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Loads the engine's native libraries once for every class that needs them.
 */
public final class LVLibraryLoader {

	private static String logTag = "LVLibraryLoader";

	private static final String engineLibraryName = "drataza_lvmediaplayer";
	private static final String codecsLibraryName = "drataza_hwcodecs";

	private static boolean librariesLoaded = false;

	private LVLibraryLoader() {
	}

	/**
	 * Loads the hardware codecs library and the engine library, once.
	 * @return true when both are loaded
	 */
	public static synchronized boolean loadLibraries() {
		// The flag is set only after both loads succeed, so a failed attempt is tried again on the
		// next call.
		if (!librariesLoaded) {
			try {
				// The codecs library loads first; if it throws, the engine library is not
				// attempted and false is returned.
				System.loadLibrary(codecsLibraryName);
				System.loadLibrary(engineLibraryName);
				librariesLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				Log.e(logTag, "loadLibraries failed: " + e.getMessage());
			}
		}
		return librariesLoaded;
	}

	/**
	 * Both aliases go through the same synchronized once-only load, so calling either in any order
	 * loads nothing twice.
	 */
	public static boolean loadLibrary() {
		return loadLibraries();
	}

	public static void loadLibrariesIfNeeded() {
		loadLibraries();
	}

	/**
	 * Amlogic boards report their SoC family ("amlogic", "meson...") as the hardware name.
	 */
	public static boolean isAmlogicDevice() {
		String hardware = (Build.HARDWARE != null) ? Build.HARDWARE.toLowerCase(Locale.US) : "";
		return hardware.contains("amlogic") || hardware.startsWith("meson");
	}

	/**
	 * Name of the hardware codecs library, without the "lib" prefix and ".so" suffix.
	 */
	public static String getCodecsLibraryName() {
		return codecsLibraryName;
	}
}
