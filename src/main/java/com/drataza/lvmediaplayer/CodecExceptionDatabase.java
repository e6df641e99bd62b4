/*
 * Works out a codec-exception code for the current device from an offline database and a set of
 * fixed platform and codec-name rules. getCodecExceptionOffline fetches the database from an http
 * URL or a local path. Encrypted input is decrypted with applyXorKey into a zip, and the zip is
 * unpacked into three CSV files. It then runs the check methods in a fixed order, and the first
 * result other than -1 wins. The static File fields and xorKey are shared state: the entry method
 * assigns them before any check method or applyXorKey reads them.
 */
package com.drataza.lvmediaplayer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;

import com.drataza.LVSystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class CodecExceptionDatabase {
	// exception database management
	static private File zipFile = null;
	/**
	 * The downloaded archive is kept here still encrypted, while zipFile holds the decrypted copy
	 * that is later unzipped.
	 */
	static private File origZipFile = null;
	// extracted files
	static private File brandColorFormatFile = null;
	/**
	 * The check methods open these files directly, so getCodecExceptionOffline must assign them
	 * before calling any check.
	 */
	static private File modelNameFile = null;
	static private File deviceModelsFile = null;

	// running key, reset before every database read
	static private byte[] xorKey = null;

	/**
	 * These are the only entry names accepted from the archive, and the only files fetched when
	 * the URL names a CSV directory; the extraction code compares indexes 0 to 2 explicitly.
	 */
	private static final String[] csvFileNames = { "faas_v1-codecexceptionbybrandandcolorformat.csv", // exception per brand
																		// and color format
			"faas_v1-codecexceptionbymodelname.csv", // exception per model name
			"faas_v1-exceptionsfordevicemodels_vsc_sdk.csv" }; // QP SDK specific exceptions

	/**
	 * These are result codes returned by the checks; COLORFORMATEXCEPTION is only compared against
	 * the caller's codecTypeException input.
	 */
	final static int UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT = 2;
	final static int UNREACHABLE_HALDUCED_CODEC_EXCEPTIONFLAG_INT = 5;
	final static int COLORFORMATEXCEPTION_EXCEPTIONFLAG_INT = 3;
	final static int BRANDEXCEPTION_EXCEPTIONFLAG_INT = 4;

	// initial key of the encrypted offline database
	private static byte[] computeXorKey() {
		// A new array is returned on each call because applyXorKey overwrites the key while
		// decrypting.
		return new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	}

	/**
	 * Returns -1 when any download, copy, decrypt, unzip or CSV read fails, 0 when no rule
	 * matches, and otherwise the code from the first matching check. Temporary files in the app
	 * files directory are deleted only on the success path.
	 */
	static int getCodecExceptionOffline(Context context, LVSystemInfo systemInfo, String sdkVscOrQpsdk, String faasOfflineDbInputSquadeo) {
		String functionError = "";

		int quippediaExceptionFoundInt = -1;// -1 means no exception found in the database yet, 0 means no exception,
											// rest is index of exception

		// lookup info in database faas
		int androidVersionInt = systemInfo.androidVersion;
		String deviceModelStr = systemInfo.deviceModel;
		// The model string is normalised here to match the CSV keys: "SM-G928G 08" becomes
		// "SM-G928G_08", and URL encoding leaves the underscore and hyphen unchanged.
		deviceModelStr = deviceModelStr.replace(" ", "_");
		try { // space in device name ex: "SM-G928G 08" create bug
			deviceModelStr = URLEncoder.encode(deviceModelStr, "UTF-8");
		} catch (UnsupportedEncodingException unSuppEncEx) {
		}

		String deviceBrandStr = systemInfo.deviceBrand;
		// The brand only has spaces replaced and is not URL-encoded, so brand keys in the CSV must
		// use underscores in the same way.
		deviceBrandStr = deviceBrandStr.replace(" ", "_");

		String codecNameStr = systemInfo.codecName;
		int codecColorFormatInt = systemInfo.codecColorFormat;
		String devicePlatform = systemInfo.devicePlatform;
		String osArch = systemInfo.osArch;
		int codecTypeExceptionInt = systemInfo.codecTypeException;

		// Leftovers from an earlier run are deleted first so that a lookup cannot read CSVs that
		// this run failed to fetch.
		zipFile = new File(context.getFilesDir().getAbsolutePath() + "/dbFaasOfflineSquadeo.zip");
		zipFile.delete();

		origZipFile = new File(context.getFilesDir().getAbsolutePath() + "/dbFaasOfflineSquadeo_orig.zip");
		origZipFile.delete();

		brandColorFormatFile = new File(context.getFilesDir().getAbsolutePath()
				+ "/faas_v1-codecexceptionbybrandandcolorformat.csv");
		brandColorFormatFile.delete();

		modelNameFile = new File(context.getFilesDir().getAbsolutePath() + "/faas_v1-codecexceptionbymodelname.csv");
		modelNameFile.delete();

		deviceModelsFile = new File(
				context.getFilesDir().getAbsolutePath() + "/faas_v1-exceptionsfordevicemodels_vsc_sdk.csv");
		deviceModelsFile.delete();

		// The key is reset before every decryption because applyXorKey chains the key through the
		// data.
		xorKey = computeXorKey();

		// A value starting with "http" is fetched remotely: a URL containing ".zip" is one
		// encrypted archive, and any other URL is treated as a base directory with each CSV name
		// appended after "/".
		if (faasOfflineDbInputSquadeo.startsWith("http")) {

			if (faasOfflineDbInputSquadeo.toLowerCase().contains(".zip")) {
				// get database faas zip file
				InputStream in = null;
				FileOutputStream out = null;
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(new HttpGet(faasOfflineDbInputSquadeo));
					int statusCode = response.getStatusLine().getStatusCode();
					// Any status other than 200 aborts the whole lookup with -1.
					if (statusCode != HttpStatus.SC_OK) {
						return -1;
					}
					byte[] byteBuffer = new byte[2048];
					int len = 0;
					HttpEntity entity;
					entity = response.getEntity();
					if (entity != null) {
						in = entity.getContent();
						out = new FileOutputStream(origZipFile);
						while ((len = in.read(byteBuffer)) > 0) {
							out.write(byteBuffer, 0, len);
						}
						out.close();
						in.close();
					}

					// decrypt the downloaded database
					InputStream inEncrypted = new FileInputStream(origZipFile);
					byte[] bytes = new byte[4]; // encrypted block size is 4
					int length = 0;
					FileOutputStream os = new FileOutputStream(zipFile);

					// The last read may return fewer than 4 bytes, so length is passed on and only
					// those bytes are decrypted and written.
					while ((length = inEncrypted.read(bytes)) > 0) {
						applyXorKey(bytes, length);
						os.write(bytes, 0, length);
					}

					os.close();
					inEncrypted.close();
				} catch (ClientProtocolException e) {
					functionError = "getCodecExceptionOffline error when downloading database faas";
					Log.e("LVFragmentationManagerOffline", functionError);
					return -1;
				} catch (IOException e) {
					functionError = "getCodecExceptionOffline error when downloading database faas";
					Log.e("LVFragmentationManagerOffline", functionError);
					return -1;
				}
			} else { // get each .csv file
				// Files fetched this way are written as plain CSV with no decryption, and the
				// first failing file stops the loop with -1.
				for (String filename : csvFileNames) {
					try {
						String csvDirStr = context.getFilesDir().getAbsolutePath() + "/" + filename;
						HttpClient httpclient = new DefaultHttpClient();
						HttpResponse response = httpclient
								.execute(new HttpGet(faasOfflineDbInputSquadeo + "/" + filename));
						int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode != HttpStatus.SC_OK) {
							return -1;
						}
						InputStream in = response.getEntity().getContent();
						FileOutputStream out = new FileOutputStream(new File(csvDirStr));
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						out.close();
						in.close();
					} catch (ClientProtocolException e) {
						functionError = "getCodecExceptionOffline error when downloading database faas";
						Log.e("LVFragmentationManagerOffline", functionError);
						return -1;
					} catch (IOException e) {
						functionError = "getCodecExceptionOffline error when downloading database faas";
						Log.e("LVFragmentationManagerOffline", functionError);
						return -1;
					}
				}
			} // end get .csv file
		} else { // local database file
			File file = null;
			InputStream isEncrypted = null;
			try {
				// A local path is always decrypted into zipFile, whatever its extension; the
				// result is unpacked only if the path contains ".zip".
				file = new File(faasOfflineDbInputSquadeo);
				byte[] bytes = new byte[4]; // encrypted block size is 4
				int length = 0;

				isEncrypted = new FileInputStream(file);
				OutputStream os = new FileOutputStream(zipFile);
				while ((length = isEncrypted.read(bytes)) > 0) {
					applyXorKey(bytes, length);
					os.write(bytes, 0, length);
				}
				os.close();
				isEncrypted.close();
			} catch (IOException exception) {
				functionError = "getCodecExceptionOffline error when copying database faas";
				Log.e("LVFragmentationManagerOffline", functionError);
				return -1;
			}
		}

		// The same ".zip" test as the download step decides whether to unpack, so in CSV-directory
		// mode the files fetched earlier are read as they are.
		if (faasOfflineDbInputSquadeo.toLowerCase().contains(".zip")) {
			// Un-Zip database faas
			File zipFileFinal = new File(context.getFilesDir().getAbsolutePath() + "/dbFaasOfflineSquadeo.zip");
			try {
				// check that the database can be opened
				new ZipFile(zipFileFinal).close();
			} catch (IOException e) {
				Log.e("LVFragmentationManagerOffline", "getCodecExceptionOffline error when opening database faas");
				return -1;
			}

			try {
				InputStream inputStream = null;
				ZipFile archive = new ZipFile(zipFileFinal);
				for (Enumeration<? extends ZipEntry> zipEntries = archive.entries(); zipEntries.hasMoreElements();) {
					ZipEntry entry = zipEntries.nextElement();
					if (!entry.isDirectory()) {
						// Names are lowercased before the comparison, so
						// "FAAS_V1-CODECEXCEPTIONBYMODELNAME.CSV" is accepted. A name with a
						// folder prefix, such as "db/faas_v1-…", matches none of the three and
						// aborts with -1.
						String filename = entry.getName().toLowerCase();

						if (!filename.contentEquals(csvFileNames[0]) && !filename.contentEquals(csvFileNames[1])
								&& !filename.contentEquals(csvFileNames[2])) {
							Log.e("LVFragmentationManagerOffline",
									"getCodecExceptionOffline error when extracting database faas, filename not match :"
											+ filename);
							archive.close();
							return -1;
						}
						byte[] buffer = new byte[1024];
						int len;
						String outputFileName;
						// Each entry is written under its lowercased name, which is the exact path
						// the static File fields point to.
						outputFileName = context.getFilesDir().getAbsolutePath() + "/" + filename;
						File outputFile = new File(outputFileName);
						inputStream = archive.getInputStream(entry);
						OutputStream outputStream = new FileOutputStream(outputFile);

						while ((len = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, len);
						}

						inputStream.close();
						outputStream.close();
					}
				}
				archive.close();

			} catch (IOException e) {
				Log.e("LVFragmentationManagerOffline", "getCodecExceptionOffline error when extracting database faas");
				return -1;
			}
		}

		try {
			// QP SDK specific exceptions
			quippediaExceptionFoundInt = checkQpsdkSpecificException(sdkVscOrQpsdk, androidVersionInt, deviceModelStr,
					codecNameStr);
			// check exception for deviceModel
			if (quippediaExceptionFoundInt == -1) {
				quippediaExceptionFoundInt = checkExceptionForDeviceModel(androidVersionInt, deviceModelStr);
			}
			// check exception for brand and color format
			if (quippediaExceptionFoundInt == -1) {
				quippediaExceptionFoundInt = checkExceptionForBrandAndColorFormat(deviceBrandStr, codecColorFormatInt);
			}
			// check platform
			if (quippediaExceptionFoundInt == -1) {
				quippediaExceptionFoundInt = checkX86Platform(androidVersionInt, osArch);
			}
			if (quippediaExceptionFoundInt == -1) {
				quippediaExceptionFoundInt = checkSofia3gPlatform(androidVersionInt, devicePlatform);
			}
			if (quippediaExceptionFoundInt == -1) {
				quippediaExceptionFoundInt = checkExceptionForCodecNameAndColorFormat(androidVersionInt, codecNameStr,
						codecColorFormatInt, codecTypeExceptionInt);
			}
		} catch (FileNotFoundException e) {
			functionError = "getCodecExceptionOffline error when checking database faas";
			Log.e("LVFragmentationManagerOffline", functionError);
			return -1;
		}
		// Mapping "no match" to 0 keeps -1 for failures only.
		if (quippediaExceptionFoundInt == -1)
			quippediaExceptionFoundInt = 0;

		// remove the files after usage
		zipFile = new File(context.getFilesDir().getAbsolutePath() + "/dbFaasOfflineSquadeo.zip");
		zipFile.delete();
		origZipFile = new File(context.getFilesDir().getAbsolutePath() + "/dbFaasOfflineSquadeo_orig.zip");
		origZipFile.delete();
		brandColorFormatFile = new File(
				context.getFilesDir().getAbsolutePath() + "/faas_v1-codecexceptionbybrandandcolorformat.csv");
		brandColorFormatFile.delete();
		modelNameFile = new File(
				context.getFilesDir().getAbsolutePath() + "/faas_v1-codecexceptionbymodelname.csv");
		modelNameFile.delete();
		deviceModelsFile = new File(
				context.getFilesDir().getAbsolutePath() + "/faas_v1-exceptionsfordevicemodels_vsc_sdk.csv");
		deviceModelsFile.delete();

		return quippediaExceptionFoundInt;
	}

	// decrypts a block in place; the decrypted block becomes the key for the next one
	private static void applyXorKey(byte[] bytes, int length) {
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (bytes[i] ^ xorKey[i]);
			xorKey[i] = (byte) (bytes[i]);
		}
	}

	/**
	 * This applies only when the SDK string contains "vsc" and the codec name contains "sec", both
	 * compared in lowercase. A model found in column 0 of the device-models file returns 5 below
	 * API 16 (JELLY_BEAN) and 2 from API 16.
	 */
	private static int checkQpsdkSpecificException(String sdkVscOrQpsdk, int androidVersionInt, String deviceModelStr,
			String codecNameStr) throws FileNotFoundException {
		BufferedReader reader = null;

		String line;
		String s[] = null;
		if (sdkVscOrQpsdk.toLowerCase().contains("vsc")
				&& codecNameStr.toLowerCase().contains("sec")) {
			// use deviceModels file
			FileInputStream fstream = new FileInputStream(deviceModelsFile);
			reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(fstream));
				for (line = reader.readLine(); line != null; line = reader.readLine()) {
					s = line.split(";");
					// The first matching row wins, and later duplicates of the same model are
					// never read.
					if (s[0].contentEquals(deviceModelStr)) {
						reader.close();
						if (androidVersionInt < Build.VERSION_CODES.JELLY_BEAN)
							return UNREACHABLE_HALDUCED_CODEC_EXCEPTIONFLAG_INT;
						else
							return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
					}
				}
				reader.close();
			} catch (IOException e) {
				Log.e("LVFragmentationManagerOffline", "checkQPSDKSpecificException error when checking database faas");
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Column 0 holds the device model. Column 3 is parsed for API 20 (KITKAT_WATCH) and above, and
	 * column 2 below it; for example, API 19 returns the number in s[2].
	 */
	private static int checkExceptionForDeviceModel(int androidVersionInt, String deviceModelStr)
			throws FileNotFoundException {
		BufferedReader reader = null;
		String line;

		// columns: device model; ...; exception index before API 20; exception index from API 20
		FileInputStream fstream = new FileInputStream(modelNameFile);
		String s[] = null;
		try {
			reader = new BufferedReader(new InputStreamReader(fstream));

			for (line = reader.readLine(); line != null; line = reader.readLine()) {
				s = line.split(";");
				if (s[0].contentEquals(deviceModelStr)) {
					reader.close();
					if (androidVersionInt >= Build.VERSION_CODES.KITKAT_WATCH)
						return Integer.parseInt(s[3]);
					else
						return Integer.parseInt(s[2]);
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e("LVFragmentationManagerOffline", "checkExceptionForDeviceModel error when checking database faas");
			return -1;
		}
		return -1;
	}

	/**
	 * A row matches when column 1 equals the brand and column 2, parsed as an int, equals the
	 * codec color format. Column 3 is then returned, and the first matching row wins.
	 */
	private static int checkExceptionForBrandAndColorFormat(String deviceBrandStr, int codecColorFormatInt)
			throws FileNotFoundException {
		BufferedReader reader = null;

		FileInputStream fstream = new FileInputStream(brandColorFormatFile);
		reader = null;
		String line;
		String s[] = null;
		try {
			reader = new BufferedReader(new InputStreamReader(fstream));
			for (line = reader.readLine(); line != null; line = reader.readLine()) {
				s = line.split(";");
				if (s[1].contentEquals(deviceBrandStr) && Integer.parseInt(s[2]) == codecColorFormatInt) {
					reader.close();
					return Integer.parseInt(s[3]);
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e("LVFragmentationManagerOffline",
					"checkExceptionForBrandAndColorFormat error when checking database faas");
			return -1;
		}
		return -1;
	}

	/**
	 * Only the exact strings "i686", "x86_64" and "x86" match; for those, below API 16 returns 5
	 * and API 16 or later returns 2.
	 */
	private static int checkX86Platform(int androidVersionInt, String osArch) {
		try {
			if (osArch.contentEquals("i686") || osArch.contentEquals("x86_64") || osArch.contentEquals("x86")) {
				if (androidVersionInt < Build.VERSION_CODES.JELLY_BEAN)
					return UNREACHABLE_HALDUCED_CODEC_EXCEPTIONFLAG_INT;
				else
					return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
			} else {
				return -1;
			}
		} catch (Exception myEx) {
			Log.e("LVFragmentationManagerOffline", "checkExceptionForPlatform Exception:" + myEx.getMessage());
			return -1;
		}
	}

	/**
	 * A substring match on "sofia3g" returns 5 below API 16 and 1 from API 16.
	 */
	private static int checkSofia3gPlatform(int androidVersionInt, String devicePlatform) {
		try {
			if (devicePlatform.contains("sofia3g")) {
				if (androidVersionInt < Build.VERSION_CODES.JELLY_BEAN)
					return UNREACHABLE_HALDUCED_CODEC_EXCEPTIONFLAG_INT;
				else
					return 1;
			} else {
				return -1;
			}
		} catch (Exception myEx) {
			Log.e("LVFragmentationManagerOffline", "checkExceptionForPlatform Exception:" + myEx.getMessage());
			return -1;
		}
	}

	/**
	 * Branches are tested top to bottom with case-sensitive substring checks, so order decides
	 * overlaps. A name containing both "MTK" and "ST" takes the MTK branch. "OMX.ST.VFM.H264Dec"
	 * whose type or color format does not satisfy the first branch falls through to "ST", which
	 * gives 4 at API 19.
	 */
	private static int checkExceptionForCodecNameAndColorFormat(int androidVersionInt, String codecNameStr,
			int codecColorFormatInt, int codecTypeExceptionInt) {
		try {
			if (codecTypeExceptionInt == COLORFORMATEXCEPTION_EXCEPTIONFLAG_INT
					&& codecNameStr.contentEquals("OMX.ST.VFM.H264Dec")
					&& ((codecColorFormatInt) == (0x7FA00000))) {
				return BRANDEXCEPTION_EXCEPTIONFLAG_INT;
			} else if (codecNameStr.contains("Nvidia") && codecColorFormatInt == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
				if (androidVersionInt < Build.VERSION_CODES.KITKAT_WATCH)
					return BRANDEXCEPTION_EXCEPTIONFLAG_INT;
				else
					return 0;
			} else if (codecNameStr.contains("DUCATI1")) {
				if (androidVersionInt >= Build.VERSION_CODES.KITKAT_WATCH)
					return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
				else
					return BRANDEXCEPTION_EXCEPTIONFLAG_INT;
			} else if (codecNameStr.contains("Exynos")) {
				if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN)
					return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
				else
					return BRANDEXCEPTION_EXCEPTIONFLAG_INT;
			} else if (codecNameStr.contains("SEC")) {
				if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN)
					return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
				else
					return BRANDEXCEPTION_EXCEPTIONFLAG_INT;
			} else if (codecNameStr.contains("MSVDX")) {
				if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN)
					return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
				else
					return BRANDEXCEPTION_EXCEPTIONFLAG_INT;
			} else if (codecNameStr.contains("k3")) {
				if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN)
					return 1;
				else
					return UNREACHABLE_HALDUCED_CODEC_EXCEPTIONFLAG_INT;
			} else if (codecNameStr.contains("MARVELL")) {
				if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN)
					return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
				else
					return UNREACHABLE_HALDUCED_CODEC_EXCEPTIONFLAG_INT;
			} else if (codecNameStr.contains("MTK")) {
				if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
				else if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN) {
					// API 16 and 17 depend on the color format
					if (codecColorFormatInt != 2130706433 && codecColorFormatInt != 2130706944)
						return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
					else
						return 1;
				} else
					return UNREACHABLE_HALDUCED_CODEC_EXCEPTIONFLAG_INT;
			} else if (codecNameStr.contains("ST")) {
				if (androidVersionInt >= Build.VERSION_CODES.KITKAT_WATCH)
					return UNREACHABLE_UNSUPPORTED_CODEC_EXCEPTIONFLAG_INT;
				else if (androidVersionInt >= Build.VERSION_CODES.JELLY_BEAN)
					return BRANDEXCEPTION_EXCEPTIONFLAG_INT;
				else
					return UNREACHABLE_HALDUCED_CODEC_EXCEPTIONFLAG_INT;
			} else {
				return -1;
			}
		} catch (Exception e) {
			Log.e("LVFragmentationManagerOffline", "checkExceptionForCodecNameAndColorFormat Exception:" + e.getMessage());
			return -1;
		}
	}
}
