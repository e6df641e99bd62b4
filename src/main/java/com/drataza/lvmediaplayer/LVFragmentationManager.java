/*
 * Reports device details to a backend and fetches a per-device codec exception mode, which it
 * caches in preferences. Each network task runs on a FragmentationBackgroundThread, and its action
 * code picks one of three branches in run(): a hardware and benchmark report, a codec-mode lookup,
 * or an experience report that carries fail and success limits. getCodecTypeException uses stored
 * preferences to decide whether a new lookup is due. If one is, it starts the lookup thread, waits
 * up to five seconds on a semaphore that the thread releases, and then reads the result back from
 * the same preferences file the thread writes. Requests carry a SHA-256 payload hash built by
 * buildPayloadHash, and codec responses are checked the same way before their mode is used.
 */
package com.drataza.lvmediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.drataza.LVSystemInfo;
import com.drataza.LVSystemInfoRetriever;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LVFragmentationManager {
	
	private static final String logTag = LVFragmentationManager.class.getSimpleName();
	
	/**
	 * When non-null, the next codec lookup reads from this local database URI instead of the
	 * server, and run() resets it to null after that single use.
	 */
	private static String offlineModeUri = null;
	
    /**
     * Worker thread for all three network tasks. The action field picks the branch in run(), and
     * the optional semaphore is released once run() reaches its end, whichever branch ran.
     */
    private static final class FragmentationBackgroundThread extends Thread {

        /**
         * Action codes passed to the constructors; any other value makes run() do nothing except
         * release the semaphore.
         */
        public static final int SEND_FRAGMENTATION_REPORT = 0;
        public static final int RUN_FAAS_GET_CODEC_MODE = 1;
        public static final int SEND_EXPERIENCE_REPORT = 2;
        
        private String version;
        private Context context;
    	/**
    	 * Set only by the six-argument constructor; the experience report puts it in its request
    	 * path.
    	 */
    	private String packageName = null;
        private Semaphore semaphore;
        private int action = -1;
    	/**
    	 * Limits that the experience report sends and stores on success; they stay -1 unless the
    	 * six-argument constructor supplies them.
    	 */
    	private int fail_value = -1;
    	private int sucess_value = -1;

        
		/**
		 * Used for the fragmentation report and the codec lookup, which need neither the package
		 * name nor the limits.
		 */
		public FragmentationBackgroundThread(Context context, String version, int action, Semaphore semaphore)
		{
			this.context = context;
			this.version = version;
			this.action = action;
			this.semaphore = semaphore;
			
			Log.d(logTag, "new FragmentationManagerBackgroundThread for action: " + action);

		}
		
		/**
		 * Used for the experience report; the package name is read from the context here, on the
		 * caller's thread.
		 */
		public FragmentationBackgroundThread(Context context, String version, int action, Semaphore semaphore, int fail_value, int sucess_value)
		{
			this.context = context;
			this.version = version;
			this.packageName = context.getPackageName();
			this.action = action;
			this.semaphore = semaphore;
			this.sucess_value = sucess_value;
			this.fail_value = fail_value;
			
			Log.d(logTag, "new FragmentationManagerBackgroundThread for action: " + action);
			Log.d(logTag, "new FragmentationManagerBackgroundThread fail_value: " + fail_value + "sucess_value:"+ sucess_value);

		}
		
		@Override
		public final void run() {
			Log.d(logTag, "FragmentationManagerBackgroundThread - doInBackground, action: " + action);
			if (action == SEND_FRAGMENTATION_REPORT)
			{
				// The report is built only if executeLongBenchmarks(false) returns true; otherwise
				// this branch just logs and falls through to the semaphore release.
				if(LVSystemInfoRetriever.executeLongBenchmarks(false))
				{
					// Each field below becomes one key=value line, and the color format is written
					// in hex, so 21 becomes ColorFormat=0x15.
					LVSystemInfo sysInfo = LVSystemInfoRetriever.getSystemInfo(context);
	
					//@formatter:off
					// Build the parameters to send to cloud
					
					String codecColorFormat = "ColorFormat=0x" + Integer.toHexString(sysInfo.codecColorFormat) + "\n";
					String codecName = "CodecName=" + sysInfo.codecName + "\n";
					
					String screenWidth = "ScreenWidth=" + sysInfo.screenWidth + "\n";
					String screenHeight = "ScreenHeight=" + sysInfo.screenHeight + "\n";
					String cpuCount = "CPUCount=" + sysInfo.cpuCount + "\n";
					String cpuMaxFrequency = "CPUFrequency=" + sysInfo.cpuMaxFrequency + "\n";
					String osArch = "CPUArch=" + sysInfo.osArch +"\n";
					
					String devicePlatform = "DevicePlatform="  + sysInfo.devicePlatform +"\n";
					String deviceBrand= "DeviceBrand="  + android.os.Build.BRAND +"\n";
					
					String gpuTextureUpScore = "GPUBenchmark=" + sysInfo.gpuTextureUpScore + "\n";
					
					String cpuBenchmarkScore = "CPUBenchmark=" + sysInfo.cpuBenchmarkScore + "\n";
									
					String copyBenchmarkScore = "MemcopyBenchmark=" + sysInfo.copyBenchmarkScore + "\n";
									
					//@formatter:on

					String getReportData = new StringBuilder().append(codecColorFormat)
											.append(codecName)
											.append(screenWidth)
											.append(screenHeight)
											.append(cpuCount)
											.append(cpuMaxFrequency)
											.append(osArch)
											.append(devicePlatform)
											.append(deviceBrand)
											.append(gpuTextureUpScore)
											.append(cpuBenchmarkScore)
											.append(copyBenchmarkScore)
											.toString().trim();

					// Send report
					StringEntity reportSE = null;
					// trim() above drops the final newline. This exact body string is also fed to
					// the payload hash, so the sent body and the hashed body must stay identical.
					try {
						reportSE = new StringEntity(getReportData);
					} catch (UnsupportedEncodingException uee) {
						Log.e(logTag, "sendFragmentationReportInternal - failed to encode serialization");
					}
					
					// Without an entity, no request is sent.
					if (reportSE != null) {
					
						// Spaces become underscores before URL encoding so the model forms a
						// single path segment; if encoding fails, the underscored name is used as
						// is.
						String deviceModel = sysInfo.deviceModel.replace(" ", "_");
						try {
							deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
						} catch (UnsupportedEncodingException uee) {
							Log.e(logTag, "sendFragmentationReportInternal - failed to URL encode deviceModel");
						}
						
						// The path is /version/model/sdk/, for example /3_1/Model_X/30/, and the
						// same string goes into the payload hash.
						StringBuilder getSB = new StringBuilder("/").append(version).append("/").append(deviceModel).append("/").append(Build.VERSION.SDK_INT).append("/");										
						String requestStr = getSB.toString();
						String requestUri = new StringBuilder("http://reports.media-backend.example/v1/market_info").append(requestStr).toString();
						
						Log.d(logTag, "sendFragmentationReportInternal resquestUri=" + requestUri);
						Log.d(logTag, "sendFragmentationReportInternal reportData=" + getReportData);
						HttpPut httpPut = new HttpPut(requestUri);
						httpPut.setEntity(reportSE);
						
						// The hash covers the fixed path prefix, the request path and the body, so
						// the server can check all three together.
						String payLoadHash = LVFragmentationManager.buildPayloadHash("/v1/market_info", requestStr, getReportData);
					
						BasicHeader bhPayLoadHash = new BasicHeader("payload-hash", payLoadHash);
						httpPut.addHeader(bhPayLoadHash);
						
						HttpClient httpClient = HttpHelper.createHttpClient();
						
						try {
							HttpResponse response = httpClient.execute(httpPut);
							if (response != null) {
								int status = response.getStatusLine().getStatusCode();
								Log.d(logTag, "sendFragmentationReportInternal - status " + status);
					
								// Only 2xx counts as success, so 204 is ok but 304 is not; either
								// way the outcome is only logged and nothing is retried.
								if (status < 200 || status >= 300) {
									Log.d(logTag, "sendFragmentationReportInternal - status not ok - ");
								}
								else
								{	
									Log.d(logTag, "sendFragmentationReportInternal - status ok - ");
								}
							} else {
								Log.d(logTag, "sendFragmentationReportInternal - no response - ");
							}
						} catch (IOException e) {
							Log.d(logTag, "sendFragmentationReportInternal - exception when requesting - ");
						}
					}
					else
					{
						Log.d(logTag, "sendFragmentationReportInternal - failed to build sendFragmentationReportInternal - ");
					}
				}
				else
				{
					Log.d(logTag, "sendFragmentationReportInternal - failed to execute Benchmarks - ");
				}
			     
			}
			else if (RUN_FAAS_GET_CODEC_MODE == action)
			{
				Log.d(logTag,"FragmentationManagerBackgroundThread - getCodecTypeFromQPServer context: " + context + ", version: " + version);
				
				LVSystemInfo sysInfo = LVSystemInfoRetriever.getSystemInfo(context);
				
				int codecType = -1;
				
				// Offline mode applies to one lookup only: the URI is cleared right after use, so
				// later lookups go back to the server.
				if (offlineModeUri == null)
				{
					codecType = getCodecExceptionFromServer(sysInfo, version);
				}
				else
				{
					Log.d(logTag,"FragmentationManagerBackgroundThread - getCodecTypeFromQPServer use offline mode");
					codecType = CodecExceptionDatabase.getCodecExceptionOffline(context, sysInfo, version, offlineModeUri);
					offlineModeUri = null;
				}
				
				// -1 means the lookup failed, and then the stored mode and its timestamp are left
				// as they were, so the previously cached value stays in place.
				if (-1 != codecType)
				{
					Log.d(logTag,"FragmentationManagerBackgroundThread - getCodecTypeFromQPServer context: " + context + ", codecType: " + codecType);
			    	
			        // The mode is stored together with the OS release, SDK version and request
			        // time. getCodecTypeException compares these to decide when the cache is
			        // stale, and it reads the mode back from this same file after its semaphore
			        // wait.
			        SharedPreferences prefs = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = prefs.edit();
			        
			        editor.putString("lastFAAS_OSSignature", Build.VERSION.RELEASE);
			        editor.putString("lastFAAS_SdkVersion", LVMediaPlayer.getSdkVersion(context));
			        editor.putLong("lastFAAS_RequestTime", System.currentTimeMillis());
			        editor.putInt("lastCodecExceptionType", codecType);
			        
			        // commit() writes synchronously, so the new value is in place before the
			        // semaphore is released at the end of run().
			        editor.commit();
				}
			}
			else if(SEND_EXPERIENCE_REPORT == action )
			{
				
				if(LVSystemInfoRetriever.executeLongBenchmarks(false))
				{
					LVSystemInfo sysInfo = LVSystemInfoRetriever.getSystemInfo(context);
					String applicationVersionNumber = version;
					
					Log.d(logTag, "FragmentationManagerBackgroundThread - sendExperienceReportInternal - start");
					
					// The experience limits are kept in the default preferences, not in the codec
					// preferences file.
					SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor edit = prefs.edit();
									
				// Send report
						
					StringEntity reportSE = null;
					String deviceModel = sysInfo.deviceModel.replace(" ", "_");
					
					try {
						deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
					} catch (UnsupportedEncodingException uee) {
						Log.e(logTag, "sendExperienceReportInternal - failed to URL encode deviceModel");
					}

					StringBuilder reportData= new StringBuilder();
					
					// The body is two lines, such as limit_fail=3 and limit_success=10, with the
					// final newline trimmed off.
					reportData.append("limit_fail=" + fail_value + "\n");
					reportData.append("limit_success=" + sucess_value + "\n");
					
					String getReportData = reportData.toString().trim();
					
					try {
						reportSE = new StringEntity(getReportData);
					} 
					catch (UnsupportedEncodingException uee) 
					{
						Log.e(logTag, "sendExperienceReportInternal - failed to encode serialization");
					}
					
					if (reportSE != null)
					{
						// This path adds the package name as a last segment:
						// /version/model/sdk/package/.
						StringBuilder getSB =  new StringBuilder("/").append(applicationVersionNumber).append("/").append(deviceModel).append("/").append(Build.VERSION.SDK_INT).append("/").append(packageName).append("/");
									
						String requestStr = getSB.toString();
						String requestUri = new StringBuilder("http://evaluation.media-backend.example/v1/ExperienceEvaluation").append(requestStr).toString();
							
						Log.d(logTag, "sendExperienceReportInternal resquestUri=" + requestUri);
						Log.d(logTag, "sendExperienceReportInternal reportData=" + getReportData);
														
						HttpPut httpPut = new HttpPut(requestUri);
						httpPut.setEntity(reportSE);
						
						String payLoadHash = LVFragmentationManager.buildPayloadHash("/v1/ExperienceEvaluation", requestStr, getReportData);
					
						BasicHeader bhPayLoadHash = new BasicHeader("payload-hash", payLoadHash);
						httpPut.addHeader(bhPayLoadHash);
							
						HttpClient httpClient = HttpHelper.createHttpClient();
							
						try {
							
							HttpResponse  response = httpClient.execute(httpPut);
								
							if (response != null)
							{
								int status = response.getStatusLine().getStatusCode();
								Log.d(logTag, "sendExperienceReportInternal - status " + status);
									
								if (status < 200 || status >= 300) {
									
									Log.d(logTag, "sendExperienceReportInternal - status not ok - ");
								}
								else {								
									// The limits are saved only after a 2xx answer, so a failed
									// send leaves the earlier SUCCESS_BUFFER and FAIL_BUFFER
									// values unchanged.
									Log.d(logTag, "sendExperienceReportInternal - status ok  - ");
									
									//Save the adaptive pref in the preferences. 		
									edit.putInt("SUCCESS_BUFFER", sucess_value);
									edit.putInt("FAIL_BUFFER", fail_value);
									edit.commit();	
								}
								} else {
									Log.d(logTag, "sendExperienceReportInternal - no response - ");
								}
							} catch (IOException ex) {
						
								Log.d(logTag, "sendExperienceReportInternal - exception when requesting - ");
							}
					}
					else 
					{
						Log.d(logTag, "sendExperienceReportInternal - failed to build sendFragmentationReportInternal - ");
					}
				}
				else
				{
					Log.d(logTag, "sendFragmentationReportInternal - failed to execute Benchmarks - ");
				}
			}
			
			// This is reached after every branch, so a waiting getCodecTypeException stops waiting
			// as soon as the lookup finishes; only the codec lookup passes a semaphore.
			if (semaphore != null)
				semaphore.release();
		}
    }
    
    /**
     * Fire-and-forget: this starts the report thread without a semaphore and returns at once, and
     * the device model here is only logged.
     */
    public static void sendFragmentationReport(Context context, String version) {
    	String deviceModel = android.os.Build.MODEL;
		Log.d(logTag, "sendFragmentationReport: " + version + "/" + deviceModel);
		
        (new FragmentationBackgroundThread(context, version, FragmentationBackgroundThread.SEND_FRAGMENTATION_REPORT, null)).start();
    }
    
    /**
     * Takes effect for the next codec lookup only.
     */
    public static void setOfflineMode(String uri) {
    	Log.d(logTag,"setOfflineMode with qpOfflineModeDatabaseURI = " +uri);
    	offlineModeUri = uri;
    }
    
    /**
     * Fire-and-forget like sendFragmentationReport; the limits reach preferences only if the
     * server accepts the report.
     */
    public static void sendExperienceReport(Context context, String version, int fail_value, int sucess_value) {
		String deviceModel = android.os.Build.MODEL;
		Log.d(logTag, "sendExperienceReport: " + version + "/" + deviceModel);
		(new FragmentationBackgroundThread(context, version, FragmentationBackgroundThread.SEND_EXPERIENCE_REPORT, null,fail_value,sucess_value)).start();			
    }
    
    /**
     * Concatenates the path prefix, the request path, the sum of their lengths and a fixed salt,
     * then appends the body and its length when there is a body, and returns the SHA-256 of the
     * result as hex. For example, /v1/market_info has 15 characters and /3_1/Model_X/30/ has 16,
     * so 31 is appended after the two paths.
     */
    private static String buildPayloadHash(String uriStr, String reqStr, String putContent)
    {
    	String payloadStr = uriStr + reqStr + (uriStr.length() + reqStr.length()) + "<PAYLOAD_SALT>";

		// A GET has no body, so the codec lookup passes null and only the path part is hashed.
		if (null != putContent)
			payloadStr += putContent + putContent.length();
		
		Log.d(logTag, "createHeader: " + uriStr + reqStr);

		return HttpHelper.toHex(HttpHelper.sha256(payloadStr));
    }
    
    private static boolean isNetworkAvailable(Context context) {
    	
    	// Starts at true, and the catch below keeps that value, so a missing permission does not
    	// block requests.
    	boolean result = true;
    	
    	try
    	{
	        ConnectivityManager connectivityManager 
	              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        // Counts as connected only when an active network exists and reports itself connected.
	        result = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    	}
    	catch(SecurityException se)
    	{
    		// An exception may be thrown when ACCESS_NETWORK_STATE or 
    		// ACCESS_WIFI_STATE is not declared in AndroidManifest.xml
    		result = true;
    		Log.e(logTag, "isNetworkAvailable - Security Exception returned");
    	}
    	
        return result;
    }
    

    /**
     * Returns the stored codec exception mode, or -1 when none is known, and with runIfNeeded
     * false it reads only the cache. Otherwise it first refreshes when network is available and
     * the cache is stale. The cache is stale when there is no stored mode, no request time, a
     * changed OS release or SDK version, or a request more than a day old.
     */
    public static int getCodecTypeException(Context context, boolean runIfNeeded) {
        
    	Log.d(logTag,"getCodecTypeException context: " + context + ", runIfNeeded: " + runIfNeeded);
    	
		if(!runIfNeeded) {
			Log.d(logTag,"getCodecTypeException - runIfNeeded = false");
			SharedPreferences pref = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE);
			
	    	if (pref.contains("lastCodecExceptionType"))
			{
	    		int codecType = pref.getInt("lastCodecExceptionType", -1);
		    	Log.d(logTag,"getCodecTypeException - pref found: " + codecType);

	    		return codecType;
			}
	    	return -1;
		}
		
        // check FAAS request requirement
    	boolean codecTypeRequestRequired = false;

        SharedPreferences pref = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE);
        if (!pref.contains("lastCodecExceptionType"))
        	codecTypeRequestRequired = true;
        else
        {
	        // check last request value
	        long lastRequestTime = pref.getLong("lastFAAS_RequestTime", 0);
	        // A stored mode without a positive request time counts as stale.
	        if (lastRequestTime > 0)
	        {
	            String preferenceSdkVersion = pref.getString("lastFAAS_SdkVersion", null);
	            String preferenceOsSignature = pref.getString("lastFAAS_OSSignature", null);

	            Log.d(logTag,"isFAASRequestRequired, lastSDK=" + preferenceSdkVersion + ", lastOS=" + preferenceOsSignature);
	            
	            // a changed OS or SDK version asks again, else the stored mode lasts a day
	            boolean systemNotChanged = (Build.VERSION.RELEASE).equals(preferenceOsSignature)
	                    && (LVMediaPlayer.getSdkVersion(context)).equals(preferenceSdkVersion);
	            
	            if (systemNotChanged) {
	                // check elapsed time last request
	            	long delta = (System.currentTimeMillis() - lastRequestTime)/1000;
	    	        // delta is in seconds and 86400 is one day, so a request made 90000 s ago
	    	        // triggers a refresh and one made 3600 s ago does not.
	    	        Log.d(logTag,"isFAASRequestRequired - delta=" + delta);
	    	        if (delta > 86400L) {
	                    // too much time elapse since last request, execute again
	    	        	codecTypeRequestRequired = true;
	                }
	            } else {
	            	codecTypeRequestRequired = true;
	            }
	        } else {
	        	codecTypeRequestRequired = true;
	        }
	    }

    	// With no network, or with no refresh due, control falls to the else branch, which returns
    	// the cached mode or -1.
    	if (codecTypeRequestRequired && true == isNetworkAvailable(context))
        {
	        // The SDK version becomes the version segment of the request, with dots turned into
	        // underscores, so 3.1 is sent as 3_1.
	        String appVer = LVMediaPlayer.getSdkVersion(context).replace(".", "_");
	        // The semaphore starts with zero permits, so tryAcquire below succeeds only after the
	        // thread's run() releases one.
	        Semaphore semaphore = new Semaphore(0);
	        (new FragmentationBackgroundThread(context, appVer, FragmentationBackgroundThread.RUN_FAAS_GET_CODEC_MODE, semaphore)).start();
	        
	        boolean acquired = false;
	        
	        try {
	        	// Waits at most five seconds. On timeout the thread keeps running and may still
	        	// write the preference later, so the value read below can be the old one or -1.
	        	acquired = semaphore.tryAcquire(5000L, TimeUnit.MILLISECONDS);
	        } catch (InterruptedException e) {
	            // semaphore interupted, codec mode will not be updated 
	            Log.d(logTag,"getCodecTypeException - semaphore interupted");
	        }
	        
	        if (!acquired)
	        {
	        	// thread not terminated, FAAS server is too slow, warn user
	        	Log.d(logTag,"getCodecTypeException - time out, codec mode may be incorrect");
	        }

			// The result is read from preferences, not taken from the thread, so a failed lookup
			// still returns the previously cached mode.
			SharedPreferences prefCodecMode = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE);
			int codecTypeFromServer = prefCodecMode.getInt("lastCodecExceptionType", -1);
	    	Log.d(logTag,"getCodecTypeException - returning mode " + codecTypeFromServer);
	    	
	        return codecTypeFromServer;
        }
        else
        {	
        	// Used when no refresh is due or the network is down.
        	int codecMode = -1;
	        
	        if (true == codecTypeRequestRequired)
	        {
	        	Log.d(logTag,"getCodecTypeException - local network issue, use local data");
	        }
	        else
	        {
	        	Log.d(logTag,"getCodecTypeException - extracts from preferences");
	        }

	        SharedPreferences prefLatestCodecMode = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE);
			if (prefLatestCodecMode.contains("lastCodecExceptionType"))
				codecMode = prefLatestCodecMode.getInt("lastCodecExceptionType", -1);
	
	    	return codecMode;
        }
    }
    
    /**
     * Reads the body, checks its Payload-Hash header against a locally computed hash and returns
     * the JSON int codecException. It returns -1 on any failure: no body, a read error, a missing
     * or mismatched header, bad JSON or a missing key.
     */
    private final static int parseServerResponse( String request, HttpResponse response)
    {
    	Log.d(logTag,"getCodecExceptionFromServer - request=" + request);
    	
    	HttpEntity entity = response.getEntity();
	
		if (entity != null) {
			String msg = null;
			try
			{
				// EntityUtils.toString consumes the entity, so the body is read exactly once,
				// here.
				msg = EntityUtils.toString(entity);
			}
			catch (ParseException e)
			{
				// msg stays null
			}
			catch (IOException e)
			{
				// msg stays null
			}
			
			Log.d(logTag,"getCodecExceptionFromServer - request response: [" + msg + "]");
			
			if (msg != null)
			{
				String payloadHeaderFromResponse = null;
				// A missing header leaves this null, which never equals the computed hash, so such
				// a response is rejected.
				Header payloadHashHdr = response.getFirstHeader("Payload-Hash");
				if (payloadHashHdr != null)
				{
					payloadHeaderFromResponse = payloadHashHdr.getValue();
				}
				
	            // verify response
	            String payloadStr = request + msg + (request.length() + msg.length()) + "<PAYLOAD_SALT>";
	            // The expected hash is built from the full request path, then the body, then the
	            // sum of both lengths and the salt; for a 12-character path and an 18-character
	            // body, 30 is appended.
	            String payloadHashResponse = HttpHelper.toHex(HttpHelper.sha256(payloadStr));
				if (!payloadHashResponse.equals(payloadHeaderFromResponse))
				{
					Log.d(logTag,"getCodecExceptionFromServer - invalid response (token error)");
					return -1;
				}
				
				// parse response
				JSONObject answer;
				try
				{
					answer = new JSONObject(msg);
					
					// getInt throws if the key is missing or not a number, which lands in the
					// catch and gives -1.
					return answer.getInt("codecException");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}				
			}
		}
		
		return -1;
    }

    /**
     * Queries the codec service to obtain the codec type.
     */
    private static int getCodecExceptionFromServer(LVSystemInfo sysInfo, String version)
    {
    	// Builds a GET path from the version, SDK level, model, brand, codec name, decimal color
    	// format, CPU architecture, native default codec mode and platform. It signs the path with
    	// a Payload-Hash header and returns the mode parsed from the response, or -1 on any
    	// failure.
    	Log.d(logTag,"getCodecExceptionFromServer with version = "+ version);
    	
		// Spaces become underscores before URL encoding, so each value stays one path segment.
		String deviceModel = sysInfo.deviceModel.replace(" ", "_");
		String deviceBrand = sysInfo.deviceBrand.replace(" ", "_");
		String devicePlatform = sysInfo.devicePlatform.replace(" ", "_");

		try {
			deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Log.e(logTag, "getCodecExceptionFromServer - failed to URL encode deviceModel");
		}
	
		// Brand and platform share one try, so if brand encoding fails, the platform keeps only
		// its underscore form.
		try {
			deviceBrand = URLEncoder.encode(deviceBrand, "UTF-8");
			devicePlatform = URLEncoder.encode(devicePlatform, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Log.e(logTag, "getCodecExceptionFromServer - failed to URL encode devicePlatform");
		}
	
		// The trailing slash separates the SDK level from the model that follows.
		String osRelease = Build.VERSION.SDK_INT + "/";
		
		StringBuilder getSB = new StringBuilder().append(version)
				.append("/").append(osRelease)
				.append(deviceModel).append("/")
				.append(deviceBrand).append("/")
				.append(sysInfo.codecName).append("/")
				.append(sysInfo.codecColorFormat).append("/")
				.append(sysInfo.osArch).append("/")
				.append(_getDefaultCodecMode(Build.VERSION.SDK_INT)).append("/")
				.append(devicePlatform);
		
		String requestStr = getSB.toString();

		String requestUri = new StringBuilder("http://codecs.media-backend.example/v1.2/")
			.append(requestStr).toString();
		
		Log.d(logTag,"getCodecExceptionFromServer resquestUri=" + requestUri);
		
		HttpGet httpGet = new HttpGet(requestUri);
		
        // A GET has no body, so only the path is hashed, under the same v1.2/ prefix that
        // parseServerResponse later prepends.
        String payloadHash = buildPayloadHash("v1.2/", requestStr, null);
        Log.d(logTag,"getCodecExceptionFromServer payloadHash = " + payloadHash);

		httpGet.addHeader(new BasicHeader("Payload-Hash", payloadHash));
		
		HttpClient httpClient = HttpHelper.createHttpClient();
	
		try
		{
			HttpResponse response = httpClient.execute(httpGet);
			if (response != null)
			{
				int status = response.getStatusLine().getStatusCode();
				Log.d(logTag,"getCodecExceptionFromServer - status " + status);
	
				// Only a 2xx answer is parsed; any other status, a missing response or an I/O
				// error returns -1.
				if (status < 200 || status >= 300)
				{
					Log.d(logTag,"getCodecExceptionFromServer - status not ok - ");
				}
				else
				{
					Log.d(logTag,"getCodecExceptionFromServer - status ok - ");
					return parseServerResponse("v1.2/" + requestStr, response);
				}
			}
			else
			{
				// no answer
				Log.d(logTag,"getCodecExceptionFromServer - no response - ");
			}
		}
		catch (IOException ex)
		{
			// no answer
			Log.d(logTag,"getCodecExceptionFromServer - exception when requesting - ");
		}
		
		return -1;
	}

	/**
	 * Returns the default codec mode for the given SDK level.
	 */
	private static final native int _getDefaultCodecMode(int sdkVersionNumber);
}
