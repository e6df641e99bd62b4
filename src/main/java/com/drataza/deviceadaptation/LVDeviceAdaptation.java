package com.drataza.deviceadaptation;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.drataza.LVPlatformAnalyzer;

import java.util.Map;

/**
 * This class estimates the device score and gives a recommendation regarding the maximum video bitrate to be used for decoding and encoding.
 * This uses a reference database of bitrates per device and per score.
 */
public class LVDeviceAdaptation {
	// Prevent instantiation
	protected LVDeviceAdaptation ( ) {
		
	}
	
	/**
	 * Device score thresholds
	 */
	private static final double[] scoreThresholds = {11, 14, 22, 26, 32};
	// higher thresholds, not used by the score computation
	private static final double[] highScoreThresholds = {18, 26, 29, 34, 40};
	
	/**
	 * Compute the device score used to characterize the performance of a device for video decoding and encoding.
     * 
     * @return the scaled device score
     */
	@SuppressWarnings({ "deprecation", "boxing" })
	public static int computeDeviceScore ( ) {
		// Compute device power
		double sScore = 0;		// the result

		// Get device max cpu frequency
		int khz;
		// A failed read yields -1; a fixed default keeps the score computable rather than letting
		// a negative frequency drive it below every threshold.
		khz = LVPlatformAnalyzer.getMaxCpuFreq();
		if (-1 == khz) {
			// file doesn't exist or error while reading
			khz = 800000;	// default frequency
		}

		// Get number of cpu cores
		int cpuCount=LVPlatformAnalyzer.getCpuCount();
		if (-1 == cpuCount) {
			// file doesn't exist or error while reading
			cpuCount = 1;	// consider there is a single cpu core;
		}

		// Check if the device is equipped with NEON chipset
		boolean isNeon = LVPlatformAnalyzer.isNeonCpu();

		// Compute CPU score
		double cpuScore = 0;
		// The raw reading is divided by 100000, so the 800000 default gives 8.0. With more than
		// one core and NEON that becomes 8.0 * 1.5 * 1.2 = 14.4.
		double GHz = khz/1000.0/100;
		cpuScore = GHz;
		// The bonus is flat: any core count above one gets the same 1.5 factor.
		if (cpuCount>1) {
			// if device has more than 1 cpu then bonus of 50%
			cpuScore *= 1.5;
		}

		if (isNeon) {
			// if device has NEON chipset then bonus of 20%
			cpuScore *= 1.2;
		}

		// give Android version bonus
		double androidBonus = 0;
		// Levels 14 and above all get the highest bonus. Levels below FROYO, or unlisted ones,
		// fall through the switch and keep 0.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			androidBonus = 3.0;
		} else  {
			switch (Build.VERSION.SDK_INT) {
				case Build.VERSION_CODES.FROYO:
					androidBonus = 1;
					break;
				case Build.VERSION_CODES.GINGERBREAD:
					androidBonus = 2;
					break;
				case Build.VERSION_CODES.GINGERBREAD_MR1:
					androidBonus = 2;
					break;
				case Build.VERSION_CODES.HONEYCOMB:
					androidBonus = 2.1;
					break;
				case Build.VERSION_CODES.HONEYCOMB_MR1:
					androidBonus = 2.1;
					break;
				case Build.VERSION_CODES.HONEYCOMB_MR2:
					androidBonus = 2.5;
					break;
				default:
					break;
			}
		}

		// Compute performance score based on CPU score and Android version bonus
		sScore = cpuScore*1.0 +androidBonus;
		
		// The thresholds are scanned from the highest down, and the first one strictly exceeded
		// gives index i+1, so the result ranges from 0 to 5. For example, 17.4 exceeds 14 but not
		// 22, giving index 2. A score equal to a threshold falls into the lower scale.
		int scaleIndex = -1;		// 0-based index indicating the score scale used
		// determine scale index
		for (int i = scoreThresholds.length-1; i >= 0; i--) {
			if (sScore > scoreThresholds[i]) {
				scaleIndex = i+1;
				break;
			}
		}

		// a negative score should not happen except in case of calculation error
		if (scaleIndex < 0) {
			Log.e("LVDeviceAdaptation", "Device score < 0");
			scaleIndex = 0;
		}

