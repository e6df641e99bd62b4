/*
 * Stand-in for the native decoding engine behind LVMediaPlayer (a Robolectric shadow). The real
 * engine is native code that cannot be had here: this one plays a virtual clip on the host's clock,
 * posts its events through LVMediaPlayer.postEventFromNative as the engine does, and keeps every
 * value that a setter only hands to the engine in one map per player, so that a run can show it.
 */
package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.drataza.LVSystemInfo;
import com.drataza.lvmediaplayer.LVAlternateInfo;
import com.drataza.lvmediaplayer.LVAudioTrack;
import com.drataza.lvmediaplayer.LVMediaPlayer;
import com.drataza.lvmediaplayer.LVSubtitle;
import com.drataza.lvmediaplayer.LVSubtitleTrack;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.NodeList;

@Implements(LVMediaPlayer.class)
public class ShadowLVMediaPlayer extends ShadowMediaPlayer {

	/** The stand-in's own version string; it reads no licence, so no customer and no expiration. */
	public static final String SDK_VERSION = "1.0.0-standin";

	/** Name of the decoder that the platform benchmark records. */
	public static final String BENCHMARK_CODEC_NAME = "standin.avc.decoder";
	public static final int BENCHMARK_COLOR_FORMAT = 21;

	private static int nextNativeContext = 1;

	// The virtual clip; a test may change it before the prepare.
	public int videoWidth = 640;
	public int videoHeight = 360;
	public float pixelAspectRatio = 1.0f;
	public int duration = 60000;
	public int[] liveWindow = null;
	public String[][] audioTracks = { { "English", "en" }, { "French", "fr" } };
	public int[][] alternates = { { 400000, 416, 234 }, { 1200000, 640, 360 }, { 2500000, 1280, 720 } };
	public byte[] id3 = null;
	public int experienceSuccess = -1;
	public int experienceFail = -1;

	/** Every value that only reaches the engine, by the name of its setter. */
	public final Map<String, Object> settings = new HashMap<String, Object>();

	private WeakReference<?> playerRef;
	private String dataSource;
	private boolean prepared;
	private boolean started;
	private boolean playing;
	private boolean looping;
	private long playStart;
	private int position;
	private int audioTrack = 0;
	private int alternate = 0;
	private float forcedAspectRatio = 0f;
	private int videoExperienceMode = 0;
	private File subtitleFile;
	private byte[] subtitleBytes;
	private final Handler clock = new Handler(Looper.getMainLooper());
	private final Runnable endOfClip = new Runnable() {
		@Override
		public void run() {
			position = duration;
			if (looping) {
				position = 0;
				resumeClock();
				return;
			}
			playing = false;
			post(2, 0, 0);
		}
	};

	private LVMediaPlayer player() {
		return (LVMediaPlayer) playerRef.get();
	}

	/** Posts an event to the player as the engine does, e.g. a buffering update during a stall. */
	public void post(int what, int arg1, int arg2) {
		ReflectionHelpers.callStaticMethod(LVMediaPlayer.class, "postEventFromNative",
				ClassParameter.from(Object.class, playerRef), ClassParameter.from(int.class, what),
				ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
				ClassParameter.from(Object.class, null));
	}

	private void keep(String name, Object value) {
		settings.put(name, value);
	}

	private boolean isLive() {
		return duration == 0 && liveWindow != null;
	}

	private void resumeClock() {
		playStart = SystemClock.uptimeMillis() - position;
		clock.removeCallbacks(endOfClip);
		if (duration > 0) {
			clock.postDelayed(endOfClip, Math.max(0, duration - position));
		}
	}

	private void holdClock() {
		position = _getCurrentPosition();
		playing = false;
		clock.removeCallbacks(endOfClip);
	}

	// ---- life cycle ----

	@Implementation
	protected static void native_init() {
	}

	@Implementation
	protected void native_setup(Object mediaplayer_this, String dataDir) {
		playerRef = (WeakReference<?>) mediaplayer_this;
		ReflectionHelpers.setField(player(), "mNativeContext", nextNativeContext++);
		keep("dataDir", dataDir);
	}

	@Implementation
	protected void native_finalize() {
		_release();
	}

	@Implementation
	protected void _release() {
		clock.removeCallbacks(endOfClip);
		playing = false;
		if (playerRef != null && player() != null) {
			ReflectionHelpers.setField(player(), "mNativeContext", 0);
		}
	}

