/*
 * Turns a playback session report into one Measurement Protocol event hit and posts it
 * form-encoded to the collect endpoint from a new thread, so the caller never waits on the
 * network. The hit carries the analytics property as tid, the device's unique id as cid, the SDK
 * version as action and the report's text as label. HttpHelper.executeSync performs the POST, and
 * its result is dropped.
 */
package com.drataza.lvmediaplayer;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends a playback session report to Google Analytics as one Measurement Protocol event hit.
 */
final class SessionReportSender {

	private static final String logTag = SessionReportSender.class.getSimpleName();

	private static final String COLLECT_URL = "http://www.google-analytics.com/collect";

	private SessionReportSender() {
	}

	/**
	 * Posts the report off the calling thread; nothing is sent without an analytics property.
	 */
	static void sendSessionReport(LVPlaybackSessionReport report, String gaProperty, String uniqueId,
			String sdkVersion) {
		// Without an analytics property, no parameters are built and no thread is started.
		if (gaProperty == null) {
			return;
		}
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("v", "1"));
		params.add(new BasicNameValuePair("tid", gaProperty));
		params.add(new BasicNameValuePair("cid", uniqueId));
		params.add(new BasicNameValuePair("t", "event"));
		params.add(new BasicNameValuePair("ec", "playback_session"));
		// String.valueOf turns a null version into the text "null", so the parameter is never
		// null.
		params.add(new BasicNameValuePair("ea", String.valueOf(sdkVersion)));
		params.add(new BasicNameValuePair("el", report.toStringWithInternalValues()));

		// The parameters are built on the caller's thread and captured here. Only the encoding and
		// the request run on the worker.
		new Thread() {
			@Override
			public void run() {
				HttpPost request = new HttpPost(COLLECT_URL);
				try {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(logTag, "sendSessionReport - failed to encode the report");
					return;
				}
				// A non-2xx answer or a failure only yields null inside executeSync, and nothing
				// here retries.
				HttpHelper.executeSync(request);
			}
		}.start();
	}
}
