package com.drataza.lvmediaplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The StatusChecker is responsible for the periodic update of the service status.
 */
class StatusChecker {

	/** monthly default update period of the service status */
	private static final long NORMAL_STATUS_UPDATE_PERIODICITY = 30L*24L*3600L*1000L;
	
	/** daily default update period of the service status */
	private static final long DEGRADED_STATUS_UPDATE_PERIODICITY = 24L*3600L*1000L;

	/* service status */
	/** current status of the Service */
	private String status = "unknown";
	/**
	 * -1 means never updated, so the first period check passes for any current time.
	 */
	private long lastUpdate = -1;

	/**
	 * Constructor: it sets internal status by reading on the phone storage
	 * @param context application context
	 */
	StatusChecker(Context context) {

		this.context = context;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// These keys must match the ones written in onPostExecute.
		this.status = preferences.getString("qpsds", "unknown");
		this.lastUpdate = preferences.getLong("qplsu", -1);
		gaProperty = preferences.getString("qpgatp", null);
		Logger.log(TAG, "retrieveCurrentStatusFromStorage - current status = "+status+", last update = "+lastUpdate);
	}

	/**
	 * Service status getter
	 * @return current status (ON, OFF or DEGRADED)
	 */
	final String getStatus() {
		// May also be "unknown" or any string the server returned. Comparisons elsewhere are
		// case-sensitive.
		return status;
	}

	/**
	 * Google Analytics tracking id related to current configuration
	 */
	private String gaProperty = null;

	/**
	 * Getter for Google Analytics
	 * @return current Google Analytics web property identifier
	 */
	final String getGaProperty() {
		return gaProperty;
	}

	/**
	 * Update current status with a new one
	 */
	final void updateStatus() {
		
		// Invoke check of status update necessity ...
		if (isStatusUpdateNeeded()) {
			Logger.log(TAG, "updateStatus - update necessary");
			// The network work runs off the calling thread, and results are applied in
			// onPostExecute.
			new StatusUpdateTask().execute();
		}
		else {
			Logger.log(TAG, "updateStatus - no update necessary");			
		}
	}
	
	/** 
	 * Check whether a status update is necessary or not:
	 *  if 'on', update is necessary every month
	 *  if 'degraded' or 'off', update is necessary every day
	 * @return true if update is necessary
	 */
	private boolean isStatusUpdateNeeded() {
		
		long currentTime = System.currentTimeMillis();
		Logger.log(TAG, "isStatusUpdateNeeded - current status = "+status+", last update = "+lastUpdate+
				" currentTime = "+currentTime);

		boolean needed = false;

		// Degraded or OFF => verify 1 time a day !!!
		if (status.equals("on")) {
			Logger.log(TAG, "isStatusUpdateNeeded - status ON");
			// The monthly period is 2,592,000,000 ms. With lastUpdate -1, any time after that
			// passes.
			needed = (currentTime > (lastUpdate + NORMAL_STATUS_UPDATE_PERIODICITY));
		}
		else if (status.equals("unknown")) { // never updated => "unknown" status
			Logger.log(TAG, "isStatusUpdateNeeded - status UNKNWON");
			needed = (currentTime > (lastUpdate + NORMAL_STATUS_UPDATE_PERIODICITY));
		}
		else {
			Logger.log(TAG, "isStatusUpdateNeeded - status DEGRADED or OFF");
			// Any status other than "on" or "unknown" uses the 86,400,000 ms period, including
			// unrecognised server strings.
			needed = (currentTime > (lastUpdate + DEGRADED_STATUS_UPDATE_PERIODICITY));
		}
		
		return needed;
	}

	private class StatusUpdateTask extends AsyncTask<Object, String, String> {
		
		private final String tag = StatusUpdateTask.class.getSimpleName();
		
		@Override
		protected String doInBackground(Object... params) {
			
			String serverRequestStatus = null;
			Logger.log(tag, "doInBackground");

			// Checked again when the task runs. A null return leaves all stored state unchanged.
			if (isStatusUpdateNeeded()) {
				
				Logger.log(tag, "doInBackground - update necessary");

				// --> Load the service end points ...
				boolean endPointsOK = loadServiceEndPoints("https://status.example/services/endpoints");
				Logger.log(tag, "doInBackground - endPointsOK = "+endPointsOK);
				
				if (endPointsOK) {
					
					// Use the degraded end point when the service is degraded or off
					boolean degraded = (status.equals("degraded") || status.equals("off")); 
					Logger.log(tag, "doInBackground - service degraded = "+degraded);

					serverRequestStatus = requestStatus(degraded);
					Logger.log(tag, "doInBackground - statusFromServer "+serverRequestStatus);
				}
				else {
					// This marker is told apart from a server response in onPostExecute, ignoring
					// case.
					serverRequestStatus = "err_endpoint";
				}
				
			} else {
				Logger.log(tag, "doInBackground - no need to update");
			}

			return serverRequestStatus;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			Logger.log(tag, "onPostExecute - result = "+result);
			
			// Null means no update was needed or the status request failed. lastUpdate is not
			// stored, so the next call tries again.
			if (result != null) {
				
				if (result.equalsIgnoreCase("err_endpoint")) {
					Logger.log(tag, "onPostExecute Error when getting end points => status unknown");
					StatusChecker.this.status = "unknown";
					StatusChecker.this.gaProperty = null;
				}
				else {
					if (!parseStatusResponse(result)) {
						
						// invalid response => updates status to unknown
						StatusChecker.this.status = "unknown";
						StatusChecker.this.gaProperty = null;
					}
				}

				// store last update time (even if the update was not successful)
				StatusChecker.this.lastUpdate = System.currentTimeMillis();
				Logger.log(TAG, "storeCurrentStatus - current status = "+StatusChecker.this.status+", last update = "+lastUpdate);

				// --> And store in local preference
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				
				editor.putLong("qplsu", StatusChecker.this.lastUpdate);
				editor.putString("qpsds", StatusChecker.this.status );
				// A null gaProperty removes the key, and the constructor then reads null back.
				editor.putString("qpgatp", gaProperty);
				// commit writes synchronously on the main thread.
				editor.commit();
			}
		}
	}
	