	@Implementation
	protected void _reset() {
		clock.removeCallbacks(endOfClip);
		settings.clear();
		dataSource = null;
		prepared = started = playing = false;
		position = 0;
		audioTrack = alternate = 0;
		subtitleFile = null;
		subtitleBytes = null;
	}

	@Implementation
	protected void _setLicencePath(String path) {
		keep("licencePath", path);
	}

	@Implementation
	protected void _setInitParams(Context context, String path) {
		keep("initParams", path);
	}

	@Implementation
	protected void _setApplicationPath(String path) {
		keep("applicationPath", path);
	}

	@Implementation
	protected static void _getUniqueIdentifier(Context context, String licencePath) {
		ReflectionHelpers.setStaticField(LVMediaPlayer.class, "mUID",
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	@Implementation
	protected static void _getSDKInfo(String path) {
		ReflectionHelpers.setStaticField(LVMediaPlayer.class, "mSDKVersionStatic", SDK_VERSION);
		ReflectionHelpers.setStaticField(LVMediaPlayer.class, "mSDKCustomerStatic", null);
		ReflectionHelpers.setStaticField(LVMediaPlayer.class, "mSDKExpirationTimeStatic", -1);
	}

	@Implementation
	protected static boolean _getFlagEnabled(int id) {
		// the default configuration enables the default flag only
		return id == 1;
	}

	@Implementation
	protected boolean _isGetPlaybackSessionReportAllowed() {
		return true;
	}

	// ---- data source and playback ----

	@Implementation
	protected void _setDataSource(String path) {
		dataSource = path;
	}

	@Implementation
	public void setDataSource(String path, Map headers) {
		dataSource = path;
		keep("headers", headers);
	}

	@Implementation
	public void setDataSource(FileDescriptor fd, long offset, long length) {
		dataSource = fd.valid() ? "fd:" + offset + "+" + length : null;
	}

	@Implementation
	protected void _getStreamURL() {
		ReflectionHelpers.setField(player(), "mStreamURL", dataSource);
	}

	@Implementation
	protected void _prepareAsync() {
		if (dataSource == null) {
			throw new IllegalStateException("no data source");
		}
		boolean readable = dataSource.startsWith("fd:") || dataSource.startsWith("http://")
				|| dataSource.startsWith("https://") || new File(dataSource).canRead();
		if (!readable) {
			post(100, LVMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		prepared = true;
		position = isLive() ? liveWindow[0] : 0;
		post(5, videoWidth, videoHeight);
		post(1, 0, 0);
	}

	@Implementation
	protected void _start() {
		if (!prepared) {
			throw new IllegalStateException("not prepared");
		}
		if (!playing) {
			playing = true;
			resumeClock();
		}
		if (!started) {
			started = true;
			post(200, LVMediaPlayer.MEDIA_INFO_GENERIC, LVMediaPlayer.MEDIA_INFO_FIRST_FRAME_DISPLAYED);
		}
	}

	@Implementation
	protected void _startAt(double p_position) {
		_seekTo((int) p_position);
		_start();
	}

	@Implementation
	protected void _stop() {
		holdClock();
	}

	@Implementation
	protected void _pause() {
		holdClock();
	}

	@Implementation
	protected void _seekTo(int msec) {
		int end = isLive() ? liveWindow[1] : duration;
		int start = isLive() ? liveWindow[0] : 0;
		position = Math.max(start, Math.min(msec, end));
		if (playing) {
			resumeClock();
		}
		post(4, 0, 0);
	}

	@Implementation
	protected int _getCurrentPosition() {
		if (!playing) {
			return position;
		}
		int now = (int) (SystemClock.uptimeMillis() - playStart);
		return duration > 0 ? Math.min(now, duration) : now;
	}

	@Implementation
	protected int _getCurrentBufferLevel() {
		return 100;
	}

	@Implementation
	public int getDuration() {
		return prepared ? duration : 0;
	}

	@Implementation
	public boolean isPlaying() {
		return playing;
	}

	@Implementation
	protected void _setLooping(boolean isLooping) {
		looping = isLooping;
	}

	@Implementation
	public boolean isLooping() {
		return looping;
	}

	@Implementation
	public void setAudioStreamType(int streamtype) {
		keep("audioStreamType", streamtype);
	}

	@Implementation
	protected int isRooted() {
		return 0;
	}

	// ---- video ----

	@Implementation
	protected int native_getVideoWidth() {
		return prepared ? videoWidth : 0;
	}

	@Implementation
	protected int native_getVideoHeight() {
		return prepared ? videoHeight : 0;
	}

	@Implementation
	protected float native_getVideoPixelAspectRatio() {
		if (forcedAspectRatio > 0 && videoWidth > 0) {
			return forcedAspectRatio * videoHeight / videoWidth;
		}
		return pixelAspectRatio;
	}

	@Implementation
	protected void _forceDisplayAspectRatio(float ratio) {
		forcedAspectRatio = ratio;
	}

	@Implementation
	protected int native_getThumbWidth() {
		return prepared ? 160 : 0;
	}

	@Implementation
	protected int native_getThumbHeight() {
		return prepared ? 90 : 0;
	}

	@Implementation
	protected void native_getFrameAt(Buffer buffer, int width, int height, int msec) {
		ShortBuffer pixels = (ShortBuffer) buffer;
		// the engine writes the direct buffer's memory in the machine's byte order
		short colour = (short) 0x07E0;
		if (pixels.order() != ByteOrder.nativeOrder()) {
			colour = Short.reverseBytes(colour);
		}
		for (int i = 0; i < width * height; i++) {
			pixels.put(colour);
		}
	}

	@Implementation
	public int decodeFrame(int timeCode) {
		if (!prepared) {
			throw new IllegalStateException("not prepared");
		}
		return 0;
	}

	@Implementation
	protected void _setVideoSurface(Object surface) {
		keep("videoSurface", surface);
	}

	@Implementation
	protected void _changeDisplayMode(int mode) {
		keep("displayMode", mode);
	}

	@Implementation
	protected void _setSystemInfo(Object systemInfo) {
		keep("systemInfo", systemInfo);
	}

	@Implementation
	protected void _setHwCodecsLibraryName(String name) {
		keep("hwCodecsLibraryName", name);
	}

	@Implementation
	protected void _forceMultithreadDecoding(boolean forced) {
		keep("forceMultithreadDecoding", forced);
	}

	@Implementation
	protected void native_setPlaybackSpeed(String speed) {
		keep("playbackSpeed", speed);
	}

	@Implementation
	protected int getCodecsType(Object systemInfo, boolean is24) {
		return codecsType(systemInfo);
	}

	/** The codec type exception of the system info when known, else the default type. */
	static int codecsType(Object systemInfo) {
		int exception = ((LVSystemInfo) systemInfo).codecTypeException;
		return (exception >= 0 && exception <= 6) ? exception : LVMediaPlayer.CODECS_TYPE_DEFAULT;
	}

	@Implementation
	protected boolean isMediaCodecTunnelingEnabled(Object systemInfo) {
		return codecsType(systemInfo) == LVMediaPlayer.CODECS_TYPE_HW_MC_TU;
	}

	@Implementation
	protected int _getVideoShieldStatus() {
		return 0;
	}

	@Implementation
	protected void _setServiceStatus(int status) {
		keep("serviceStatus", status);
	}

	@Implementation
	protected void _setDeviceAdaptationParameters(int softwareMaxBitrate, int hardwareMaxBitrate, int maxPlayableHeight) {
		keep("deviceAdaptation", new int[] { softwareMaxBitrate, hardwareMaxBitrate, maxPlayableHeight });
	}

	// ---- video experience ----

	@Implementation
	protected void _setVideoExperienceMode(int mode) {
		videoExperienceMode = mode;
	}

	@Implementation
	protected int _getVideoExperienceMode() {
		return videoExperienceMode;
	}

	@Implementation
	protected void _setVideoExperienceConfig(int config) {
		keep("videoExperienceConfig", config);
		videoExperienceMode = config >> 8;
	}

	@Implementation
	protected boolean _canVideoExperienceBeEnabled() {
		return true;
	}

	@Implementation
	protected boolean _isVideoExperienceAutomaticMode() {
		return false;
	}

	@Implementation
	protected int _getExperienceMetricsSuccess() {
		return experienceSuccess;
	}

	@Implementation
	protected int _getExperienceMetricsFail() {
		return experienceFail;
	}

	@Implementation
	protected static boolean _runPlatformBenchmark(String hwCodecsLibraryName, String benchmarkFilePath,
			int screenWidth, int screenHeight, boolean isLongRun) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(benchmarkFilePath + "HWBenchmark.txt"), "UTF-8")) {
			out.write("codecName=" + BENCHMARK_CODEC_NAME + "\ncolorFormat=" + BENCHMARK_COLOR_FORMAT + "\n");
			out.write("screen=" + screenWidth + "x" + screenHeight + "\n");
			if (isLongRun) {
				out.write("cpuBenchmark=" + ShadowLVPlatformAnalyzer.doCPUBenchmark() + "\n");
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// ---- subtitles ----

	@Implementation
	protected void _openSubtitleFile(String path) throws IOException {
		File file = new File(path);
		subtitleBytes = Files.readAllBytes(file.toPath());
		subtitleFile = file;
	}

	@Implementation
	protected void _closeSubtitleFile() {
		subtitleFile = null;
		subtitleBytes = null;
	}

	@Implementation
	protected void _setSubtitleVisibility(boolean show) {
		keep("subtitleVisibility", show);
	}

	private String subtitleTrackName() {
		String name = subtitleFile.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Implementation
	protected Object[] _getSubtitleTracks() {
		if (subtitleFile == null) {
			return null;
		}
		return new LVSubtitleTrack[] { new LVSubtitleTrack(subtitleTrackName(), null, 1) };
	}

	@Implementation
	protected int _setSubtitleTrack(String name, int encoding) {
		if (subtitleFile == null || !subtitleTrackName().equals(name)) {
			return -1;
		}
		keep("subtitleTrack", name + "/" + encoding);
		return 0;
	}

	@Implementation
	protected boolean _getSubtitle(Object outSubtitle) {
		ReflectionHelpers.setField(outSubtitle, "mRAWText", subtitleBytes != null ? subtitleBytes : new byte[0]);
		ReflectionHelpers.setField(outSubtitle, "mSubtitleFormat", (int) LVSubtitle.Format_ASCII);
		return subtitleBytes != null;
	}

	// ---- audio tracks and alternates ----

	@Implementation
	protected Object[] _getAudioTracks() {
		LVAudioTrack[] tracks = new LVAudioTrack[audioTracks.length];
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = new LVAudioTrack(audioTracks[i][0], audioTracks[i][1], i == audioTrack, i == 0);
		}
		return tracks;
	}

	@Implementation
	protected int _setAudioTrack(String name) {
		for (int i = 0; i < audioTracks.length; i++) {
			if (audioTracks[i][0].equals(name)) {
				audioTrack = i;
				return 0;
			}
		}
		return -1;
	}

	@Implementation
	protected Object[] _getAlternatesInfo() {
		LVAlternateInfo[] infos = new LVAlternateInfo[alternates.length];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = new LVAlternateInfo(alternates[i][0], alternates[i][1], alternates[i][2]);
		}
		return infos;
	}

	@Implementation
	protected int _setAlternateByIndex(int index) {
		if (index < 0 || index >= alternates.length) {
			return -1;
		}
		alternate = index;
		post(200, LVMediaPlayer.MEDIA_INFO_HTTP_STREAMING, LVMediaPlayer.MEDIA_INFO_ALTERNATE_CHANGE);
		return 0;
	}

	@Implementation
	protected int _getHttpStreamingAlternateBitrate() {
		return alternates[alternate][0];
	}

	@Implementation
	protected int _getHttpStreamingCurrentBitrate() {
		return alternates[alternate][0];
	}

	@Implementation
	protected boolean _isHttpStreamingAlternateAudioOnly() {
		return alternates[alternate][1] == 0 && alternates[alternate][2] == 0;
	}

	// ---- HTTP streaming settings ----

	@Implementation
	protected void _setHttpAuthentication(String login, String password) {
		keep("httpAuthentication", login + ":" + password);
	}

	@Implementation
	protected void _setSSLCACert(String certificate, int type) {
		keep("sslCACert", certificate + "/" + type);
	}

	@Implementation
	protected void _setSSLClientCert(String certificate, int type, String passPhrase, int passphraseType) {
		keep("sslClientCert", certificate + "/" + type + "/" + passPhrase + "/" + passphraseType);
	}

	@Implementation
	protected void _setHttpCustomHeader(String header) {
		keep("httpCustomHeader", header);
	}

	@Implementation
	protected void _setHttpStreamingEventPlaylistEnabled(boolean enabled) {
		keep("eventPlaylist", enabled);
	}

	@Implementation
	protected void _setHttpStreamingTypicalBitrate(int bps) {
		keep("typicalBitrate", bps);
	}

	@Implementation
	protected void _setHttpStreamingMinimumBitrate(int bps) {
		keep("minimumBitrate", bps);
	}

	@Implementation
	protected void _setHttpStreamingMaximumBitrate(int bps) {
		keep("maximumBitrate", bps);
	}

	@Implementation
	protected void _setNetworkEmulator(int speedInKbps) {
		keep("networkEmulator", speedInKbps);
	}

	@Implementation
	protected void _setHttpStreamingMetadataId3Enabled(boolean enable) {
		keep("metadataId3", enable);
	}

	@Implementation
	protected int _getHttpStreamingMetadataId3Size() {
		return id3 != null ? id3.length : 0;
	}

	@Implementation
	protected void _getHttpStreamingMetadataId3(Buffer buffer, int size) {
		// written as native code writes the memory: the position stays at 0
		((ByteBuffer) buffer).put(0, id3, 0, size);
	}

	@Implementation
	protected void _setHttpStreamingLiveSeekingEnabled(boolean enabled) {
		keep("liveSeeking", enabled);
	}

	@Implementation
	protected int[] _getHttpStreamingLiveSeekingWindow() {
		return liveWindow != null ? liveWindow.clone() : null;
	}

	@Implementation
	protected void _setProxyUrl(String url) {
		keep("proxyUrl", url);
	}

	@Implementation
	protected void _setProxyPort(int port) {
		keep("proxyPort", port);
	}

	@Implementation
	protected void _setProxyType(int type) {
		keep("proxyType", type);
	}

	@Implementation
	protected void _setCookie(String cookie) {
		keep("cookie", cookie);
	}

	@Implementation
	protected void _setUserAgent(String userAgent) {
		keep("userAgent", userAgent);
	}

	@Implementation
	protected void _setCustomMode(String key, Object value) {
		keep("customMode:" + key, value);
	}

	@Implementation
	protected void _setCustomNetworkMode(int mode) {
		keep("networkMode", mode);
	}

	// ---- DRM ----

	@Implementation
	protected void _setVerimatrixCompanyName(String name) {
		keep("verimatrixCompanyName", name);
	}

	@Implementation
	protected void _setVerimatrixBootAddress(String addresses) {
		keep("verimatrixBootAddress", addresses);
	}

	@Implementation
	protected void _setDRMCustomRights(String rights) {
		keep("drmCustomRights", rights);
	}

	@Implementation
	protected void _setDRMLicenseAcquisitionUrl(String url) {
		keep("drmLicenseAcquisitionUrl", url);
	}

	@Implementation
	protected void _setDRMCustomData(String data) {
		keep("drmCustomData", data);
	}

	@Implementation
	protected void _setDRMCertificatePath(String path) {
		keep("drmCertificatePath", path);
	}

	// ---- ads and secondary content ----

	@SuppressWarnings("unchecked")
	@Implementation
	protected void _addSecondaryContent(Object content) {
		List<Object> contents = (List<Object>) settings.get("secondaryContent");
		if (contents == null) {
			contents = new ArrayList<Object>();
			keep("secondaryContent", contents);
		}
		contents.add(content);
	}

	@Implementation
	protected void _cancelSecondaryContent() {
		settings.remove("secondaryContent");
	}

	@Implementation
	protected void _vastSetUrl(String url) {
		keep("vastUrl", url);
	}

	@Implementation
	protected void _vastClickThrough() {
		// reads the VAST document at the URL (http through the JVM's proxy settings, or a file path)
		// and hands on its first ClickThrough; null when it can't be read or has none
		String clickThrough = null;
		String url = (String) settings.get("vastUrl");
		try (InputStream in = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url)) {
			NodeList found = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("ClickThrough");
			if (found.getLength() > 0) {
				clickThrough = found.item(0).getTextContent().trim();
			}
		} catch (Exception e) {
			// no document, no click-through
		}
		ReflectionHelpers.setField(player(), "mClickThroughURL", clickThrough);
	}

	@Implementation
	protected void _skipMedia() {
		keep("skipMedia", true);
	}

	@Implementation
	protected void _signalFullScreen(boolean fullscreen) {
		keep("fullScreen", fullscreen);
	}
}
