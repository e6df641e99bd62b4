package com.drataza.lvmediaplayer;

import android.util.Log;

import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client creation, synchronous requests and payload hashing shared by the service clients.
 */
final class HttpHelper {

	private static final String logTag = HttpHelper.class.getSimpleName();

	private HttpHelper() {
	}

	/**
	 * A client that routes through the system proxy settings, as the platform client does.
	 */
	static HttpClient createHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		// Routing follows ProxySelector.getDefault() at creation time, so a proxy set before the
		// request is used for it.
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		return client;
	}

	/**
	 * Executes the request and returns the body of a 2xx answer, or null on any other answer or
	 * failure.
	 */
	static String executeSync(HttpUriRequest request) {
		try {
			// A new client is built for every request; no state is kept between calls.
			HttpResponse response = createHttpClient().execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// A 2xx answer with no entity also gives null, so callers cannot tell an empty success
			// from a failure.
			if (status >= 200 && status < 300 && entity != null) {
				return EntityUtils.toString(entity, "UTF-8");
			}
			Log.d(logTag, "executeSync - status " + status);
		} catch (Exception e) {
			Log.e(logTag, "executeSync - " + e);
		}
		return null;
	}

	static byte[] sha256(String text) {
		try {
			// SHA-256 is required on every Java platform, so the wrapped exception is not expected
			// in practice.
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking gives 0..255, so a negative byte prints as two digits ((byte) -1 gives "ff",
			// not "ffffffff"); a 32-byte digest gives 64 lowercase characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
