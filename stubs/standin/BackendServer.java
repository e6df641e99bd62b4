/*
 * Stand-in for the vendor's backend services and Google Analytics, which cannot be had here: one
 * loopback HTTP server that the library reaches as its HTTP and HTTPS proxy (http.proxyHost,
 * https.proxyHost and their ports). On this host the client hands an https request to the proxy
 * whole, as an absolute https URI (its scheme registry cannot layer TLS over the host's socket
 * factory), so the server sees the scheme and serves the status endpoint list over https only.
 * It plays the status service (a licence-type service: it always refuses, answering "off"), the
 * codec service (codec exception by device model from its own table, 0 when unknown, signed with
 * the Payload-Hash the client verifies), the report collectors (200 when the payload-hash header
 * matches the body, else 400) and the analytics collector, and keeps every request it received.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {

	public static final String STATUS_HOST = "status.example";
	public static final String CODECS_HOST = "codecs.media-backend.example";
	public static final String REPORTS_HOST = "reports.media-backend.example";
	public static final String EVALUATION_HOST = "evaluation.media-backend.example";
	public static final String ANALYTICS_HOST = "www.google-analytics.com";

	private static final String SALT = "<PAYLOAD_SALT>";

	/** One request as the server received it, with the status it answered. */
	public static final class Received {
		public final String method;
		public final String host;
		public final String path;
		public final String payloadHash;
		public final String body;
		public int status;

		Received(String method, String host, String path, String payloadHash, String body) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.payloadHash = payloadHash;
			this.body = body;
		}
	}

	/** Codec exception by device model. */
	public final Map<String, Integer> codecExceptions = new ConcurrentHashMap<String, Integer>();
	/** Analytics property that the status service hands out. */
	public volatile String gaProperty = "UA-000000-1";
	/** When set, the codec service signs its answers wrongly. */
	public volatile boolean wrongCodecHash = false;

	public final List<Received> received = new CopyOnWriteArrayList<Received>();

	private final HttpServer server;
	private String previousProxyHost;
	private String previousProxyPort;

	public BackendServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's HTTP and HTTPS proxies at this server until stop(). */
	public BackendServer useAsProxy() {
		previousProxyHost = System.getProperty("http.proxyHost");
		previousProxyPort = System.getProperty("http.proxyPort");
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(getPort()));
		}
		return this;
	}

	public void stop() {
		server.stop(0);
		if (previousProxyPort != null) {
			for (String scheme : new String[] { "http", "https" }) {
				System.setProperty(scheme + ".proxyHost", previousProxyHost);
				System.setProperty(scheme + ".proxyPort", previousProxyPort);
			}
		}
	}

	/** Requests received by one host, in order. */
	public List<Received> receivedBy(String host) {
		List<Received> result = new CopyOnWriteArrayList<Received>();
		for (Received request : received) {
			if (request.host.equals(host)) {
				result.add(request);
			}
		}
		return result;
	}

	public static String hash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String signature(String uri, String request, String content) {
		String payload = uri + request + (uri.length() + request.length()) + SALT;
		return hash(content != null ? payload + content + content.length() : payload);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		String path = exchange.getRequestURI().getRawPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Received request = new Received(exchange.getRequestMethod(), host, path,
				exchange.getRequestHeaders().getFirst("payload-hash"), body);

		int status = 404;
		String answer = "";
		if (STATUS_HOST.equals(host) && path.equals("/services/endpoints")
				&& "https".equals(exchange.getRequestURI().getScheme())) {
			status = 200;
			answer = "{\"end-points\":[{\"name\":\"sd-on\",\"url\":\"http://" + STATUS_HOST + "/services/status\"},"
					+ "{\"name\":\"sd-degraded\",\"url\":\"http://" + STATUS_HOST + "/services/status-degraded\"}]}";
		} else if (STATUS_HOST.equals(host) && path.startsWith("/services/status")) {
			status = 200;
			answer = "{\"status\":\"off\",\"ga-property\":\"" + gaProperty + "\"}";
		} else if (CODECS_HOST.equals(host) && path.startsWith("/v1.2/")) {
			String requestStr = path.substring("/v1.2/".length());
			if (signature("v1.2/", requestStr, null).equals(request.payloadHash)) {
				String[] fields = requestStr.split("/");
				Integer exception = fields.length > 2 ? codecExceptions.get(fields[2]) : null;
				status = 200;
				answer = "{\"codecException\":" + (exception != null ? exception : 0) + "}";
				String signed = "v1.2/" + requestStr;
				String answerHash = hash(signed + answer + (signed.length() + answer.length()) + SALT);
				exchange.getResponseHeaders().add("Payload-Hash", wrongCodecHash ? hash(answerHash) : answerHash);
			} else {
				status = 400;
			}
		} else if ((REPORTS_HOST.equals(host) && path.startsWith("/v1/market_info/"))
				|| (EVALUATION_HOST.equals(host) && path.startsWith("/v1/ExperienceEvaluation/"))) {
			String uri = path.substring(0, path.indexOf('/', 4));
			String signed = signature(uri, path.substring(uri.length()), body);
			status = signed.equals(request.payloadHash) ? 200 : 400;
		} else if (ANALYTICS_HOST.equals(host) && path.equals("/collect")) {
			status = 200;
		}
		request.status = status;
		received.add(request);

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
