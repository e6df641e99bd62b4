package com.drataza;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.drataza.deviceadaptation.LVDeviceAdaptation;
import com.drataza.lvmediaplayer.LVFragmentationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LVSystemInfoRetriever {

	private static volatile LVSystemInfo cachedSystemInfo = null;
	private static boolean benchmarksExecuted = false;

	private static native boolean _isAmlogicDecoderEnabled(Object cachedSystemInfo);
	private static native int _getCodecsType(Object cachedSystemInfo);
	
	/**
	 * Returns the cached info once it has been built with a context. Without a context nothing is
	 * cached, and a new, partly filled object is returned on every call.
	 */
	public static LVSystemInfo getSystemInfo(Context context) {
		if (cachedSystemInfo == null) {
			if( context == null) {
				/* without a context the retrieved details are not cached */
				LVSystemInfo systemInfo = new LVSystemInfo();
				populateSystemInfo(null, systemInfo);
				return systemInfo;
			}
			else {
				// The object is cached only once it is filled, so no other thread sees it partly
				// filled. Only the cached object gets the codec type exception; the uncached object
				// built without a context leaves it unset.
				LVSystemInfo systemInfo = new LVSystemInfo();
				populateSystemInfo(context, systemInfo);
				systemInfo.codecTypeException = LVFragmentationManager.getCodecTypeException(context, false);
				cachedSystemInfo = systemInfo;
			}
		}
		else if(context != null) {
			// The exception is refreshed on every call with a context, so a cached object still
			// picks up changes reported by the fragmentation manager.
			cachedSystemInfo.codecTypeException = LVFragmentationManager.getCodecTypeException(
					context, false);
			
			// A codec name still missing after a first attempt without a context is retried here,
			// because the fallback lookup needs a context.
			if (cachedSystemInfo.codecName == null) {
				detectCodecInfo(context, cachedSystemInfo);
			}
		}
		return cachedSystemInfo;
	}
	

	/**
	 * Each step catches its own failures, so a failed step leaves its fields unset and the later
	 * steps still run.
	 */
	private static void populateSystemInfo(Context context, LVSystemInfo systemInformation) {
		// Codec detection runs first and handles a null context itself. The screen block below
		// throws on a null context and is skipped by its catch, leaving the screen size unset.
		detectCodecInfo(context, systemInformation);

		/* Get Width/Height of the device. */
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Display d = windowMgr.getDefaultDisplay();
				d.getRealMetrics(metrics);
				systemInformation.screenWidth = metrics.widthPixels;
				systemInformation.screenHeight = metrics.heightPixels;
			} else {
				// Was not available prior to 17, use reflection
				try {
					Method mRealWidth = Display.class.getMethod("getRawWidth");
					Method mRealHeight = Display.class.getMethod("getRawHeight");
					Display display = windowMgr.getDefaultDisplay();
					systemInformation.screenWidth = (Integer) mRealWidth.invoke(display);
					systemInformation.screenHeight = (Integer) mRealHeight.invoke(display);
				}
				catch (Exception e) {
					Display d = windowMgr.getDefaultDisplay();
					d.getMetrics(metrics);
					// Width and height are read crosswise here, but the swap below leaves the
					// result the same.
					systemInformation.screenWidth = metrics.heightPixels;
					systemInformation.screenHeight = metrics.widthPixels;
				}
			}
			
			// Stores the screen size as landscape, with width at least height. For example,
			// 1080x1920 becomes 1920x1080.
			if (systemInformation.screenHeight > systemInformation.screenWidth) {
				int tempVal = systemInformation.screenHeight;
				systemInformation.screenHeight = systemInformation.screenWidth;
				systemInformation.screenWidth = tempVal;
			}
		}
		catch (Exception e) {
			Log.e("LVSystemInfoRetriever", "Exception when retrieving WindowManager info " + e.getMessage());
		}
		
		/* Get the Android SDK version. */
		systemInformation.androidVersion = Build.VERSION.SDK_INT;
		
		/* Get the devices*/
		systemInformation.deviceModel = Build.MODEL;
		systemInformation.deviceManufacturer = Build.MANUFACTURER;
		systemInformation.deviceProduct = Build.PRODUCT;
		systemInformation.deviceBrand = Build.BRAND;
		systemInformation.deviceName = Build.DEVICE;
		systemInformation.deviceBoard = Build.BOARD;
		
		readOsArch(systemInformation);
		
		// get the device platform
		systemInformation.devicePlatform = readBuildProperty("ro.mediatek.platform");
		// A value of one character or less counts as missing, so the next property is tried.
		if( ( systemInformation.devicePlatform == null ) || ( systemInformation.devicePlatform.length() <= 1 ) ) {
			systemInformation.devicePlatform = readBuildProperty("ro.chipname");
		}
		if( ( systemInformation.devicePlatform == null ) || ( systemInformation.devicePlatform.length() <= 1 ) ) {
			systemInformation.devicePlatform = readBuildProperty("ro.board.platform");
		}
		// A property that is present but one character long is kept, and only null becomes
		// "unknown".
		if(systemInformation.devicePlatform == null) {
			systemInformation.devicePlatform = "unknown";
		}
		// The hardware name is always appended, for example "<platform>_<hardware>".
		if(Build.HARDWARE != null) {
			systemInformation.devicePlatform += "_"+Build.HARDWARE;
		}
		else {
			systemInformation.devicePlatform += "_unknown";
		}

		/* Get CPU specific info. */
		try {
			systemInformation.cpuMaxFrequency = LVPlatformAnalyzer.getMaxCpuFreq();

			/* Get the count of the CPU Cores of the device
			 * from the cpu entries reported under /sys.
			 */
			systemInformation.cpuCount = countCpuCores();
			
			/* If the number of cores reported by countCpuCores is 0, then replace
			 * it with the one  reported by the "Runtime.getRuntime().availableProcessors()"
			 */
			if (systemInformation.cpuCount == 0) {
				// Used when the sysfs listing finds no entries or fails.
				systemInformation.cpuCount = Runtime.getRuntime().availableProcessors();
			}
			
			systemInformation.gpuTextureUpScore = LVPlatformAnalyzer.doGPUBenchmark();
			systemInformation.copyBenchmarkScore = LVPlatformAnalyzer.doCopyBenchmark();
			systemInformation.libArch = LVPlatformAnalyzer.getLibraryArch();
		}
		catch (Exception e) {
			Log.e("LVSystemInfoRetriever", "Exception when retrieving PlatformAnalyzer info: " + e.getMessage());
		}
		
		/* Device Score. */
		systemInformation.cpuScore = LVDeviceAdaptation.computeDeviceScore();
	}

	/*
	 * For Jellybean onwards we can use Codec List directly
	 */
	private static void detectCodecInfo(Context context, LVSystemInfo systemInformation) {
		try {
			// Resetting to 0 means a device with no AVC decoder ends with format 0, unless the
			// fallback sets it.
			systemInformation.codecColorFormat = 0;
			// MediaCodecList is only queried on API 16 and up; older devices go straight to the
			// fallback.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				int mediaCodecCount = MediaCodecList.getCodecCount();
				for (int i = 0; i < mediaCodecCount; ++i) {
					MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
					if (!mci.isEncoder()) {
						String[] theTypes = mci.getSupportedTypes();
						for (int j = 0; j < theTypes.length; j++) {
							if (theTypes[j].equalsIgnoreCase("video/avc")) {
								/* Get Color Format: the first one that is not a special (tiled/vendor) format */
								try {
									MediaCodecInfo.CodecCapabilities capabilities = mci.getCapabilitiesForType("video/avc");
									// The first listed format is the default in case the loop
									// finds nothing better.
									systemInformation.codecColorFormat = capabilities.colorFormats[0];
									for (int k = 0; k < capabilities.colorFormats.length; k++) {
										// Takes the first format that is none of the three listed
										// values. The last two are skipped only on KitKat and up.
										// If every format is skipped, the last one is kept,
										// because of the assignment below.
										if ((MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible != capabilities.colorFormats[k])
												&& ((2141391875 != capabilities.colorFormats[k])
														|| (android.os.Build.VERSION_CODES.KITKAT > android.os.Build.VERSION.SDK_INT))
												&& ((2141391876 != capabilities.colorFormats[k])
														|| (android.os.Build.VERSION_CODES.KITKAT > android.os.Build.VERSION.SDK_INT))) {
											systemInformation.codecColorFormat = capabilities.colorFormats[k];
											break;
										}
										systemInformation.codecColorFormat = capabilities.colorFormats[k];
									}
								}
								catch (Exception e) {
									/* Keep the color format detected so far */
								}

								/* Get the name. */
								systemInformation.codecName = mci.getName();
								// Stops at the first AVC decoder in list order, so the fallback
								// below is not used.
								return;
							}
						}
					}
				}
			}

			/* Fallback ways of retrieving the codec name*/
			if (systemInformation.codecName == null && context != null) {
				systemInformation.codecName = LVPlatformAnalyzer.getCodecName(context);
				systemInformation.codecColorFormat = LVPlatformAnalyzer.getCodecColorFormat(context);
			}
		}
		catch (Exception e) {
			Log.e("LVSystemInfoRetriever", "Exception when retrieving Codec info: " + e.getMessage());
		}
	}

	/**
	 * Extract the Property "propertyName" 
	 * from "/system/build.prop" file
	 * @param propertyName The property
	 * @return The value of the property
	 */
	private static String readBuildProperty(String propertyName) {
		String result = null;
		// The pattern is not anchored, so a line whose key merely ends with the name also matches.
		// The first match wins and the rest of the line after "=" is returned.
		String patternStr = propertyName + "=(.*)";
		Pattern pattern = Pattern.compile(patternStr);
		String line;
		try {
			// A missing or unreadable file gives null, which callers treat as property not found.
			BufferedReader br = new BufferedReader(new FileReader("/system/build.prop"));
			line = br.readLine();
			while (line != null) {
				Matcher m = pattern.matcher(line.trim());
				if (m.find()) {
					result = m.group(1);
					break;
				}
				line = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {
			result = null;
			Log.e("LVSystemInfoRetriever", "Exception when retrieving Property " + e.getMessage());
		}
		return result;
	}

	/*
	 * Read the OS Architecture form /system/build.prop file
	 * In case we cannot find the architecture from build.prop
	 * We read if from teh Build.CPU_ABI identifier
	 * 
	 * If Build.CPU_ABI or a known Build.CPU_ABI2 does not contain
	 * "arm", the architecture is set to just x86.
	 */
	private static void readOsArch(LVSystemInfo systemInformation) {
		// Uses the build.prop ABI if there is one, otherwise it is derived from the Build ABIs.
		systemInformation.osArch = null;

		String patternStr = "ro.product.cpu.abi=(.*)";
		Pattern pattern = Pattern.compile(patternStr);
		try {
			BufferedReader br = new BufferedReader(new FileReader("/system/build.prop"));
			String line = br.readLine();
			while (line != null) {
				Matcher m = pattern.matcher(line.trim());
				if (m.find()) {
					systemInformation.osArch = m.group(1);
					break;
				}
				line = br.readLine();
			}
			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		if(systemInformation.osArch == null) {
			// If either ABI does not contain "arm" the OS is a X86
			boolean isReallyX86 = false;
			if (!Build.CPU_ABI.contains("arm")) {
				isReallyX86 = true;
			}
			// A second ABI of "unknown" is ignored. Any other second ABI without "arm" also marks
			// the device as x86.
			if (!(Build.CPU_ABI2.equalsIgnoreCase("unknown"))) {
				if(!Build.CPU_ABI2.contains("arm")) {
					isReallyX86 = true;
				}
			}
			if(isReallyX86) {
				systemInformation.osArch = "x86";
			}
			else {
				systemInformation.osArch = Build.CPU_ABI;
			}
		}
	}

	private static int countCpuCores() {
		class CpuFilter implements FileFilter {
			public boolean accept(File pathname) {
				// Only single-digit names match, so cpu10 and above are not counted.
				if (Pattern.matches("cpu[0-9]", pathname.getName())) {
					return true;
				}
				return false;
			}
		}
		
		try {
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuFilter());
			// listFiles gives null when the directory cannot be read; the resulting exception is
			// caught and returns 0.
			return files.length;
		}
		catch (Exception e) {
			Log.e("LVSystemInfoRetriever", "getNumberOfCores failed");
			e.printStackTrace();
			return 0;
		}
	}

	/*
	 * Tells whether the long benchmarks (the CPU benchmark)
	 * have already been executed.
	 */
	public static boolean areLongBenchmarksAlreadyExecuted() {
		return benchmarksExecuted;
	}

	/*
	 * Executes the long benchmarks (the CPU benchmark) once,
	 * or again when forced. Returns false when called on the
	 * main thread.
	 */
	public static synchronized boolean executeLongBenchmarks(boolean forceExecute) {
		// Does nothing until getSystemInfo has cached an object with a context, and still returns
		// true in that case.
		if ((cachedSystemInfo != null) && ((forceExecute == true) || (benchmarksExecuted == false))) {
			/* The benchmark must not run on the main thread */
			if (Looper.myLooper() == Looper.getMainLooper()) {
				return false;
			}

			/* Get CPU specific info. */
			cachedSystemInfo.cpuBenchmarkScore = LVPlatformAnalyzer.doCPUBenchmark();
			benchmarksExecuted = true;
		}
		return true;
	}
	
	/**
	 * Checks through the native layer whether the Amlogic decoder is enabled.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isAmlogicDecoderEnabled(Context context){
		// A null context makes the native side receive an uncached, partly filled object.
		return _isAmlogicDecoderEnabled(LVSystemInfoRetriever.getSystemInfo(context));
	}

	/**
	 * Returns an int with the codecs type reported by the native layer.
	 * 
	 * @param context
	 * @return
	 */
	public static int getCodecsType(Context context) {
		return _getCodecsType(LVSystemInfoRetriever.getSystemInfo(context));
	}
	
}