		return scaleIndex;
	}

	// Return the maximum bitrate that the device can decode/encode (depending on the type of codec used)
	// strategy of retrieving the maximum bitrate: return device dependent value if exists, otherwise use the device score to get the bitrate
	// Return -1 if no database is found
	public static int getRecommendedMaxBitrate ( String sPath, boolean bHwCodecUsed ) {
		int bps = -1;
		// read database file
		DatabaseReader refReader = new DatabaseReader();
		// A missing, unreadable or unparsable file all give null here. The -1 returned is distinct
		// from any bitrate taken from the database.
		DatabaseReader.DeviceDatabase db = refReader.loadFromFile(sPath);
		if (db==null) {
			Log.e("LVDeviceAdaptation", "getRecommendedMaxBitrate - Error while reading file database");
			return bps;
		}

		int sScaleIndex = computeDeviceScore();

		bps = computeBitrate(sScaleIndex,db,bHwCodecUsed);
		// The database fallback is used only when every lookup gave a non-positive value. It is
		// itself -1 if the XML had no fallback_bitrate element.
		if (bps<=0) {
			bps = db.getFallbackBitrate();
		}
		return bps;
	}

	public static int getRecommendedMaxBitrate ( Context context, boolean bHwCodecUsed ) {
		int bps = -1;
		// read database file
		DatabaseReader refReader = new DatabaseReader();
		// This overload reads the packaged asset instead of a path; the rest of its flow is the
		// same as the file overload.
		DatabaseReader.DeviceDatabase db = refReader.loadFromAssets(context);
		if (db==null) {
			Log.e("LVDeviceAdaptation", "getRecommendedMaxBitrate - Error while reading assets database");
			return bps;
		}

		int sScaleIndex = computeDeviceScore();

		bps = computeBitrate(sScaleIndex,db,bHwCodecUsed);
		if (bps<=0) {
			bps = db.getFallbackBitrate();
		}
		return bps;
	}

	// Return -1 if numbers are missing in the database
	private static int computeBitrate(int sScaleIndex, DatabaseReader.DeviceDatabase db, boolean hwCodecUsed) {
		int bps = -1;

		// check db not null
		if (null == db) {
			Log.e("LVDeviceAdaptation", "getRecommendedMaxBitrate - database is null");
			return bps;
		}

		// separator between device id and Android version
		String sep = ";";

		// Check existence of tags described in the database for the current device
		if (true == hwCodecUsed) {
			// check in hwBitrateByDevice
			bps = lookupByDeviceOrModel(db.getHwBitrateByDevice(), sep);
		}
		else {
			// check in swBitrateByDevice
			bps = lookupByDeviceOrModel(db.getSwBitrateByDevice(), sep);
		}

		// Lookup precedence: codec-specific per-device map, then the general per-device map, then
		// the default hardware bitrate (hardware codec only), then the score table. A zero or
		// negative entry counts as absent and passes on to the next source.
		if (bps <= 0) {
			// check in general bitrateByDevice
			bps = lookupByDeviceOrModel(db.getBitrateByDevice(), sep);
		}

		if (bps <= 0) {
			// check in general hw codec bitrate
			if (true == hwCodecUsed && db.getDefaultHwBitrate() > 0) {
				bps = db.getDefaultHwBitrate();
			}
			if (bps <= 0) {
				// Check device score-associate resolution
				boolean validScoreBitrateScale = true;
				// set bitrate for given score

				Map scoreBitratesDb = db.getScoreBitrates();
				// The score table is used only if its keys form the contiguous range 0..size-1. A
				// gap or an empty table gives -1.
				for (int i = 0; i < scoreBitratesDb.size(); i++) {
					if (!scoreBitratesDb.containsKey(i)) {
						validScoreBitrateScale = false;
					}
				}

				if (validScoreBitrateScale && !scoreBitratesDb.isEmpty()) {
					if (sScaleIndex < 0) {
						Log.e("LVDeviceAdaptation", "getRecommendedMaxBitrate - device score < 0");
						bps = -2;
					} else {
						// A scale index beyond the table is clamped to the last entry, so a short
						// table still serves high-scoring devices.
						if (sScaleIndex >= scoreBitratesDb.size()) {
							bps = (Integer) scoreBitratesDb.get(scoreBitratesDb.size() - 1);
						} else {
							bps = (Integer) scoreBitratesDb.get(sScaleIndex);
						}
					}
				} else {
					// scores are missing in the database
					bps = -1;
				}
			}
		}

		return bps;
	}



	/**
	 * Keys must use the same ";" form that DeviceDatabase builds, i.e. "id;level". The first match
	 * wins, in this order: DEVICE, DEVICE with SDK level, MODEL, MODEL with SDK level. A bare
	 * device entry therefore overrides a version-specific one for the same device. Values are read
	 * back as the Integer objects stored by the parser.
	 */
	private static int lookupByDeviceOrModel(Map bitrateByDevice, String sep) {
		int bps = -1;
		if (bitrateByDevice.containsKey(Build.DEVICE)) {
			// try matching by DEVICE name
			bps = (Integer) bitrateByDevice.get(Build.DEVICE);
		} else if (bitrateByDevice.containsKey(Build.DEVICE+sep +android.os.Build.VERSION.SDK_INT)) {
			// try matching by DEVICE name + Android version
			bps = (Integer) bitrateByDevice.get(Build.DEVICE+sep +android.os.Build.VERSION.SDK_INT);
		} else if (bitrateByDevice.containsKey(Build.MODEL)) {
			// try matching by MODEL name
			bps = (Integer) bitrateByDevice.get(Build.MODEL);
		} else if (bitrateByDevice.containsKey(android.os.Build.MODEL+sep +android.os.Build.VERSION.SDK_INT)) {
			// try matching by MODEL name + Android version
			bps = (Integer) bitrateByDevice.get(android.os.Build.MODEL+sep +android.os.Build.VERSION.SDK_INT);
		}

		return bps;
	}

}