	/**
	 * Application context 
	 */
	private Context context = null;

	/**
	 * Set of 2 service points (on and degraded mode)
	 */
	protected String onEndPoint = null;
	protected String degradedEndPoint = null;
	
	/**
	 * Static class to make logs compile optional
	 */
	private static final class Logger {
		/**
		 * Does nothing, so log messages are built and then discarded.
		 */
		public static final void log(String tag, String message) {
		}
		
	}

	/**
	 * Tag attached to logs
	 */
	private static final String TAG = StatusChecker.class.getSimpleName();
	
	/**
	 * Build a POST request corresponding to mode 'degraded' or not
	 * @param degraded true to perform a request in degraded mode, false if not
	 * @return http request
	 */
	private HttpPost createStatusRequest(boolean degraded, String qpVersion, String osVersion, String appID) {

		// Set up the parameters
		final List<NameValuePair> params = new ArrayList<NameValuePair>(0);

		// ... the SDK current version ...
		params.add(new BasicNameValuePair("qpsdk", qpVersion));

		// ... the Android OS version ...
		params.add(new BasicNameValuePair("os", osVersion));

		// ... and the application ID ...
		params.add(new BasicNameValuePair("appId", appID));

		// Define the message entity
		HttpPost request = null;
		// loadServiceEndPoints must have set these end points first.
		if (degraded) {
			request = new HttpPost(degradedEndPoint);
		}
		else {
			request = new HttpPost(onEndPoint);
		}

		try {
			// Form parameters are URL-encoded with the entity's default charset.
			request.setEntity(new UrlEncodedFormEntity(params));
		}
		catch(UnsupportedEncodingException e) {
			// A null request makes requestStatus return null.
			request = null;			
		}
		
		return request;
	}

	protected final String requestStatus(boolean degraded) {

		// The package name is sent as the application ID.
		final String appID = context.getApplicationInfo().packageName;
		String result = null;
		
		// ... create request ...
		final HttpPost request = createStatusRequest(degraded, LVMediaPlayer.getSdkVersion(context), 
				new String("" + android.os.Build.VERSION.SDK_INT), appID);
		
		if (request != null) {
			
			result = HttpHelper.executeSync(request);
		}
		
		return result;
	}

	/**
	 * Load the Quality service end points (all available end points: on and degraded)
	 * @return True if ok, false otherwise
	 */
	protected final boolean loadServiceEndPoints(String serviceUrl) {
		
		// Init
		degradedEndPoint = null;
		// Both are reset so that URLs from an earlier call cannot survive a failed load.
		onEndPoint = null;
		
		// Init request to get available end points (and http client)...
		HttpGet request = new HttpGet(serviceUrl);
		
		String result = null;

		// ... execute sources request...
		result = HttpHelper.executeSync(request);

		if (result != null) {
			
			Logger.log(TAG, "loadServiceEndPoints - "+result);
			
			// Parse the resulting json object
			try {

				// Key "end-points"
				JSONObject serviceResponse = new JSONObject(result);
				JSONArray points = serviceResponse.getJSONArray("end-points");
				Logger.log(TAG, "loadServiceEndPoints - nb endpoints: "+points.length());
				
				// Unknown names are ignored, and a later entry with the same name overwrites an
				// earlier one.
				for(int i=0; i < points.length(); i++) {
					
					JSONObject endPoint = (JSONObject)points.get(i); 
				
					// name ...
					final String name = endPoint.getString("name");
				
					// and url
					final String url = endPoint.getString("url");

					if (name.equals("sd-degraded")) {
						degradedEndPoint = url;						
					}
					else if (name.equals("sd-on")) {
						onEndPoint = url;
					}
				}

				// Both end points are required. Finding only one returns false.
				final boolean result_ = (degradedEndPoint != null && onEndPoint != null);
				return result_;
			}
			catch(android.net.ParseException pe) {
				pe.printStackTrace();
			} catch (JSONException je) {
				je.printStackTrace();
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}			

		// Reached on a null response or a parse error.
		return false;
	}
	

	/**
	 * Returns true only when both "status" and "ga-property" are present.
	 */
	private boolean parseStatusResponse(String content) {
		
		boolean result = false;
		JSONObject json;
		
		String status;
		String gaProperty;
		try {
			
			json = new JSONObject(content);
			
			// A missing "status" returns false without touching either field.
			if (json.has("status")) {
				status = json.getString("status");
				// status is written before ga-property is read. If ga-property is missing,
				// getString throws and false is returned, and the caller then resets both to
				// unknown.
				this.status = status;
				// google analytics property id
				gaProperty = json.getString("ga-property");
				this.gaProperty = gaProperty;
				result = true;
			}
		}
		catch (JSONException jerr) {

			result = false;
		}
		
		return result;
	}
}
