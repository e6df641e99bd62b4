package com.drataza.lvmediaplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.drataza.LVLibraryLoader;
import com.drataza.LVPlatformAnalyzer;
import com.drataza.LVSurfaceView;
import com.drataza.LVSurfaceViewDefault;
import com.drataza.LVSystemInfo;
import com.drataza.LVSystemInfoRetriever;
import com.drataza.deviceadaptation.LVDeviceAdaptation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class LVMediaPlayer extends MediaPlayer {
    private String logTag;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    /// VARIABLES TO MANAGE BUFFER ML
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private int failBuffer = -1;
    private int successBuffer = -1;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //// STATIC ATTRIBUTES
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static int instanceCount = 0;
    private static Vector instances = new Vector();

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //// ATTRIBUTES
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private int mNativeContext; // accessed by native methods
    private int mListenerContext; // accessed by native methods
    private LVSurfaceView surfaceView;
    private LVSurfaceViewDefault mVideoViewDefault;
    private Object mSurfaceTextureMediaCodec = null;
    private Surface mSurface;
    private int mNativeWindow = 0;
    private int mNativeTexture = 0;
    private int mNativeSurface = 0;

    private EventHandler eventHandler;
    private PowerManager.WakeLock wakeLock = null;
    private boolean screenOnWhilePlaying;
    private boolean keepScreenOn;

    private int subtitleFormat = -1;
    private static AudioManager audioManager = null;
    private LVSystemInfo systemInfo = null;

    private boolean needsHidePlayerLayouts = false;
    private int displayMode = 0;
    private boolean initialized = false;

    private int typicalBitrate = -1;
    private int maximumBitrate = -1;
    private int minimumBitrate = -1;
    private int softwareMaxBitrate = -1;
    private int hardwareMaxBitrate = -1;

    private static String mUID = null;
    private String mStreamURL = null;

    private String applicationPath = null;
    private static String licencePath = null;
    private static boolean drmCertificatesCopied = false;

    private boolean videoExperienceBenchmarkEnabled = false;

    private static String mSDKVersionStatic = null;
    private static String mSDKCustomerStatic = null;
    private static int mSDKExpirationTimeStatic = -1;

    private Context context = null;
    private volatile PlaybackState state = PlaybackState.CREATED;
    private volatile boolean released = false;
    private StatusChecker serviceStatus = null;
    private LVPlaybackSessionReport playbackSessionReport = null;
    private boolean seeking = false;
    private boolean streamingEventReceived = false;
    private String dataSource;

    private static int defaultFlag = 1;
    private static int noMaxHeightFlag = 2;

    private Method rebuildGLRenderingMethod;
    private Method tunnelingMethod;
    private Method aspectRatioMethod;
    private Method createSurfacePlayerMethod;
    private Method reconfigureLayoutsMethod;
    private Method hideLayoutsMethod;
    private UtilityHolder playbackHelper = null;

    private boolean sessionStarted = false;
    private boolean resetFlag = false;
    private boolean liveSeekingEnabled = false;
    private boolean apiLiveSeekMode = false;

    private PlaybackState previousState = PlaybackState.STOPPED;
    private PlaybackState currentState = PlaybackState.STOPPED;
    private int[] liveSeekingWindow;
    private long pauseStartTime = 0L;
    private int pausedDuration = 0;
    private int positionBase = 0;
    private int rawPosition = 0;

    private Object prepareLock = new Object();
    private Object surfaceLock = new Object();

    private String mClickThroughURL = null;

    private static boolean libraryLoaded = false;

    public static final int MEDIA_INFO_VIDEOEXPERIENCEHD = 7000;
    public static final int MEDIA_INFO_VIDEOEXPERIENCEHD_ENABLE = 7001;
    public static final int MEDIA_INFO_VIDEOEXPERIENCEHD_DISABLE = 7002;

    /**
     * Video experience mode: disabled.
     */
    public static final int VIDEO_EXPERIENCE_OFF = 0;
    /**
     * Video experience mode: HD rendering.
     */
    public static final int VIDEO_EXPERIENCE_HD = 1;
    /**
     * Video experience mode: side by side.
     */
    public static final int VIDEO_EXPERIENCE_SIDE_BY_SIDE = 2;

    public static final int MEDIA_INFO_GENERIC = 8000;
    public static final int MEDIA_INFO_GENERIC_HACKING_DETECTED = 8001;
    public static final int MEDIA_ERROR_ILLEGAL_STATE = 8002;
    public static final int MEDIA_INFO_FIRST_FRAME_DISPLAYED = 8003;
    public static final int MEDIA_INFO_SCRUBBING_AVAILABLE = 8004;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnDownloadUpdateListener downloadUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;

    /**
     * Unspecified media player error.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    /**
     * Media server died.
     */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    /**
     * The video is streamed and its container is not valid for progressive playback.
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    /**
     * Service degradation is activated.
     */
    public static final int MEDIA_ERROR_SD_ACTIVATED = 300;

    private OnErrorListener errorListener;

    /**
     * Unspecified media player info.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    /**
     * The video is too complex for the decoder: it can't decode frames fast enough.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    /**
     * The media has been improperly interleaved or not interleaved at all.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    /**
     * The media cannot be seeked (e.g live stream).
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    /**
     * A new set of metadata is available.
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    private OnInfoListener infoListener;

    /**
     * Fit to display window.
     */
    public static final int DISPLAY_MODE_FIT = 0;
    /**
     * Stretch to display window.
     */
    public static final int DISPLAY_MODE_STRETCH = 1;
    /**
     * Crop to display window.
     */
    public static final int DISPLAY_MODE_CROP = 2;

    /**
     * The subtitle is received.
     */
    public static final int MEDIA_INFO_SUBTITLE = 2000;
    /**
     * A new subtitle is detected.
     */
    public static final int MEDIA_INFO_NEW_SUBTITLE = 2001;
    /**
     * No more subtitle.
     */
    public static final int MEDIA_INFO_NO_SUBTITLE = 2002;
    /**
     * A new subtitle track.
     */
    public static final int MEDIA_INFO_NEW_SUBTITLE_TRACK = 2003;

    private static String closedCaptionChannel = "CC_Chan";
    private static String defaultCharset = "Cp1252";
    private static String utf16Charset = "UTF-16LE";
    private static String utf8Charset = "UTF-8";
    private static String subtitleCharset = defaultCharset;
    /**
     * Each index here must line up with the charset at the same index in languageCharsets.
     */
    private static final String[] languageNames = new String[]{
            /* 00 */    "Default - Unknown",
            /* 01 */    "cs-CZ",
            /* 02 */    "da-DK",
            /* 03 */    "de-AT",
            /* 04 */    "de-BE",
            /* 05 */    "de-CH",
            /* 06 */    "de-DE",
            /* 07 */    "de-LI",
            /* 08 */    "de-LU",
            /* 09 */    "el-GR",
            /* 10 */    "en-AU",
            /* 11 */    "en-BE",
            /* 12 */    "en-BW",
            /* 13 */    "en-BZ",
            /* 14 */    "en-CA",
            /* 15 */    "en-GB",
            /* 16 */    "en-HK",
            /* 17 */    "en-IE",
            /* 18 */    "en-IN",
            /* 19 */    "en-JM",
            /* 20 */    "en-MH",
            /* 21 */    "en-MT",
            /* 22 */    "en-NA",
            /* 23 */    "en-NZ",
            /* 24 */    "en-PH",
            /* 25 */    "en-PK",
            /* 26 */    "en-SG",
            /* 27 */    "en-TT",
            /* 28 */    "en-US",
            /* 29 */    "en-US2",
            /* 30 */    "en-VI",
            /* 31 */    "en-ZA",
            /* 32 */    "en-ZW",
            /* 33 */    "es-ES",
            /* 34 */    "es-US",
            /* 35 */    "fr-BE",
            /* 36 */    "fr-CA",
            /* 37 */    "fr-CH",
            /* 38 */    "fr-FR",
            /* 39 */    "fr-LU",
            /* 40 */    "fr-MC",
            /* 41 */    "it-CH",
            /* 42 */    "it-IT",
            /* 43 */    "ja-JP",
            /* 44 */    "ko-KR",
            /* 45 */    "nb-NO",
            /* 46 */    "nl-BE",
            /* 47 */    "nl-NL",
            /* 48 */    "pl-PL",
            /* 49 */    "pt-BR",
            /* 50 */    "pt-PT",
            /* 51 */    "ru-RU",
            /* 52 */    "sv-SE",
            /* 53 */    "tr-TR",
            /* 54 */    "zh-CN",
            /* 55 */    "zh-HANS",
            /* 56 */    "zh-HANT",
            /* 57 */    "zh-TW"
    };
    /**
     * Index 0 is UTF-8, but the loop in setSubtitleTrack reaches it only for a track literally
     * named as entry 0.
     */
    private static final String[] languageCharsets = new String[]{
            /* 00 */    "UTF-8",    // Default - Unknown
            /* 01 */    "Cp1250",   // cs-CZ
            /* 02 */    "Cp1252",   // da-DK
            /* 03 */    "Cp1252",   // de-AT
            /* 04 */    "Cp1252",   // de-BE
            /* 05 */    "Cp1252",   // de-CH
            /* 06 */    "Cp1252",   // de-DE
            /* 07 */    "Cp1252",   // de-LI
            /* 08 */    "Cp1252",   // de-LU
            /* 09 */    "Cp1253",   // el-GR
            /* 10 */    "Cp1252",   // en-AU
            /* 11 */    "Cp1252",   // en-BE
            /* 12 */    "Cp1252",   // en-BW
            /* 13 */    "Cp1252",   // en-BZ
            /* 14 */    "Cp1252",   // en-CA
            /* 15 */    "Cp1252",   // en-GB
            /* 16 */    "Cp1252",   // en-HK
            /* 17 */    "Cp1252",   // en-IE
            /* 18 */    "Cp1252",   // en-IN
            /* 19 */    "Cp1252",   // en-JM
            /* 20 */    "Cp1252",   // en-MH
            /* 21 */    "Cp1252",   // en-MT
            /* 22 */    "Cp1252",   // en-NA
            /* 23 */    "Cp1252",   // en-NZ
            /* 24 */    "Cp1252",   // en-PH
            /* 25 */    "Cp1252",   // en-PK
            /* 26 */    "Cp1252",   // en-SG
            /* 27 */    "Cp1252",   // en-TT
            /* 28 */    "Cp1252",   // en-US
            /* 29 */    "Cp1252",   // en-US2
            /* 30 */    "Cp1252",   // en-VI
            /* 31 */    "Cp1252",   // en-ZA
            /* 32 */    "Cp1252",   // en-ZW
            /* 33 */    "Cp1252",   // es-ES
            /* 34 */    "Cp1252",   // es-US
            /* 35 */    "Cp1252",   // fr-BE
            /* 36 */    "Cp1252",   // fr-CA
            /* 37 */    "Cp1252",   // fr-CH
            /* 38 */    "Cp1252",   // fr-FR
            /* 39 */    "Cp1252",   // fr-LU
            /* 40 */    "Cp1252",   // fr-MC
            /* 41 */    "Cp1252",   // it-CH
            /* 42 */    "Cp1252",   // it-IT
            /* 43 */    "MS932",    // ja-JP
            /* 44 */    "MS949",    // ko-KR
            /* 45 */    "Cp1252",   // nb-NO
            /* 46 */    "Cp1252",   // nl-BE
            /* 47 */    "Cp1252",   // nl-NL
            /* 48 */    "Cp1250",   // pl-PL
            /* 49 */    "Cp1252",   // pt-BR
            /* 50 */    "Cp1252",   // pt-PT
            /* 51 */    "Cp1251",   // ru-RU
            /* 52 */    "Cp1252",   // sv-SE
            /* 53 */    "Cp1254",   // tr-TR
            /* 54 */    "gb2312",   // zh-CN
            /* 55 */    "gb2312",   // zh-HANS
            /* 56 */    "big5",     // zh-HANT
            /* 57 */    "big5"      // zh-TW
    };

    public static final int MEDIA_INFO_NETWORK = 4000;
    /**
     * Network is down.
     */
    public static final int MEDIA_INFO_NETWORK_DOWN = 4001;
    /**
     * Server file is not reachable.
     */
    public static final int MEDIA_INFO_NETWORK_NO_FILE = 4002;
    /**
     * Network is up.
     */
    public static final int MEDIA_INFO_NETWORK_UP = 4003;
    public static final int MEDIA_INFO_DRM = 3000;
    public static final int MEDIA_INFO_DRM_NOT_AUTHORIZED = 3001;
    /**
     * DRM fail
     */
    public static final int MEDIA_INFO_DRM_FAIL = 3002;
    /**
     * The DRM server is not reachable
     */
    public static final int MEDIA_INFO_DRM_SERVER_NOT_REACHABLE = 3003;
    /**
     * DRM Rights Acquisition begin
     */
    public static final int MEDIA_INFO_DRM_RIGHTS_ACQUISITION_BEGIN = 3004;
    /**
     * DRM Rights Acquisition end
     */
    public static final int MEDIA_INFO_DRM_RIGHTS_ACQUISITION_END = 3005;
    /**
     * DRM certificate is expected in PEM format
     */
    public static final int CERTIFICATE_TYPE_PEM = 0;
    /**
     * DRM certificate is expected in DER format
     */
    public static final int CERTIFICATE_TYPE_DER = 1;
    /**
     * DRM certificate is expected in ENG format
     */
    public static final int CERTIFICATE_TYPE_ENG = 2;
    public static final int MEDIA_INFO_CONTENT_INSERTION = 10000;
    public static final int MEDIA_INFO_PRIMARY_CONTENT_STARTED = 10001;
    public static final int MEDIA_INFO_SECONDARY_CONTENT_STARTED = 10002;
    public static final int MEDIA_INFO_SECONDARY_CONTENT_FINISHED = 10003;
    public static final int MEDIA_INFO_HTTP_STREAMING = 1000;
    /**
     * A property has changed in the media stream : "BITRATE"
     */
    public static final int MEDIA_INFO_CURRENT_BITRATE = 1001;
    /**
     * The currently played alternate/stream changed.
     */
    public static final int MEDIA_INFO_ALTERNATE_CHANGE = 1002;
    /**
     * An event playlist has just started.
     */
    public static final int MEDIA_INFO_EVENT_PLAYLIST_START = 1004;
    /**
     * An event playlist has just ended.
     */
    public static final int MEDIA_INFO_EVENT_PLAYLIST_STOP = 1005;
    /**
     * The content duration has changed.
     */
    public static final int MEDIA_INFO_DURATION_CHANGED = 1006;
    /**
     * A new metadata id3 is received.
     */
    public static final int MEDIA_INFO_NEW_METADATA_ID3 = 1007;
    /**
     * HD decoding is not supported.
     */
    public static final int MEDIA_INFO_HD_DECODING_NOT_SUPPORTED = 1008;
    /**
     * No alternate is supported.
     */
    public static final int MEDIA_ERROR_NO_ATERNATE_SUPPORTED = 1009;
    /**
     * Live seeking playlist has been refreshed.
     */
    public static final int MEDIA_INFO_LIVE_SEEKING_UPDATE_PLAYLIST = 1010;
    /**
     * The AES decryption keys are not valid for this playlist.
     */
    public static final int MEDIA_INFO_AES_KEYS_NOT_VALID = 1011;

    private String currentAudioTrack = null;

    public static final int MEDIA_INFO_VAST = 11000;
    public static final int MEDIA_INFO_VAST_ADVERTISEMENT = 11001;
    public static final int MEDIA_INFO_VAST_NOT_ADVERTISEMENT = 11002;

    /**
     * Benchmark related events
     */
    public static final int MEDIA_INFO_BENCHMARK = 6000;
    public static final int MEDIA_INFO_BENCHMARK_STARTED = 6001;
    public static final int MEDIA_INFO_BENCHMARK_DONE = 6002;
    public static final int MEDIA_INFO_BENCHMARK_FAIL = 6003;

    public static final int CODECS_TYPE_UNKNOWN = -1;
    public static final int CODECS_TYPE_DEFAULT = 0;
    public static final int CODECS_TYPE_HW_MC_TU = 1;
    public static final int CODECS_TYPE_HW_MC_NT = 2;
    public static final int CODECS_TYPE_HW_SF_TU = 3;
    public static final int CODECS_TYPE_HW_SF_NT = 4;
    public static final int CODECS_TYPE_SW = 5;
    public static final int CODECS_TYPE_AML = 6;

    static {
        if (!libraryLoaded) {
            libraryLoaded = LVLibraryLoader.loadLibraries();
            if (true == libraryLoaded) {
                native_init();
            }
        }
    }

    // implement the native methods
    private final native void native_setup(Object mediaplayer_this, String dataDir)
            throws IllegalStateException;

    private final native void native_finalize();

    private static final native void native_init();

    private enum PlaybackState {
        CREATED, PREOPENING, OPENING, PREPARED, PLAYING, PAUSED, BUFFERING, STOPPED, RELEASING
    }

    /**
     * Send the playback session report to the server
     */
    private void sendPlaybackSessionReport() {
        // The report is cleared after each send, so a second call does nothing.
        if (playbackSessionReport == null) {
            // Never created or already sent.
            return;
        }
        playbackSessionReport.pauseSession();
        playbackSessionReport.displayCurrentData();
        SessionReportSender.sendSessionReport(playbackSessionReport,
                serviceStatus.getGaProperty(), getUniqueIdentifier(context),
                mSDKVersionStatic);
    }

    @Override
    protected void finalize() {
        // Finalization does the same bookkeeping as release() and also sends the pending report.
        // The report is cleared, so a second send does nothing.
        state = PlaybackState.RELEASING;
        released = true;
        instances.remove(this);
        native_finalize();
        sendPlaybackSessionReport();
        playbackSessionReport = null;
        super.finalize();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //// INNER CLASSES
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private final class PrepareThread extends Thread {
        @Override
        public final void run() {
            // Only on success is the next stage posted to the main looper. Otherwise the state
            // falls back from PREOPENING to CREATED, so reset() does not keep waiting.
            if (applyServiceDegradation(LVMediaPlayer.this) && eventHandler != null) {
                final Message message = eventHandler.obtainMessage(11001);
                eventHandler.sendMessage(message);
                return;
            }
            if (PlaybackState.PREOPENING == state) {
                state = PlaybackState.CREATED;
            }
        }
    }

    private final class SurfaceWaitThread extends Thread {
        @Override
        public final void run() {
            // The final prepare stage is posted whether or not the texture appeared before the
            // timeout. Only a release during the wait stops it.
            if (waitForSurfaceTexture() && eventHandler != null) {
                final Message message = eventHandler.obtainMessage(11002);
                eventHandler.sendMessage(message);
                return;
            }
            if (PlaybackState.PREOPENING == state) {
                state = PlaybackState.CREATED;
            }
        }
    }

    private final class EventHandler extends Handler {
        private LVMediaPlayer player;
        private String logTag = "";

        public EventHandler(LVMediaPlayer player, Looper looper, String logTag) {
            super(looper);
            this.player = player;
            this.logTag = logTag;
        }

        public final void handleMessage(Message message) {
            // mNativeContext is zero once the native player has been released, and from then on no
            // message may touch state or listeners.
            if (player.mNativeContext == 0) { // if the player is released we bypass the state management
                return;
            }

            switch (message.what) {
                case 0:
                    // Message ignored
                    return;
                case 1: { // prepared
                    // The state is set and prepareLock is notified before the listener runs, so a
                    // blocking prepare() returns even if the listener throws.
                    state = PlaybackState.PREPARED;
                    fillPlaybackReport(LVMediaPlayer.this);
                    synchronized (prepareLock) {
                        prepareLock.notify();
                    }
                    if (preparedListener != null) {
                        preparedListener.onPrepared(player);
                    }
                    if (null != surfaceView) {
                        try {
                            aspectRatioMethod.invoke(surfaceView, getPixelAspectRatio());
                        } catch (IllegalAccessException e) {
                            Log.e(logTag, "handleMessage IllegalAccessException");
                        } catch (IllegalArgumentException e) {
                            Log.e(logTag, "handleMessage IllegalArgumentException");
                        } catch (InvocationTargetException e) {
                            Log.e(logTag, "handleMessage InvocationTargetException");
                        } catch (NullPointerException e) {
                            Log.e(logTag, "handleMessage NullPointerException");
                        }
                        surfaceView.changeDisplayMode(-1, getVideoWidth(), getVideoHeight());
                    }
                    return;
                }
                case 2: { // playback complete
                    state = PlaybackState.STOPPED;
                    resetPlaybackOnStop(LVMediaPlayer.this);
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }
                    setPlaybackActive(false);
                    return;
                }
                case 3: // buffering update
                    handleBufferingUpdate(LVMediaPlayer.this, message.arg1);
                    if (null != bufferingUpdateListener) {
                        bufferingUpdateListener.onBufferingUpdate(player, message.arg1);
                    }
                    return;
                case 4: // seek complete
                    handleSeekComplete(LVMediaPlayer.this);
                    if (seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete(player);
                    }
                    return;
                case 5: // video size
                    if (null != videoSizeChangedListener) {
                        videoSizeChangedListener.onVideoSizeChanged(player, message.arg1, message.arg2);
                    }
                    return;
                case 6: // download update
                    if (null != downloadUpdateListener) {
                        downloadUpdateListener.onDownloadUpdate(player, message.arg1);
                    }
                    return;
                case 100: { // error
                    // An error also wakes a blocked prepare(), which then throws IOException.
                    state = PlaybackState.CREATED;
                    synchronized (prepareLock) {
                        prepareLock.notify();
                    }
                    handleErrorState(LVMediaPlayer.this, message.arg1, message.arg2);
                    Log.e(logTag, "Error (" + message.arg1 + "," + message.arg2 + ")");
                    boolean error_was_handled = false;
                    if (errorListener != null) {
                        error_was_handled = errorListener.onError(player, message.arg1, message.arg2);
                    }
                    Log.e(logTag, "Error handled by onError listener: " + error_was_handled);
                    // The completion listener runs only when no error listener exists or when it
                    // returns false, as the OnErrorListener contract states.
                    if (null != completionListener && false == error_was_handled) {
                        completionListener.onCompletion(player);
                    }
                    setPlaybackActive(false);
                    return;
                }
                case 200: // info
                    // 8005 is handled like a first frame and also moves the player to PLAYING
                    if (MEDIA_INFO_FIRST_FRAME_DISPLAYED == message.arg2 || 8005 == message.arg2) {
                        if (CODECS_TYPE_SW == getCodecsType()
                                && null != surfaceView && null != mSurfaceTextureMediaCodec) {
                            reconfigureSurfaceLayouts(LVMediaPlayer.this, false);
                        } else {
                            reconfigureSurfaceLayouts(LVMediaPlayer.this, true);
                        }

                        // Code 8005 only moves the state to PLAYING. It is not passed to the info
                        // listener or to handleInfoEvent.
                        if (8005 == message.arg2) {
                            state = PlaybackState.PLAYING;
                            return;
                        }
                    }
                    if (null != infoListener) {
                        infoListener.onInfo(player, message.arg1, message.arg2);
                    }
                    handleInfoEvent(LVMediaPlayer.this, message.arg1, message.arg2);
                    return;

                case 11001: {
                    boolean ready = true;
                    processBeforePrepareOnMainThreadStep2(LVMediaPlayer.this);
                    // The next step is taken only if no reset or failure has moved the state away
                    // from PREOPENING in the meantime.
                    if (PlaybackState.PREOPENING == state) {
                        // Waiting until the surface is ready
                        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT
                                && null != surfaceView
                                && null != surfaceView.getMediaCodecSurfaceView()) {
                            ready = false;
                            new SurfaceWaitThread().start();
                        }
                        if (ready) {
                            processBeforePrepareOnMainThreadStep3(LVMediaPlayer.this);
                            return;
                        }
                    }
                    break;
                }
                case 11002: {
                    processBeforePrepareOnMainThreadStep3(LVMediaPlayer.this);
                    return;
                }
                case 12000: {
                    if (null != message.obj) {
                        // A message with no view is ignored, so a null view here never clears the
                        // surface.
                        setVideoViewFromCallback(player, (LVSurfaceView) message.obj);
                        return;
                    }
                    break;
                }
                case 12001: {
                    synchronized (surfaceLock) {
                        surfaceLock.notify();
                    }
                    return;
                }
                default:
                    Log.e(logTag, "handleMessage, Unknown message type " + message.what);
                    return;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //// CONSTRUCTORS
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private LVMediaPlayer() {
        // intentionally empty
    }

    public LVMediaPlayer(Context p_context) throws IllegalStateException {
        // Each instance gets a numbered log tag. The count is static and is never reused.
        logTag = "LVMediaPlayer#" + instanceCount++;
        instances.add(this);

        Looper looper;
        if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper, logTag + "$EventHandler");
        } else {
            eventHandler = null;
        }

        // The EventHandler needs the main looper, and a player without one cannot deliver its
        // callbacks.
        if (eventHandler == null) { // no instance without a main looper
            throw new IllegalStateException();
        }

        // These view methods are looked up by name through reflection. If a lookup fails, the
        // fields left null cause the later NullPointerException catches.
        try {
            rebuildGLRenderingMethod = LVSurfaceView.class.getDeclaredMethod("rebuildGLRendering",
                    Handler.class);
            rebuildGLRenderingMethod.setAccessible(true);

            tunnelingMethod = LVSurfaceView.class.getDeclaredMethod("createMediaCodecView", Handler.class,
                    Object.class);
            if (tunnelingMethod != null) {
                tunnelingMethod.setAccessible(true);
            }

            aspectRatioMethod = LVSurfaceView.class.getDeclaredMethod("setVideoPixelAspectRatio",
                    Float.TYPE);
            if (aspectRatioMethod != null) {
                aspectRatioMethod.setAccessible(true);
            }

            createSurfacePlayerMethod = LVSurfaceView.class.getDeclaredMethod("createSurfacePlayer",
                    Integer.TYPE, Handler.class);
            if (createSurfacePlayerMethod != null) {
                createSurfacePlayerMethod.setAccessible(true);
            }

            reconfigureLayoutsMethod = LVSurfaceView.class.getDeclaredMethod("reconfigureSurfaceLayouts",
                    Boolean.TYPE);
            if (reconfigureLayoutsMethod != null) {
                reconfigureLayoutsMethod.setAccessible(true);
            }

            hideLayoutsMethod = LVSurfaceView.class.getDeclaredMethod("hidePlayerLayouts");
            if (hideLayoutsMethod != null) {
                hideLayoutsMethod.setAccessible(true);
            }
        } catch (NoSuchMethodException e) {
            Log.e(logTag, "Error creating internal links for surface handling");
        }

        if (systemInfo == null) {
            systemInfo = LVSystemInfoRetriever.getSystemInfo(p_context);
        }
        playbackHelper = new UtilityHolder();

        native_setup(new WeakReference<LVMediaPlayer>(this), p_context.getApplicationInfo().dataDir);

        // Multithreaded decoding is turned off only when the platform check fails.
        if (!LVPlatformAnalyzer.isNotHtcSensation()) {
            forceMultithreadDecoding(false);
        }

        context = p_context;
        if (null != p_context) {
            File appRootFolder = p_context.getFilesDir();
            if (null != appRootFolder) {
                applicationPath = appRootFolder.getAbsolutePath();
                _setApplicationPath(applicationPath);
            }
            copyLicenceToAppFolder(p_context);
            _setLicencePath(licencePath);
            applyDeviceAdaptation(p_context);
            if (null != licencePath) {
                _setInitParams(p_context, licencePath);
            }
            serviceStatus = new StatusChecker(context);
            audioManager = (AudioManager) p_context.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
        }

        _setHwCodecsLibraryName("lib" + LVLibraryLoader.getCodecsLibraryName() + ".so");
        loadSdkInfo(p_context);
    }

    private native void _setLicencePath(String p_licencePath) throws IllegalStateException;

    private native void _setInitParams(Context p_Context, String p_licencePath) throws IllegalStateException;

    private native void _setApplicationPath(String applicationPath) throws IllegalStateException;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //// STATIC METHODS
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private static native void _getUniqueIdentifier(Context p_context, String p_licencePath)
            throws IllegalStateException, SecurityException;

    public static String getUniqueIdentifier(Context context)
            throws IllegalStateException, SecurityException {
        // mUID is static and is left null unless the native call sets it, so a failed lookup is
        // retried on the next call.
        if (null == mUID) {
            copyLicenceToAppFolder(context);
            _getUniqueIdentifier(context, licencePath);
        }
        return mUID;
    }

    public static LVMediaPlayer create(Context p_context, Uri p_uri) {
        return create(p_context, p_uri, (LVSurfaceView) null);
    }

    public static LVMediaPlayer create(Context p_context, Uri p_uri, LVSurfaceView p_LVSurfaceView) {
        LVMediaPlayer player = null;

        audioManager = (AudioManager) p_context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);

        try {
            player = new LVMediaPlayer(p_context);
            player.setDataSource(p_context, p_uri);
            if (null != p_LVSurfaceView) {
                player.setVideoViewInternal(p_LVSurfaceView, 0);
            }
            player.prepare();
            return player;
        } catch (IOException p_ex) {
            // creation failed
        } catch (IllegalArgumentException p_ex) {
            // creation failed
        } catch (IllegalStateException p_ex) {
            // creation failed
        } catch (SecurityException p_ex) {
            // After a SecurityException, creation is tried once more with the no-argument
            // constructor, which skips the native setup and the licence setup.
            try {
                player = new LVMediaPlayer();
                player.setDataSource(p_context, p_uri);
                if (null != p_LVSurfaceView) {
                    player.setVideoViewInternal(p_LVSurfaceView, 0);
                }
                player.prepare();
                return player;
            } catch (IOException p_newEx) {
                // fallback creation failed
            } catch (IllegalArgumentException p_newEx) {
                // fallback creation failed
            } catch (IllegalStateException p_newEx) {
                // fallback creation failed
            } catch (SecurityException p_newEx) {
                // fallback creation failed
            }
        }

        // Any failure releases the partly built player and returns null, so the caller never
        // receives a player that is not prepared.
        if (null != player) {
            player.release();
        }
        return null;
    }

    public static LVMediaPlayer create(Context p_context, int p_rid) {
        LVMediaPlayer player = null;
        AssetFileDescriptor fileDescriptor;

        try {
            fileDescriptor = p_context.getResources().openRawResourceFd(p_rid);
            if (null == fileDescriptor) {
                return null;
            }
            player = new LVMediaPlayer(p_context);
            player.setDataSource(fileDescriptor.getFileDescriptor(),
                    fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // The descriptor is closed right after setDataSource and before prepare().
            fileDescriptor.close();
            player.prepare();
            return player;
        } catch (IOException p_ex) {
            // creation failed
        } catch (IllegalArgumentException p_ex) {
            // creation failed
        } catch (IllegalStateException p_ex) {
            // creation failed
        } catch (SecurityException p_ex) {
            try {
                fileDescriptor = p_context.getResources().openRawResourceFd(p_rid);
                if (null == fileDescriptor) {
                    return null;
                }
                player = new LVMediaPlayer();
                player.setDataSource(fileDescriptor.getFileDescriptor(),
                        fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();
                player.prepare();
                return player;
            } catch (IOException p_newEx) {
                // fallback creation failed
            } catch (IllegalArgumentException p_newEx) {
                // fallback creation failed
            } catch (IllegalStateException p_newEx) {
                // fallback creation failed
            } catch (SecurityException p_newEx) {
                // fallback creation failed
            }
        }

        if (player != null) {
            player.release();
        }
        return null;
    }

    public native int decodeFrame(int timeCode) throws IllegalStateException;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //// NATIVE METHODS
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private native void _setVideoSurface(Object p_surface);

    /**
     * Surface types: 0 = all, 1 = OpenGL view, 2 = MediaCodec texture view.
     */
    private void setVideoViewInternal(final LVSurfaceView view, final int surface_type) {
        if (null == systemInfo) {
            systemInfo = LVSystemInfoRetriever.getSystemInfo(context);
        }

        // Before service degradation marks the player initialized, the view is only stored and is
        // attached later by prepare step 3.
        if (false == initialized) {
            surfaceView = view;
            return;
        }
        boolean surfaceUpdated = false;
        if (null != view) {
            surfaceView = view;

            // With the Amlogic surface selected, no surface is handed to the native player, and
            // only the keep-screen-on flag is updated.
            if (surfaceView.isAmlogicSurfaceViewSelected()) {
                updateKeepScreenOn();
                return;
            }

            if ((1 == surface_type) || (0 == surface_type)) {
                // If the GL surface is not ready yet, the view is asked to rebuild it, with
                // eventHandler to be notified. The view then comes back through message 12000 with
                // surface type 1.
                if (view.isSurfaceValid() && (null != view.getGLSurfaceView())) {
                    mVideoViewDefault = surfaceView.getGLSurfaceView();
                    // When the renderer is deleted, the GL surface is detached through the same
                    // callback path, which passes a null view.
                    mVideoViewDefault.setOnRendererDeletedListener(new LVSurfaceViewDefault.RendererDeletedListener() {

                        @Override
                        public final void onRendererDeleted() {
                            setVideoViewFromCallback(LVMediaPlayer.this, null);
                        }
                    });
                    surfaceUpdated = true;
                } else {
                    try {
                        rebuildGLRenderingMethod.invoke(view, eventHandler);
                    } catch (IllegalAccessException e) {
                        Log.e(logTag, "setVideoViewForSurfaceType - error: " + e.getLocalizedMessage());
                    } catch (IllegalArgumentException e) {
                        Log.e(logTag, "setVideoViewForSurfaceType - error: " + e.getLocalizedMessage());
                    } catch (InvocationTargetException e) {
                        Log.e(logTag, "setVideoViewForSurfaceType - error: " + e.getLocalizedMessage());
                    }
                }
            }
            if ((2 == surface_type) || (0 == surface_type)) {
                if (isMediaCodecTunnelingEnabled(systemInfo) && Build.VERSION_CODES.JELLY_BEAN <= systemInfo.androidVersion) {
                    // A texture that is already known is handed back to the view for tunneling,
                    // and no new Surface is created.
                    if (null != mSurfaceTextureMediaCodec) {
                        try {
                            tunnelingMethod.invoke(view, eventHandler, mSurfaceTextureMediaCodec);
                        } catch (IllegalAccessException e) {
                            Log.e(logTag, "setVideoViewForSurfaceType IllegalAccessException");
                        } catch (IllegalArgumentException e) {
                            Log.e(logTag, "setVideoViewForSurfaceType IllegalArgumentException");
                        } catch (InvocationTargetException e) {
                            Log.e(logTag, "setVideoViewForSurfaceType InvocationTargetException");
                        } catch (NullPointerException e) {
                            Log.e(logTag, "setVideoViewForSurfaceType NullPointerException");
                        }

                    } else {
                        try {
                            // The MediaCodec view may not be laid out yet. In that case the method
                            // returns without updating the native surface or the display mode.
                            mSurfaceTextureMediaCodec = ((TextureView) view.getMediaCodecSurfaceView()).getSurfaceTexture();
                        } catch (NullPointerException e) {
                            Log.e(logTag, "setVideoViewForSurfaceType NullPointerException (textureview not ready yet)");
                            return;
                        }
                        mSurface = new Surface((SurfaceTexture) mSurfaceTextureMediaCodec);
                        surfaceView = view;
                        surfaceUpdated = true;
                    }
                }
            }

            if (surfaceUpdated) {
                // The native side receives systemInfo rather than a Surface object. This happens
                // only when one of the surfaces actually changed.
                _setVideoSurface(systemInfo);
            }

            changeDisplayMode(displayMode);

        } else {
            if (null != surfaceView) {
                if (surfaceView.isAmlogicSurfaceViewSelected()) {
                    updateKeepScreenOn();
                    surfaceView = null;

                    return;
                }

                surfaceView = null;

                // The MediaCodec texture is dropped only when tunneling is enabled and type 2 or 0
                // is being detached, so it can be reused otherwise.
                if (isMediaCodecTunnelingEnabled(systemInfo) && ((2 == surface_type) || (0 == surface_type))) {
                    mSurfaceTextureMediaCodec = null;
                }

                if ((1 == surface_type) || (0 == surface_type)) {
                    mVideoViewDefault = null;
                }

                if (null != mSurface) {
                    mSurface.release();
                }
                mSurface = null;
                _setVideoSurface(systemInfo);
            }
        }

        updateKeepScreenOn();
    }

    /**
     * Sets the {@link LVSurfaceView} that will serve as the surface for the
     * media player to output its video.
     *
     * @param p_Surface The {@link LVSurfaceView} to be used by the media player
     *                  for its video output.
     */
    public void setVideoView(final LVSurfaceView p_Surface) {
        setVideoViewInternal(p_Surface, 0);
    }

    private native void _setDataSource(String path)
            throws IOException, IllegalArgumentException, IllegalStateException;


    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param p_context The Context to use when resolving the Uri.
     * @param p_uri     The Uri of the data source.
     */
    public void setDataSource(Context p_context, Uri p_uri)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        setDataSource(p_context, p_uri, null);
    }


    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param p_context The Context to use when resolving the Uri.
     * @param p_uri     The Uri of the data source.
     * @param p_headers not used
     */
    public void setDataSource(Context p_context, Uri p_uri, Map p_headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        String scheme = p_uri.getScheme();
        // A URI with no scheme or with the file scheme is played from its path. http and https
        // pass the full string to the native player. Any other scheme is opened through the
        // ContentResolver, and on failure falls back to the URI string.
        if (scheme == null || scheme.equals("file")) {
            setDataSource(p_uri.getPath());
            return;
        }
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            AssetFileDescriptor fd = null;
            try {
                ContentResolver resolver = p_context.getContentResolver();
                fd = resolver.openAssetFileDescriptor(p_uri, "r");
                // A null descriptor from the resolver returns without setting any data source.
                if (null == fd) {
                    return;
                }
                // A negative declared length means the length is unknown, so the whole descriptor
                // is used.
                if (fd.getDeclaredLength() < 0) {
                    setDataSource(fd.getFileDescriptor());
                } else {
                    setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getDeclaredLength());
                }
                return;
            } catch (SecurityException ex) {
                // fall back to the Uri string below
                ex.printStackTrace();
            } catch (IOException ex) {
                // fall back to the Uri string below
                ex.printStackTrace();
            } finally {
                if (null != fd) {
                    fd.close();
                }
            }
        }
        setDataSource(p_uri.toString());
    }

    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param p_path The path of the file, or the http:// URL of the stream.
     */
    public void setDataSource(final String p_path)
            throws IOException, IllegalArgumentException, IllegalStateException {
        // The path is kept so that service degradation can detect local proxy playback on
        // 127.0.0.1.
        dataSource = p_path;
        _setDataSource(p_path);
    }

    public native void setDataSource(String path, Map headers)
            throws IOException, IllegalArgumentException, IllegalStateException;


    /**
     * Sets the data source (FileDescriptor) to use.
     *
     * @param fd the FileDescriptor for the file you want to play.
     */
    public void setDataSource(FileDescriptor fd)
            throws IOException, IllegalArgumentException, IllegalStateException {
        // intentionally less than LONG_MAX
        setDataSource(fd, 0, 0x7ffffffffffffffL);
    }

    /**
     * Sets the data source (FileDescriptor) to use.
     *
     * @param fd     the FileDescriptor for the file you want to play.
     * @param offset the offset into the file where the data to be played starts, in bytes.
     * @param length the length in bytes of the data to be played.
     */
    public native void setDataSource(FileDescriptor fd, long offset, long length)
            throws IOException, IllegalArgumentException, IllegalStateException;

    private native void _getStreamURL();

    public String getStreamURL() {
        _getStreamURL();
        return mStreamURL;
    }

    /**
     * Prepares the player for playback, synchronously. Must not be called on the main thread.
     *
     * @throws IllegalStateException if it is called on the main thread
     */
    public void prepare() throws IOException, IllegalStateException {
        // The call blocks on prepareLock until a prepared or error message is handled on the main
        // looper, so calling it from the main thread would wait forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException();
        }

        // The wait lasts while the preparation runs, so a notify sent before the wait begins is
        // not missed, and an interrupt ends the wait early without any error. An error, reset or
        // release ends it with the state set back to CREATED or to RELEASING.
        prepareAsync();
        try {
            synchronized (prepareLock) {
                while (PlaybackState.PREOPENING == state || PlaybackState.OPENING == state) {
                    prepareLock.wait(50);
                }
            }
        } catch (InterruptedException ex) {
            // stop waiting
        }
        if (PlaybackState.CREATED == state || PlaybackState.RELEASING == state) {
            throw new IOException("prepare failed");
        }
    }

    /**
     * Prepares the player for playback, asynchronously.
     */
    public void prepareAsync() throws IllegalStateException {
        // Preparation runs in stages. A worker thread runs service degradation and benchmarks.
        // Message 11001 then returns to the main looper to create the surface player. An optional
        // wait thread holds until the texture is available and sends 11002. Finally, step 3 starts
        // the native prepare.
        if (null != eventHandler) {
            // Service degradation and reporting run on a worker thread
            state = PlaybackState.PREOPENING;
            Thread t = new PrepareThread();
            t.start();
        }
    }

    private native void _prepareAsync() throws IllegalStateException;

    /**
     * Starts or resumes playback.
     */
    public void start() throws IllegalStateException {
        setPlaybackActive(true);

        if (apiLiveSeekMode) {
            // The first start in API live-seek mode anchors positionBase on the current position.
            if (PlaybackState.STOPPED == currentState) {
                positionBase = getCurrentPosition();
                setState(PlaybackState.PLAYING);
            }
            // Resuming from a pause that interrupted playback adds the pause length to
            // pausedDuration. This keeps the computed live position from jumping forward by the
            // time spent paused.
            if (PlaybackState.PAUSED == currentState && PlaybackState.PLAYING == previousState) {
                pausedDuration += (int) (System.currentTimeMillis() - pauseStartTime);

                if (liveSeekingEnabled) {
                    // called for its refresh of the live seeking window
                    checkIfSeekable(this);
                }

                setState(PlaybackState.PLAYING);
            }
            // The pause clock is cleared, so a later position computed in a paused state starts
            // from a fresh pause.
            pauseStartTime = 0;
        }
        _start();
        // Start playback session report
        playbackSessionReport.startSession();
    }

    private native void _start() throws IllegalStateException;

    public void startAt(final double p_position) throws IllegalStateException {
        setPlaybackActive(true);
        playbackSessionReport.startSession();
        _startAt(p_position);
        if (apiLiveSeekMode) {
            if (PlaybackState.STOPPED == currentState) {
                // Here the anchor is the requested start position, not the native position,
                // because the native start may not have moved yet.
                positionBase = (int) p_position;
                setState(PlaybackState.PLAYING);
            }
            if (PlaybackState.PAUSED == currentState && PlaybackState.PLAYING == previousState) {
                setState(PlaybackState.PLAYING);
            }
            pauseStartTime = 0;
        }
    }

    private native void _startAt(final double p_position) throws IllegalStateException;

    /**
     * Stops playback.
     */
    public void stop() throws IllegalStateException {
        setPlaybackActive(false);

        _stop();
    }

    private native void _stop() throws IllegalStateException;

    /**
     * Pauses playback. Call start() to resume.
     */
    public void pause() throws IllegalStateException {
        setPlaybackActive(false);
        // Pause session report
        playbackSessionReport.pauseSession();
        _pause();

        // The pause clock starts only if playback was actually running. This keeps a pause from a
        // stopped or buffering state from changing the live-seek bookkeeping.
        if (apiLiveSeekMode && PlaybackState.PLAYING == currentState) {
            setState(PlaybackState.PAUSED);
            pauseStartTime = System.currentTimeMillis();
        }
    }

    private native void _pause() throws IllegalStateException;

    /**
     * Set the low-level power management behavior for this LVMediaPlayer.
     *
     * @param context The Context to use
     * @param mode    The power/wake mode to set as described in {@link android.os.PowerManager}
     */
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                washeld = true;
                wakeLock.release();
            }
            wakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always added to the caller's mode. A lock that was held is dropped
        // and the new one is acquired in its place, so the held state survives the mode change.
        wakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, LVMediaPlayer.class.getName());
        // The lock is not reference counted, so the repeated acquire calls from setPlaybackActive
        // are each balanced by a single release.
        wakeLock.setReferenceCounted(false);
        if (washeld) {
            wakeLock.acquire();
        }
    }

    /**
     * Control whether the screen is kept on while video playback is occurring.
     *
     * @param screenOn Supply true to keep the screen on, false to allow it
     *                 to turn off.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (screenOnWhilePlaying != screenOn) {
            screenOnWhilePlaying = screenOn;
            updateKeepScreenOn();
        }
    }

    private void setPlaybackActive(boolean isActive) {
        if (null != wakeLock) {
            if (isActive && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!isActive && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        keepScreenOn = isActive;
        updateKeepScreenOn();
    }

    private void updateKeepScreenOn() {
        if (null != surfaceView) {
            // The screen is kept on only while both the caller's preference and the active
            // playback flag are set.
            surfaceView.setKeepScreenOn(screenOnWhilePlaying && keepScreenOn);
        }
    }

    private native int native_getVideoWidth();

    private native int native_getThumbWidth();

    /**
     * Returns the width of the video.
     */
    public int getVideoWidth() {
        return native_getVideoWidth();
    }

    private native int native_getVideoHeight();

    private native int native_getThumbHeight();

    /**
     * Returns the height of the video.
     */
    public int getVideoHeight() {
        return native_getVideoHeight();
    }

    private native float native_getVideoPixelAspectRatio();

    private float getPixelAspectRatio() {
        return native_getVideoPixelAspectRatio();
    }

    /**
     * Checks whether the player is playing.
     */
    public native boolean isPlaying();

    /**
     * Seeks to specified time position.
     *
     * @param p_msec the offset in milliseconds from the start to seek to
     */
    public void seekTo(final int p_msec) throws IllegalStateException {
        // This flag stops partial buffering updates from being reported as rebuffering until the
        // seek finishes buffering or completes.
        seeking = true;

        int positionToSeek = p_msec;

        // The window is refreshed before it is read so that the offset reflects the latest live
        // playlist.
        refreshLiveSeekingWindow();
        // In API live-seek mode the caller's position is relative to the window start, so the
        // window start is added back before the native seek. For example, 10000 with a window
        // starting at 300000 seeks to 310000.
        if (apiLiveSeekMode && liveSeekingEnabled && liveSeekingWindow != null) {
            positionToSeek = p_msec + liveSeekingWindow[0];
        }

        _seekTo(positionToSeek);
    }

    private native void _seekTo(final int p_msec) throws IllegalStateException;

    private native int _getCurrentPosition();

    private native int _getCurrentBufferLevel();

    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    public int getCurrentPosition() {
        // In API live-seek mode with a live window, the position is computed on the Java side from
        // positionBase, pausedDuration and pauseStartTime. Otherwise the native position is
        // returned as is.
        if (apiLiveSeekMode) {
            refreshLiveSeekingWindow();

            if (liveSeekingEnabled && liveSeekingWindow != null) {
                int posFromStart;
                switch (currentState) {
                    case PAUSED:
                    case BUFFERING:
                        // While paused or buffering, the time spent in the current pause is also
                        // subtracted, so the reported position stays frozen. For example, a base
                        // of 60000, 5000 already paused and 2000 in this pause gives 53000.
                        posFromStart = (int) (positionBase - pausedDuration - (System.currentTimeMillis() - pauseStartTime));
                        break;
                    case PLAYING:
                        // While playing, the position is the base captured at the last window
                        // update minus all completed pause time. It does not advance on its own
                        // between updates.
                        posFromStart = positionBase - pausedDuration;
                        break;
                    default:
                        posFromStart = 0;
                        break;
                }
                return posFromStart;
            }
            return _getCurrentPosition();
        } else {
            return _getCurrentPosition();
        }
    }

    public int getCurrentBufferLevel() {
        return _getCurrentBufferLevel();
    }

    /**
     * Gets the duration of the file.
     *
     * @return the duration in milliseconds
     */
    public native int getDuration();

    /**
     * Releases resources associated with this LVMediaPlayer object.
     */
    public void release() {
        setPlaybackActive(false);
        updateKeepScreenOn();

        preparedListener = null;
        bufferingUpdateListener = null;
        downloadUpdateListener = null;
        completionListener = null;
        seekCompleteListener = null;
        errorListener = null;
        infoListener = null;
        videoSizeChangedListener = null;

        surfaceView = null;

        mVideoViewDefault = null;

        mSurfaceTextureMediaCodec = null;

        released = true;
        state = PlaybackState.RELEASING;

        // The player leaves the instance list before the native release, so runPlatformBenchmark
        // can run once no player is active.
        instances.remove(this);
        sendPlaybackSessionReport();
        playbackSessionReport = null;

        int newSuccess = _getExperienceMetricsSuccess();
        int newFail = _getExperienceMetricsFail();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored counters default to -2, so any real count, including 0, differs from them.
        successBuffer = preferences.getInt("SUCCESS_BUFFER", -2);
        failBuffer = preferences.getInt("FAIL_BUFFER", -2);
        // A count of -1 for both means the metrics are not supported. A report is sent only for
        // non-zero counts that differ from the stored ones.
        if (-1 == newSuccess && -1 == newFail) {
            // metrics are not supported
        } else if (newSuccess != 0 || newFail != 0) {
            if (successBuffer != newSuccess || failBuffer != newFail) {
                LVSystemInfoRetriever.executeLongBenchmarks(false);
                String sdkProductVersion = mSDKVersionStatic;
                // The product version is the text between "QuickPlayer-" and the next "_", with
                // dots replaced by underscores. For example, "QuickPlayer-4.2.1_x" gives "4_2_1".
                // A version without the marker only has its dots replaced.
                if (sdkProductVersion.contains("QuickPlayer-")) {
                    String quickPlayerSuffix = sdkProductVersion.split("QuickPlayer-")[1];
                    if (quickPlayerSuffix != null) {
                        sdkProductVersion = quickPlayerSuffix.split("_")[0];
                    }
                }
                sdkProductVersion = sdkProductVersion.replace(".", "_");
                LVFragmentationManager.sendExperienceReport(context, sdkProductVersion, newFail, newSuccess);
            }
        }

        _release();
        playbackHelper = null;
    }

    private native void _release();

    /**
     * Resets the LVMediaPlayer to its uninitialized state. After calling
     * this method, you will have to initialize it again by setting the
     * data source and calling prepare().
     */
    public void reset() {
        // Setting released makes the worker threads and pending stages stop at their next check.
        // It is cleared again once they have left PREOPENING, or after 1 second, and the state goes
        // back to CREATED, which ends a blocked prepare().
        released = true;

        // Drop pending messages
        if (null != eventHandler) {
            // If a prepare stage is still queued, dropping the queue would leave the state stuck,
            // so the state is reset to CREATED first.
            if (eventHandler.hasMessages(11002)) {
                state = PlaybackState.CREATED;
            }
            if (eventHandler.hasMessages(11001)) {
                state = PlaybackState.CREATED;
            }
            if (eventHandler.hasMessages(1)) {
                state = PlaybackState.CREATED;
            }
            eventHandler.removeCallbacksAndMessages(null);
        }

        int timeWait = 0;
        // This waits up to 1000 ms, in steps of 50 ms, for a prepare worker thread to leave
        // PREOPENING before the native reset.
        while (state == PlaybackState.PREOPENING && timeWait < 1000) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Log.e("LVMediaPlayer", "reset received InterruptedException" + ex);
            }
            timeWait += 50;
        }
        state = PlaybackState.CREATED;
        released = false;

        needsHidePlayerLayouts = true;
        setPlaybackActive(false);
        currentAudioTrack = null;
        _reset();
        setVideoViewInternal(null, 0);
        initialized = false;
        // Messages are cleared a second time because the native reset and the view detach can post
        // new ones.
        eventHandler.removeCallbacksAndMessages(null);

        sessionStarted = false;
        resetFlag = false;
        apiLiveSeekMode = false;
        liveSeekingEnabled = false;
        previousState = PlaybackState.STOPPED;
        currentState = PlaybackState.STOPPED;
        liveSeekingWindow = null;
        rawPosition = 0;
        positionBase = 0;
        pausedDuration = 0;

        // The report for the finished session is sent before being replaced with an empty one for
        // the next data source.
        sendPlaybackSessionReport();
        playbackSessionReport = new LVPlaybackSessionReport(context);
        // The native reset clears these settings, so paths, init parameters, the codec library
        // name and device adaptation are applied again, in the same order as in the constructor.
        if (null != applicationPath) {
            _setApplicationPath(applicationPath);
        }
        if (null != licencePath) {
            _setLicencePath(licencePath);
        }
        if (null != licencePath) {
            _setInitParams(context, licencePath);
        }
        _setHwCodecsLibraryName("lib" + LVLibraryLoader.getCodecsLibraryName() + ".so");
        if (!LVPlatformAnalyzer.isNotHtcSensation()) {
            forceMultithreadDecoding(false);
        }
        applyDeviceAdaptation(context);
    }

    private native void _reset();

    /**
     * Sets the audio stream type for this LVMediaPlayer.
     *
     * @param streamtype the audio stream type
     */
    public native void setAudioStreamType(int streamtype);

    /**
     * Sets the player to be looping or non-looping.
     *
     * @param p_isLooping whether to loop or not
     */
    public void setLooping(final boolean p_isLooping) {
        _setLooping(p_isLooping);
    }

    private native void _setLooping(final boolean p_isLooping);

    /**
     * Checks whether the LVMediaPlayer is looping or non-looping.
     *
     * @return true if the LVMediaPlayer is looping, false otherwise
     */
    public native boolean isLooping();

    private native int isRooted();

    /**
     * Sets the music stream volume to the mean of both gains (0.0 to 1.0) of its maximum.
     *
     * @param p_leftVolume  left volume
     * @param p_rightVolume right volume
     */
    public void setVolume(float p_leftVolume, float p_rightVolume) {
        // Note : we synchronize left volume and right volume
        if (null != audioManager) {
            // The mean gain scales the stream's maximum index. For example, 1.0 and 0.0 give half
            // of it, rounded down.
            final int volume = (int) ((p_leftVolume + p_rightVolume) / 2
                    * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                    AudioManager.FLAG_PLAY_SOUND);
        }
    }

    /**
     * Gets a frame at the specified time position.
     *
     * @param p_msec The time position where the frame will be retrieved
     * @return a Bitmap containing a video frame, or null if thumbnails are not available
     */
    public Bitmap getFrameAt(final int p_msec) {
        final int thumbWidth = native_getThumbWidth();
        final int thumbHeight = native_getThumbHeight();

        // A null return means the native side reported no thumbnail size.
        if (0 < thumbWidth && 0 < thumbHeight) {
            Bitmap thumbnail = Bitmap.createBitmap(thumbWidth, thumbHeight,
                    Bitmap.Config.RGB_565);

            // RGB_565 uses 2 bytes per pixel, so a 320x240 thumbnail needs 153600 bytes. The
            // position is reset after the native fill because copyPixelsFromBuffer reads from the
            // current position.
            ShortBuffer shortBuffer = ByteBuffer
                    .allocateDirect(thumbWidth * thumbHeight * 2).asShortBuffer();
            shortBuffer.position(0);

            native_getFrameAt(shortBuffer, thumbWidth, thumbHeight, p_msec);

            shortBuffer.position(0);
            thumbnail.copyPixelsFromBuffer(shortBuffer);

            return thumbnail;
        } else {
            return null;
        }
    }

    /**
     * Enable the benchmark run for the video experience.
     *
     * @param p_enableVideoExperience
     */
    public void setVideoExperienceBenchmarkEnabled(final boolean p_enableVideoExperience) {
        videoExperienceBenchmarkEnabled = p_enableVideoExperience;
    }

    /**
     * Allowed values are
     * 0 : VIDEO_EXPERIENCE_OFF
     * 1 : VIDEO_EXPERIENCE_HD
     * 2 : VIDEO_EXPERIENCE_SIDE_BY_SIDE
     * Other values are logged and ignored.
     *
     * @param p_mode
     */
    public void setVideoExperienceMode(int p_mode) throws UnsupportedOperationException {
        if ((p_mode != VIDEO_EXPERIENCE_OFF) && (p_mode != VIDEO_EXPERIENCE_HD) && (p_mode != VIDEO_EXPERIENCE_SIDE_BY_SIDE)) {
            Log.e(logTag, "setVideoExperienceMode - Invalid parameter");
            return;
        }
        _setVideoExperienceMode(p_mode);
    }

    private native void _setVideoExperienceMode(int p_mode) throws IllegalStateException, UnsupportedOperationException;

    /**
     * Returns the video experience mode.
     */
    public int getVideoExperienceMode() throws IllegalStateException, UnsupportedOperationException {
        return _getVideoExperienceMode();
    }

    private native int _getVideoExperienceMode() throws IllegalStateException, UnsupportedOperationException;

    /**
     * Check if the video experience can be enabled.
     *
     * @return true/false if the Video experience can be turned on.
     */
    public boolean canVideoExperienceBeEnabled() throws IllegalStateException, UnsupportedOperationException {
        return _canVideoExperienceBeEnabled();
    }

    private native boolean _canVideoExperienceBeEnabled() throws IllegalStateException, UnsupportedOperationException;

    private native boolean _isVideoExperienceAutomaticMode() throws IllegalStateException, UnsupportedOperationException;

    /**
     * Sets the video experience mode together with a saturation value in [0, 100].
     * Invalid values are logged and ignored.
     *
     * @param p_videoExperienceMode
     * @param p_videoExperienceSaturationConfig
     */
    public void setVideoExperienceConfig(int p_videoExperienceMode, int p_videoExperienceSaturationConfig) throws UnsupportedOperationException {
        // The saturation must be between 0 and 100. Any invalid value is logged and nothing is
        // sent.
        if (((p_videoExperienceMode != VIDEO_EXPERIENCE_OFF) && (p_videoExperienceMode != VIDEO_EXPERIENCE_HD) && (p_videoExperienceMode != VIDEO_EXPERIENCE_SIDE_BY_SIDE))
                || ((p_videoExperienceSaturationConfig < 0) || (p_videoExperienceSaturationConfig > 100))) {
            Log.e(logTag, "setVideoExperienceConfig - Invalid parameter");
            return;
        }
        // mode from bit 8 upwards, saturation in the low byte
        int videoExperienceConfig = p_videoExperienceMode << 8 | p_videoExperienceSaturationConfig;
        _setVideoExperienceConfig(videoExperienceConfig);
    }

    private native void _setVideoExperienceConfig(final int p_videoExperienceConfig) throws UnsupportedOperationException;

    private native void native_getFrameAt(Buffer bitMapBuffer, int width, int height, int msecTime) throws IllegalStateException;

    private final native void _setSystemInfo(Object systemInfoObject) throws IllegalStateException;

    /**
     * Captures the native position and the live window together, so that positionBase and
     * liveSeekingWindow agree after a seek or the end of buffering. The new base already holds
     * every earlier pause, so pausedDuration starts again from 0.
     */
    private void updateLiveWindowPosition() {
        pausedDuration = 0;
        rawPosition = _getCurrentPosition();
        liveSeekingWindow = getHttpStreamingLiveSeekingWindow();
        if (liveSeekingWindow != null) {
            // positionBase holds the native position made relative to the window start. For
            // example, a raw 320000 with a window start of 300000 gives 20000.
            positionBase = rawPosition - liveSeekingWindow[0];
        }
    }

    private void refreshLiveSeekingWindow() {
        liveSeekingWindow = getHttpStreamingLiveSeekingWindow();
    }

    /**
     * The outgoing state is kept in previousState so that the end of buffering can restore
     * whatever state buffering interrupted.
     */
    private void setState(PlaybackState newState) {
        previousState = currentState;
        currentState = newState;
    }

    /**
     * A paused or buffering player counts as seekable only if a live window exists and the
     * computed position is not negative. A playing player always counts as seekable.
     */
    private static boolean checkIfSeekable(LVMediaPlayer player) {
        if (!player.liveSeekingEnabled) {
            return false;
        }
        switch (player.currentState) {
            case PAUSED:
            case BUFFERING:
                player.refreshLiveSeekingWindow();
                int currentPosition = player.getCurrentPosition();
                return player.liveSeekingWindow != null && currentPosition >= 0;
            case PLAYING:
                return true;
            default:
                return false;
        }
    }

    private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj) {
        if (mediaplayer_ref == null) {
            return;
        }
        LVMediaPlayer player = (LVMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (player == null) {
            return;
        }
        if (player.eventHandler != null) {
            Message message = player.eventHandler.obtainMessage(what, arg1, arg2, obj);
            player.eventHandler.sendMessage(message);
        }
    }

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when the media
     * source is ready for playback.
     */
    public interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param mp the LVMediaPlayer that is ready for playback
         */
        void onPrepared(MediaPlayer mp);
    }

    /**
     * Interface definition of a callback to be invoked when playback of
     * a media source has completed.
     */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached during playback.
         *
         * @param mp the LVMediaPlayer that reached the end of the file
         */
        void onCompletion(MediaPlayer mp);
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked indicating buffering
     * status of a media resource being streamed over the network.
     */
    public interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a media stream.
         *
         * @param mp      the LVMediaPlayer the update pertains to
         * @param percent the buffering percentage
         */
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    /**
     * Register a callback to be invoked when the status of a network
     * stream's buffer has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked indicating downloading
     * status of a media resource being streamed over the network.
     */
    public interface OnDownloadUpdateListener {
        /**
         * Called to update status in downloading a media stream.
         *
         * @param mp      the LVMediaPlayer the update pertains to
         * @param percent the downloading percentage
         */
        void onDownloadUpdate(MediaPlayer mp, int percent);
    }

    /**
     * Register a callback to be invoked when the status of a network
     * stream's downloading has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnDownloadUpdateListener(OnDownloadUpdateListener listener) {
        downloadUpdateListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked indicating
     * the completion of a seek operation.
     */
    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param mp the LVMediaPlayer that issued the seek operation
         */
        public void onSeekComplete(MediaPlayer mp);
    }

    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked when the
     * video size is first known or updated
     */
    public interface OnVideoSizeChangedListener {
        /**
         * Called to indicate the video size.
         *
         * @param mp     the LVMediaPlayer associated with this callback
         * @param width  the width of the video
         * @param height the height of the video
         */
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    /**
     * Register a callback to be invoked when the video size is
     * known or updated.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked when there
     * has been an error during an asynchronous operation.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp    the LVMediaPlayer the error pertains to
         * @param what  the type of error that has occurred
         * @param extra an extra code, specific to the error
         * @return True if the method handled the error, false if it didn't.
         * Returning false, or not having an OnErrorListener at all, will
         * cause the OnCompletionListener to be called.
         */
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * Register a callback to be invoked when an error has happened
     * during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the media or its playback.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp    the LVMediaPlayer the info pertains to.
         * @param what  the type of info or warning.
         * @param extra an extra code, specific to the info.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    /**
     * Register a callback to be invoked when an info or a warning is available.
     *
     * @param listener the callback that will be run
     */
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    /**
     * Polls for the MediaCodec texture for at most 50 waits of 100 ms, about 5 seconds. Message
     * 12001 notifies surfaceLock so that the wait can end sooner. A release is checked both before
     * and after the wait.
     */
    private boolean waitForSurfaceTexture() {
        if (released) {
            return false;
        }
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT && null != surfaceView) {
            final TextureView mediaCodecTexture = (TextureView) surfaceView.getMediaCodecSurfaceView();
            if (null != mediaCodecTexture) {
                synchronized (surfaceLock) {
                    int nbWaits = 0;
                    try {
                        // The condition is checked again after every wait, so an early notify that
                        // arrives before the texture is available simply loops.
                        while (!mediaCodecTexture.isAvailable() && nbWaits < 50) {
                            surfaceLock.wait(100);
                            ++nbWaits;
                        }
                        if (50 <= nbWaits) {
                            Log.e("LVMediaPlayer", "processBeforePrepareOnSecondaryThread2 the surface texture is not available after timeout");
                        }
                    } catch (InterruptedException ex) {
                        Log.e("LVMediaPlayer", "processBeforePrepareOnSecondaryThread2 received InterruptedException" + ex);
                    }
                }
            }
        }

        if (released) {
            return false;
        }
        return true;
    }

    public void changeDisplayMode(int p_displayMode) {
        _changeDisplayMode(p_displayMode);
        if (null != surfaceView) {
            try {
                aspectRatioMethod.invoke(surfaceView, getPixelAspectRatio());
            } catch (IllegalAccessException e) {
                Log.e(logTag, "changeDisplayMode IllegalAccessException");
            } catch (IllegalArgumentException e) {
                Log.e(logTag, "changeDisplayMode IllegalArgumentException");
            } catch (InvocationTargetException e) {
                Log.e(logTag, "changeDisplayMode InvocationTargetException");
            } catch (NullPointerException e) {
                Log.e(logTag, "changeDisplayMode NullPointerException");
            }
            surfaceView.changeDisplayMode(p_displayMode, getVideoWidth(), getVideoHeight());
        }
        displayMode = p_displayMode;
    }

    private native void _changeDisplayMode(int p_displayMode);

    private native void _openSubtitleFile(final String subtitlePath) throws IllegalStateException, IOException, UnsupportedOperationException;

    public void openSubtitleFile(String subtitlePath) throws IllegalStateException, IOException, UnsupportedOperationException {
        _openSubtitleFile(subtitlePath);

        subtitleFormat = -1;
        subtitleCharset = defaultCharset;
        LVSubtitleTrack[] subtitlesArray = getSubtitleTracks();
        if (null != subtitlesArray && 0 < subtitlesArray.length) {
            for (int i = 0; i < subtitlesArray.length; i++) {
                // The first track of subtitle type 1 is selected with encoding 1, so its charset
                // comes from the language table.
                if (LVSubtitle.Type_SUB_FILE == subtitlesArray[i].getSubtitleType()) {
                    setSubtitleTrack(subtitlesArray[i].getName(), 1);
                    return;
                }
            }
        }
    }

    private native void _closeSubtitleFile() throws IllegalStateException;

    /**
     * Closes the file containing the subtitles.
     */
    public void closeSubtitleFile() throws IllegalStateException, UnsupportedOperationException {
        _closeSubtitleFile();
    }

    private native void _setSubtitleVisibility(final boolean show) throws IllegalStateException;

    /**
     * Sets the subtitle visibility
     */
    public void setSubtitleVisibility(boolean visible) throws IllegalStateException {
        _setSubtitleVisibility(visible);
    }

    private native boolean _getSubtitle(final Object outSubtitle) throws IllegalStateException;

    /**
     * Gets the current subtitle.
     */
    public LVSubtitle getSubtitle() throws UnsupportedEncodingException {
        // The native call fills this object in place, so the constructor text is replaced.
        LVSubtitle subtitle = new LVSubtitle(" --- TEST new LVSubtitle ---");
        _getSubtitle(subtitle);

        subtitleFormat = subtitle.getFormat();

        switch (subtitleFormat) {
            case LVSubtitle.Format_Unknown:
            case LVSubtitle.Format_ASCII:
                boolean isUtf8Correct = true;
                // For UTF-8, the bytes are decoded and encoded again, and a change in length is
                // taken as invalid UTF-8, which falls back to Cp1252. This compares with the
                // default charset of the platform.
                if (subtitleCharset.equals("UTF-8")) {
                    // Check whether we have an invalid char or not.
                    if ((new String(subtitle.getRAWText(), "UTF-8")).getBytes().length != subtitle
                            .getRAWText().length) {
                        isUtf8Correct = false;
                    }
                }
                if (true == isUtf8Correct) {
                    subtitle.setText(subtitle.getRAWText(), subtitleCharset);
                } else {
                    // Need to revert to default.
                    subtitle.setText(subtitle.getRAWText(), "Cp1252");
                }
                break;
            case LVSubtitle.Format_UTF8:
                subtitle.setText(subtitle.getRAWText(), "UTF-8");
                break;
            case LVSubtitle.Format_UTF16:
                subtitle.setText(subtitle.getRAWText(), "UTF-16LE");
                break;
            default:
                subtitle.setText(subtitle.getRAWText(), "unicode");
                break;
        }
        return subtitle;
    }

    private native int _setSubtitleTrack(final String name, final int encoding) throws IllegalStateException, UnsupportedOperationException;

    /**
     * Sets the current Subtitle track.
     */
    public int setSubtitleTrack(String trackName, int encoding)
            throws IllegalStateException, UnsupportedOperationException {
        int errorCode = _setSubtitleTrack(trackName, encoding);

        if (0 == errorCode) {
            // Encoding 1 looks the track name up in languageNames, ignoring case, and takes the
            // charset at the same index. An unknown name keeps Cp1252. Encoding 2 selects
            // UTF-16LE, encoding 3 selects UTF-8, and anything else selects Cp1252.
            if (1 == encoding) {
                subtitleCharset = defaultCharset;
                if (null != trackName) {
                    for (int i = 0; i < languageNames.length; i++) {
                        if (languageNames[i].toLowerCase(Locale.getDefault()).equals(
                                trackName.toLowerCase(Locale.getDefault()))) {
                            // languageNames and languageCharsets are parallel arrays, so an entry
                            // added to one must be added at the same index in the other.
                            subtitleCharset = languageCharsets[i];
                            break;
                        }
                    }
                }
            } else if (2 == encoding) {
                subtitleCharset = utf16Charset;
            } else if (3 == encoding) {
                subtitleCharset = utf8Charset;
            } else {
                subtitleCharset = defaultCharset;
            }
        }
        return errorCode;
    }

    private native Object[] _getSubtitleTracks() throws IllegalStateException, UnsupportedOperationException;

    /**
     * Returns the available subtitle tracks, may be null.
     */
    public LVSubtitleTrack[] getSubtitleTracks() {
        return (LVSubtitleTrack[]) _getSubtitleTracks();
    }

    public void setMarlinDecryptorEnabled(boolean p_enabled, boolean p_option) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public static class CustomMode {
        public static final String ADAPTIVE_BITRATE_SENSITIVITY = "AdaptiveBitrateSensitivity";
        public static final String API_MODE_FOR_HLS_LIVESEEK = "APIModeForHLSLiveSeek";
        public static final String CUSTOM_DNS_SERVERS = "CustomDNSServers";
        public static final String FAAS_OFFLINE_MODE = "FaasOfflineMode";
        public static final String SCRUBBING_MODE = "ScrubbingMode";

        public static final int LOW = 1;
        public static final int HIGH = 2;

        public static final int ENABLE = 1;

        public static final int DEFAULT = 0;
        public static final int ALTERNATE = 1;
    }

    private native void _setVerimatrixCompanyName(String p_name) throws IllegalStateException;

    public void setVerimatrixCompanyName(final String p_name) {
        _setVerimatrixCompanyName(p_name);
    }

    private native void _setVerimatrixBootAddress(String p_bootAddresses) throws IllegalStateException;

    public void setVerimatrixBootAddress(final String p_bootAddresses) {
        _setVerimatrixBootAddress(p_bootAddresses);
    }

    private native void _setDRMCustomRights(final String p_rights);

    /**
     * Request specific rights to the DRM server, if supports it.
     * @param p_rights a string representing the list of rights.
     */
    public void setDRMCustomRights(final String p_rights) {
        _setDRMCustomRights(p_rights);
    }

    private native void _setDRMLicenseAcquisitionUrl(String p_url);

    /**
     * Set the URL of the DRM licence server.
     * @param p_drmUrl URL to reach the DRM server.
     */
    public void setDRMLicenseAcquisitionUrl(final String p_drmUrl) {
        _setDRMLicenseAcquisitionUrl(p_drmUrl);
    }

    private native void _setDRMCustomData(String p_drmData);

    /**
     * Request specific custom data to the DRM server, if supports it.
     * @param p_drmData a string representing the custom data.
     */
    public void setDRMCustomData(final String p_drmData) {
        _setDRMCustomData(p_drmData);
    }

    private static String copyDrmCertificates(Context context, String certificatePath) {
        String drmCertificateLocalPath = certificatePath;
        if (certificatePath != null && certificatePath.contains("/android_asset/")
                && context != null) {

            File filesDir = context.getFilesDir();
            String certificateDirPath = "tmpforqp";

            // The copy is done once per process. Later calls return the copied directory even if
            // the asset path differs.
            if (drmCertificatesCopied == false) {
                String assetsPrefix = certificatePath.replaceAll(
                        "file:///android_asset/", "").replaceAll("/android_asset/",
                        "");
                if (assetsPrefix.length() > 0 && !assetsPrefix.endsWith("/")) {
                    assetsPrefix += "/";
                }

                AssetManager assetManager;
                String fileList[];
                try {
                    assetManager = context.getAssets();
                    String path = assetsPrefix;
                    if (path.length() > 0 &&
                            path.charAt(path.length() - 1) == '/') {
                        path = path.substring(0, path.length() - 1);
                    }
                    fileList = assetManager.list(path);
                } catch (IOException e) {
                    // Drop the copy process here, the native will deal with it.
                    return null;
                }
                // Only asset entries whose names start with "dc=" are copied, into files/tmpforqp.
                // An IOException on one entry skips only that entry.
                if (fileList.length > 0) {
                    for (String filePath : fileList) {
                        if ((filePath != null) &&
                                filePath.startsWith("dc=")) {
                            try {
                                InputStream in;
                                OutputStream out;
                                in = assetManager.open(assetsPrefix + filePath);
                                File outFile = new File(filesDir.getAbsolutePath()
                                        + "/" + certificateDirPath + "/" + filePath);
                                outFile.getParentFile().mkdir();
                                out = new FileOutputStream(outFile);
                                int size;
                                byte[] buffer = new byte[1024];
                                while ((size = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, size);
                                }
                                out.close();
                                in.close();
                            } catch (IOException e) {
                                // this entry is not copied
                            }
                        }
                    }
                }
                drmCertificatesCopied = true;
            }
            drmCertificateLocalPath = filesDir.getAbsolutePath()
                    + "/" + certificateDirPath;
        }
        return drmCertificateLocalPath;
    }

    private native void _setDRMCertificatePath(final String p_certificatePath);

    /**
     * Set the path of the DRM certificate.
     * The path may be a path in the apk (in this case it will be copied in the
     * app directory first).
     * @param p_certificatePath path of the certificates.
     */
    public void setDRMCertificatePath(final String p_certificatePath) {
        String certificatePath = copyDrmCertificates(context, p_certificatePath);
        _setDRMCertificatePath(certificatePath);
    }

    //----------------------------------------
    // Begin of the Streaming specific methods
    //----------------------------------------

    /**
     * Sets the login and password used for http authentication.
     * @param p_login the network account login
     * @param p_password the password of the network account
     */
    private native void _setHttpAuthentication(final String p_login, final String p_password) throws IllegalStateException;

    public void setHttpAuthentication(final String p_login, final String p_password) {
        _setHttpAuthentication(p_login, p_password);
    }

    /**
     * Add a CA certificate to the HTTP engine.
     * @param p_certificate location where the CA certificate can be found.
     * @param p_certificateType type of the certificate (CERTIFICATE_TYPE_PEM, CERTIFICATE_TYPE_DER or CERTIFICATE_TYPE_ENG).
     */
    private native void _setSSLCACert(final String p_certificate, final int p_certificateType) throws IllegalStateException;

    public void setSSLCACert(final String p_certificate, final int p_certificateType) {
        _setSSLCACert(p_certificate, p_certificateType);
    }

    /**
     * Set the client certificate of the HTTP engine.
     * @param p_certificate location where the client certificate can be found.
     * @param p_certificateType type of the certificate.
     * @param p_passPhrase password needed to open the client certificate file.
     * @param p_passphraseType type of the password.
     */
    private native void _setSSLClientCert(final String p_certificate, final int p_certificateType, final String p_passPhrase, final int p_passphraseType) throws IllegalStateException;

    public void setSSLClientCert(final String p_certificate, final int p_certificateType, final String p_passPhrase, final int p_passphraseType) {
        _setSSLClientCert(p_certificate, p_certificateType, p_passPhrase, p_passphraseType);
    }

    /**
     * Adds a custom header to HTTP requests of the media player.
     * @param p_customHeader the string containing the header.
     */
    private native void _setHttpCustomHeader(final String p_customHeader) throws IllegalStateException;

    public void setHttpCustomHeader(final String p_customHeader) {
        _setHttpCustomHeader(p_customHeader);
    }

    private native void _addSecondaryContent(Object content) throws IllegalStateException;

    public void addSecondaryContent(LVSecondaryContent p_content) {
        _addSecondaryContent(p_content);
    }

    private native void _cancelSecondaryContent() throws IllegalStateException;

    public void cancelSecondaryContent() {
        _cancelSecondaryContent();
    }

    /**
     * Enable/disable the http streaming event playlist mode.
     * @param p_enabled true to enable the http streaming event playlist mode, false otherwise.
     */
    private native void _setHttpStreamingEventPlaylistEnabled(final boolean p_enabled) throws IllegalStateException, UnsupportedOperationException;

    public void setHttpStreamingEventPlaylistEnabled(final boolean p_enabled) throws IllegalStateException, UnsupportedOperationException {
        _setHttpStreamingEventPlaylistEnabled(p_enabled);
    }

    /**
     * Set the typical download rate for HTTP streaming.
     * @param p_bitsPerSecond the bandwidth to use (in bits per second).
     */
    private native void _setHttpStreamingTypicalBitrate(final int p_bitsPerSecond);

    public void setHttpStreamingTypicalBitrate(final int p_bitsPerSecond) {
        typicalBitrate = p_bitsPerSecond;
        _setHttpStreamingTypicalBitrate(typicalBitrate);
    }

    /**
     * Set the minimum download rate for HTTP streaming. Negative values are not forwarded.
     * @param p_bitsPerSecond the bandwidth to use (in bits per second).
     */
    private native void _setHttpStreamingMinimumBitrate(final int p_bitsPerSecond) throws IllegalStateException, UnsupportedOperationException;

    public void setHttpStreamingMinimumBitrate(final int p_bitsPerSecond) throws IllegalStateException, UnsupportedOperationException {
        minimumBitrate = p_bitsPerSecond;
        // When a new minimum is above the typical rate, the typical rate is raised to match. This
        // happens only if both are non-negative, and -1 means not set.
        if ((typicalBitrate < minimumBitrate) && (minimumBitrate >= 0) && (typicalBitrate >= 0)) {
            typicalBitrate = minimumBitrate;
            _setHttpStreamingTypicalBitrate(typicalBitrate);
        }
        if (minimumBitrate >= 0) {
            _setHttpStreamingMinimumBitrate(minimumBitrate);
        }
    }

    /**
     * Set the maximum download rate for HTTP streaming. Negative values are not forwarded.
     * @param p_bitsPerSecond the bandwidth to use (in bits per second).
     */
    private native void _setHttpStreamingMaximumBitrate(final int p_bitsPerSecond) throws IllegalStateException, UnsupportedOperationException;

    public void setHttpStreamingMaximumBitrate(final int p_bitsPerSecond) throws IllegalStateException, UnsupportedOperationException {
        maximumBitrate = p_bitsPerSecond;
        // When a new maximum is below the typical rate, the typical rate is lowered to match. A
        // negative maximum is stored but not forwarded.
        if ((typicalBitrate > maximumBitrate) && (maximumBitrate >= 0) && (typicalBitrate >= 0)) {
            typicalBitrate = maximumBitrate;
            _setHttpStreamingTypicalBitrate(typicalBitrate);
        }
        if (maximumBitrate >= 0) {
            _setHttpStreamingMaximumBitrate(maximumBitrate);
        }
    }

    /**
     * Get the current download bandwidth of the HTTP streaming data being downloaded.
     */
    private native int _getHttpStreamingCurrentBitrate();

    public int getHttpStreamingCurrentBitrate() {
        return _getHttpStreamingCurrentBitrate();
    }

    /**
     * Get the bitrate of the current alternate.
     */
    private native int _getHttpStreamingAlternateBitrate();

    public int getHttpStreamingAlternateBitrate() {
        return _getHttpStreamingAlternateBitrate();
    }

    /**
     * Return true if the current alternate selected is only audio.
     */
    private native boolean _isHttpStreamingAlternateAudioOnly();

    public boolean isHttpStreamingAlternateAudioOnly() {
        return _isHttpStreamingAlternateAudioOnly();
    }

    private native void _setNetworkEmulator(final int speedInKbps);

    protected void setNetworkEmulator(final int speedInKbps) {
        _setNetworkEmulator(speedInKbps);
    }

    private void applyDeviceAdaptation(Context context) {
        // Recommended bitrates are fetched only while still negative, so a reset reuses the values
        // from the first lookup.
        if (softwareMaxBitrate < 0) {
            softwareMaxBitrate = LVDeviceAdaptation.getRecommendedMaxBitrate(context, false);
        }
        if (hardwareMaxBitrate < 0) {
            hardwareMaxBitrate = LVDeviceAdaptation.getRecommendedMaxBitrate(context, true);
        }

        int maxPlayableHeight;
        // With the no-max-height flag, -1 is passed for the height. Otherwise screens at least 720
        // tall use their own height, and smaller screens are capped at 640.
        if (true == _getFlagEnabled(noMaxHeightFlag)) {
            maxPlayableHeight = -1;
        } else {
            LVSystemInfo info = LVSystemInfoRetriever.getSystemInfo(context);
            if (720 <= info.screenHeight) {
                maxPlayableHeight = info.screenHeight;
            } else {
                maxPlayableHeight = 640;
            }
        }

        _setDeviceAdaptationParameters(softwareMaxBitrate, hardwareMaxBitrate, maxPlayableHeight);
    }

    /**
     * Enable or Disable the metadata id3 information delivered from the stream.
     * @param enable true to receive #LVMediaPlayer.MEDIA_INFO_NEW_METADATA_ID3, false otherwise.
     */
    private native void _setHttpStreamingMetadataId3Enabled(final boolean enable) throws IllegalStateException;

    public void setHttpStreamingMetadataId3Enabled(final boolean p_enable) throws IllegalStateException {
        _setHttpStreamingMetadataId3Enabled(p_enable);
    }

    private native void _getHttpStreamingMetadataId3(final Buffer metaBuffer, final int metaSize) throws IllegalStateException;

    private native int _getHttpStreamingMetadataId3Size() throws IllegalStateException;

    /**
     * Get the last metadata id3 information delivered from the stream, without any treatment.
     * @return buffer containing the metadata id3, or null if there is none.
     */
    public ByteBuffer getHttpStreamingMetadataId3() throws IllegalStateException {
        int size = _getHttpStreamingMetadataId3Size();
        if (size <= 0) {
            return null;
        }
        ByteBuffer metadataId3 = ByteBuffer.allocateDirect(size);
        if (metadataId3 != null) {
            _getHttpStreamingMetadataId3(metadataId3, size);
        }
        return metadataId3;
    }

    /**
     * Enable/disable the HTTP Live streaming Seeking Mode.
     * @param p_enabled true to enable the http streaming live seeking mode, false otherwise.
     */
    private native void _setHttpStreamingLiveSeekingEnabled(final boolean p_enabled) throws IllegalStateException, UnsupportedOperationException;

    public void setHttpStreamingLiveSeekingEnabled(final boolean p_enabled) throws IllegalStateException, UnsupportedOperationException {
        liveSeekingEnabled = p_enabled;
        _setHttpStreamingLiveSeekingEnabled(p_enabled);
    }

    /**
     * Get the current Start/End time of the HTTP Live streaming Seeking content.
     * The element 0 of the array contains the start time while the element 1 contains the end time.
     * Returns null when there is no window or both values are 0.
     */
    private native int[] _getHttpStreamingLiveSeekingWindow();

    public int[] getHttpStreamingLiveSeekingWindow() {
        int[] liveSeekingWindow = _getHttpStreamingLiveSeekingWindow();
        if (liveSeekingWindow == null) {
            return null;
        } else if (liveSeekingWindow.length == 2 && 0 == liveSeekingWindow[0] && 0 == liveSeekingWindow[1]) {
            return null;
        } else {
            return liveSeekingWindow;
        }
    }

    //----------------------------------------
    // End of the Streaming specific methods
    //----------------------------------------

    private native void _setProxyUrl(final String p_proxyUrl);

    public void setProxyUrl(final String p_proxyUrl) {
        _setProxyUrl(p_proxyUrl);
    }

    private native void _setProxyPort(final int p_proxyPort);

    public void setProxyPort(final int p_proxyPort) {
        _setProxyPort(p_proxyPort);
    }

    private native void _setProxyType(final int p_proxyType);

    public void setProxyType(final int p_proxyType) {
        _setProxyType(p_proxyType);
    }

    private native void _forceMultithreadDecoding(final boolean p_isMultithreadForced);

    /**
     * Force or not the multi-threaded decoding.
     * @param p_isMultithreadForced true to force multi-threaded decoding.
     */
    public void forceMultithreadDecoding(final boolean p_isMultithreadForced) {
        _forceMultithreadDecoding(p_isMultithreadForced);
    }

    private native void _forceDisplayAspectRatio(final float p_displayAspectRatio);

    /**
     * Force the display aspect ratio of the content.
     * @param p_displayAspectRatio the forced display aspect ratio.
     */
    public void forceDisplayAspectRatio(final float p_displayAspectRatio) {
        _forceDisplayAspectRatio(p_displayAspectRatio);
        if (null != surfaceView) {
            try {
                aspectRatioMethod.invoke(surfaceView, getPixelAspectRatio());
            } catch (IllegalAccessException e) {
                Log.e(logTag, "forceDisplayAspectRatio IllegalAccessException");
            } catch (IllegalArgumentException e) {
                Log.e(logTag, "forceDisplayAspectRatio IllegalArgumentException");
            } catch (InvocationTargetException e) {
                Log.e(logTag, "forceDisplayAspectRatio InvocationTargetException");
            } catch (NullPointerException e) {
                Log.e(logTag, "forceDisplayAspectRatio NullPointerException");
            }
        }
    }

    private native void _setCookie(final String p_cookie);

    public void setCookie(final String p_cookie) {
        _setCookie(p_cookie);
    }

    private native void _setUserAgent(final String p_userAgent);

    public void setUserAgent(final String p_userAgent) {
        _setUserAgent(p_userAgent);
    }

    private final native void native_setPlaybackSpeed(String dataSource);

    private native void _setHwCodecsLibraryName(String hwCodecsLibraryName);

    private static native boolean _runPlatformBenchmark(final String hwCodecsLibraryName, final String benchmarkFilePath, int screenWidth, int screenHeight, boolean isLongRun);

    private static native boolean _getFlagEnabled(final int p_id);

    /**
     * Get the success count of the HD Rendering experience.
     */
    public int getExperienceMetricsSuccess() throws IllegalStateException, UnsupportedOperationException {
        return _getExperienceMetricsSuccess();
    }

    /**
     * Get the fail count of the HD Rendering experience.
     */
    public int getExperienceMetricsFail() throws IllegalStateException, UnsupportedOperationException {
        return _getExperienceMetricsFail();
    }

    private native int _getExperienceMetricsSuccess();

    private native int _getExperienceMetricsFail();

    /**
     * Set the VAST URL to parse.
     */
    public void vastSetUrl(String p_url) throws IOException, IllegalArgumentException,
            IllegalStateException {
        _vastSetUrl(p_url);
    }

    /**
     * Trigger that the advertisement is skipped by user.
     */
    public void skipMedia() throws IllegalStateException {
        _skipMedia();
    }

    /**
     * Signal if the current mode is fullscreen or not
     */
    public void signalFullScreen(boolean p_isFullscreen) throws IllegalStateException {
        _signalFullScreen(p_isFullscreen);
    }

    /**
     * From the parsed VAST, gives the clickthrough.
     *
     * @return the vast clickthrough URL
     */
    public String vastClickThrough() {
        _vastClickThrough();
        return mClickThroughURL;
    }

    private native void _vastSetUrl(String p_url) throws IOException, IllegalArgumentException,
            IllegalStateException;

    private native void _skipMedia() throws IllegalStateException;

    private native void _vastClickThrough();

    private native void _signalFullScreen(boolean p_isFullscreen) throws IllegalStateException;

    private native Object[] _getAudioTracks() throws IllegalStateException;

    /**
     * Returns an array of audio tracks, may be null.
     */
    public LVAudioTrack[] getAudioTracks() {
        return (LVAudioTrack[]) _getAudioTracks();
    }

    private native int _setAudioTrack(final String trackName) throws IllegalStateException, UnsupportedOperationException;

    /**
     * Set the current audio track for playback.
     */
    public int setAudioTrack(final String trackName) throws IllegalStateException, UnsupportedOperationException {
        int errorCode = -1;

        // A null name returns -1. The current track is recorded only when the native call returns
        // 0.
        if (null != trackName) {
            errorCode = _setAudioTrack(trackName);
            if (0 == errorCode) {
                currentAudioTrack = trackName;
            }
        }
        return errorCode;
    }

    private native Object[] _getAlternatesInfo() throws IllegalStateException;

    /**
     * Returns an array of the properties of the alternates, may be null.
     */
    public LVAlternateInfo[] getAlternatesInfo() {
        return (LVAlternateInfo[]) _getAlternatesInfo();
    }

    private native int _setAlternateByIndex(int p_altIndex) throws IllegalStateException;

    /**
     * Set the alternate by index for playback.
     */
    public int setAlternateByIndex(int p_altIndex) throws IllegalStateException,
            UnsupportedOperationException {
        return _setAlternateByIndex(p_altIndex);
    }

    /**
     * Loads the SDK information from the licence file.
     */
    private static native void _getSDKInfo(final String p_path);

    private static void loadSdkInfo(Context context) {
        // SDK information is loaded once per process, since the native call sets the static
        // fields.
        if (mSDKVersionStatic == null) {
            copyLicenceToAppFolder(context);
            _getSDKInfo(licencePath);
        }
    }

    /**
     * get the QuickPlayer SDK version
     *
     * @return The version of the QuickPlayer SDK.
     */
    public static String getSdkVersion(Context context) {
        loadSdkInfo(context);
        // remove potential space characters
        if (null != mSDKVersionStatic) {
            mSDKVersionStatic = mSDKVersionStatic.trim();
        }
        return mSDKVersionStatic;
    }

    /**
     * return the sdk customer name.
     */
    protected static String getSdkCustomer(Context context) {
        loadSdkInfo(context);
        return mSDKCustomerStatic;
    }

    /**
     * return the SDK expiration time.
     */
    public static int getSDKExpirationTime(Context context) {
        loadSdkInfo(context);
        return mSDKExpirationTimeStatic;
    }

    private static void copyLicenceToAppFolder(Context context) {
        if (context != null) {
            boolean licenceExists = false;
            if (licencePath != null) {
                licenceExists = new File(licencePath).exists();
            }
            // The licence asset is copied again whenever no path is known or the file at that path
            // is gone. licencePath is set only after the copy completes.
            if (!licenceExists || licencePath == null) {
                AssetManager assetManager = context.getAssets();
                try {
                    InputStream in = assetManager.open("quickplayer.lic");
                    File filesDir = context.getFilesDir();
                    String outPath = filesDir.getAbsolutePath() + "/quickplayer.lic";
                    File outFile = new File(outPath);
                    OutputStream out = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = in.read(buffer)) > 0) {
                        out.write(buffer, 0, size);
                    }
                    out.close();
                    in.close();
                    licencePath = outPath;
                } catch (IOException e) {
                    Log.e("LVMediaPlayer",
                            "copyLicenceInAppFolder error when copying licence => the default SDK configuration will be used.");
                }
            }
        }
    }

    private static synchronized boolean runPlatformBenchmarkInternal(Context context, boolean force,
                                                                     boolean ignoreInstances, boolean isLongRun) {
        boolean upToDate = isPlatformBenchmarkUpToDate(context);
        File filesDir;
        // A stale benchmark deletes Experience.txt even when no new benchmark will run.
        if (!upToDate && (filesDir = context.getFilesDir()) != null) {
            new File(filesDir.getAbsolutePath() + "/Experience.txt").delete();
        }
        if (upToDate && !force) {
            return true;
        }
        // Public benchmark calls refuse to run while any player exists, and only the internal call
        // from service degradation skips this check.
        if (!ignoreInstances && instances.size() > 0) {
            return false;
        }
        File benchmarkDir = context.getFilesDir();
        if (benchmarkDir != null) {
            LVSystemInfo info = LVSystemInfoRetriever.getSystemInfo(context);
            if (!_runPlatformBenchmark("lib" + LVLibraryLoader.getCodecsLibraryName() + ".so",
                    benchmarkDir.getAbsolutePath() + "/", info.screenWidth, info.screenHeight, isLongRun)) {
                Log.e("LVMediaPlayer", "runPlatformBenchmarkInternal - error when executing the benchmark!");
                return false;
            }
            // The app version, OS signature and SDK version are recorded only after a successful
            // run. A change in any of them marks the benchmark out of date.
            SharedPreferences.Editor editor = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE).edit();
            int versionCode = getAppVersionCode(context);
            String osSignature = getOsSignature();
            editor.putInt("lastAppVersionCode", versionCode);
            editor.putString("lastOSSignature", osSignature);
            editor.putString("lastSDKVersion", getSdkVersion(context));
            editor.commit();
            return true;
        }
        Log.e("LVMediaPlayer", "runPlatformBenchmarkInternal - error when opening files directory");
        return false;
    }

    public static synchronized boolean runPlatformBenchmark(Context context, boolean force) {
        return runPlatformBenchmarkInternal(context, force, false, false);
    }

    public static synchronized boolean runPlatformBenchmark(Context context, boolean force, boolean isLongRun) {
        return runPlatformBenchmarkInternal(context, force, false, isLongRun);
    }

    /**
     * The stored defaults of -1 and "" make a first check report the benchmark as out of date.
     */
    public static boolean isPlatformBenchmarkUpToDate(Context context) {
        boolean versionChanged = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE)
                .getInt("lastAppVersionCode", -1) != getAppVersionCode(context);
        boolean osChanged = !context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE)
                .getString("lastOSSignature", "").equalsIgnoreCase(getOsSignature());
        boolean sdkChanged = !context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE)
                .getString("lastSDKVersion", "").equals(getSdkVersion(context));
        if (!versionChanged && !osChanged && !sdkChanged) {
            return true;
        }
        return false;
    }

    private static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            String packageName = context.getPackageName();
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private static String getOsSignature() {
        // RELEASE, INCREMENTAL and SDK_INT are concatenated with no separator.
        return Build.VERSION.RELEASE + Build.VERSION.INCREMENTAL + Build.VERSION.SDK_INT;
    }

    /**
     * Applies the custom modes given as key/value pairs (see {@link CustomMode}).
     * Unrecognized keys are forwarded to the native player.
     */
    public void setCustomMode(Map p_keyValuePair) throws IllegalArgumentException, UnsupportedOperationException {
        if (null != p_keyValuePair) {
            // The keys are assumed to be strings. Numeric modes must be Integer values, or the
            // cast fails.
            for (String key : (Set<String>) p_keyValuePair.keySet()) {
                if (key.equals(CustomMode.ADAPTIVE_BITRATE_SENSITIVITY)) {
                    int iValue = (Integer) p_keyValuePair.get(key);
                    // LOW maps to network mode 1 and HIGH maps to mode 3. Any other sensitivity
                    // value is ignored.
                    if (CustomMode.LOW == iValue) {
                        _setCustomNetworkMode(1);
                    } else if (CustomMode.HIGH == iValue) {
                        _setCustomNetworkMode(3);
                    }
                } else if (key.equals("ZeroLagAlternateSwicthDemo")) {
                    _setCustomNetworkMode(2);
                } else if (key.equals(CustomMode.API_MODE_FOR_HLS_LIVESEEK)) {
                    // A value of 1 enables the Java-side live-seek position tracking, and any
                    // other value disables it.
                    if (CustomMode.ENABLE == ((Integer) p_keyValuePair.get(key)).intValue()) {
                        apiLiveSeekMode = true;
                    } else {
                        apiLiveSeekMode = false;
                    }
                } else if (key.equals(CustomMode.FAAS_OFFLINE_MODE)) {
                    LVFragmentationManager.setOfflineMode(getFaasOfflineDbPath((String) p_keyValuePair.get(key)));
                } else if (key.equals(CustomMode.SCRUBBING_MODE)) {
                    _setCustomMode(key, p_keyValuePair.get(key));
                } else {
                    _setCustomMode(key, p_keyValuePair.get(key));
                }
            }
        }
    }

    private String getFaasOfflineDbPath(String dbPath) {
        // An asset path is copied to files/FaasDbOfflineCopy.zip, overwriting any earlier copy. If
        // the copy fails, the original path is kept.
        if (dbPath != null && dbPath.contains("/android_asset/")) {

            String assetsPrefix = dbPath.replaceAll(
                    "file:///android_asset/", "").replaceAll("/android_asset/",
                    "");

            File filesDir = context.getFilesDir();
            AssetManager assetManager;
            assetManager = context.getAssets();
            try {
                InputStream in;
                OutputStream out;
                in = assetManager.open(assetsPrefix);
                String outPath = filesDir.getAbsolutePath() + "/FaasDbOfflineCopy.zip";
                File outFile = new File(outPath);
                out = new FileOutputStream(outFile);
                int size;
                byte[] buffer = new byte[1024];
                while ((size = in.read(buffer)) > 0) {
                    out.write(buffer, 0, size);
                }
                out.close();
                in.close();

                dbPath = outPath;
            } catch (IOException e) {
                // keep the given path
                Log.e("LVMediaPlayer", "getFaasOfflineDbPath error when copying DB");
            }
        }
        return dbPath;
    }

    private native void _setCustomMode(String p_key, Object p_value) throws IllegalArgumentException, UnsupportedOperationException;

    private native void _setCustomNetworkMode(int p_modeValue);

    private native boolean _isGetPlaybackSessionReportAllowed();

    /**
     * Return the playback session report of the current playback session,
     * or null if it is not allowed, missing or holds an error.
     *
     * @return the report or null value
     */
    public LVPlaybackSessionReport getPlaybackSessionReport() {
        if (false == _isGetPlaybackSessionReportAllowed()) {
            return null;
        }

        if (null == playbackSessionReport) {
            return null;
        }

        // Any recorded termination code, or any negative metric below, makes the filtered report
        // unavailable.
        if (0 < ((String) playbackSessionReport.getDeviceInfo().get("terminated_code")).length()) {
            return null;
        }

        if (0 > ((Integer) playbackSessionReport.getValue("average_bitrate")).intValue()) {
            return null;
        }

        if (0 > ((Integer) playbackSessionReport.getValue("average_bandwidth")).intValue()) {
            return null;
        }

        if (0 > ((Integer) playbackSessionReport.getValue("average_time_in_rebuffering")).intValue()) {
            return null;
        }

        if (0 > ((Integer) playbackSessionReport.getValue("nb_alternate_switch_dn")).intValue()) {
            return null;
        }

        if (0 > ((Integer) playbackSessionReport.getValue("nb_alternate_switch_up")).intValue()) {
            return null;
        }

        if (0 > ((Integer) playbackSessionReport.getValue("session_duration")).intValue()) {
            return null;
        }

        if (0 > ((Integer) playbackSessionReport.getValue("rebuffering_count")).intValue()) {
            return null;
        }

        return playbackSessionReport;
    }

    LVPlaybackSessionReport getNonFilteredPlaybackSessionReport() {
        if (false == _isGetPlaybackSessionReportAllowed()) {
            return null;
        }

        return playbackSessionReport;
    }

    private native int getCodecsType(Object p_systemInfo, boolean is24);

    /*
     * Returns the current codec type, based on the system information
     */
    public int getCodecsType() {
        if (null == systemInfo) {
            systemInfo = LVSystemInfoRetriever.getSystemInfo(context);
        }
        return getCodecsType(systemInfo, true);
    }

    private native int _getVideoShieldStatus();

    private native void _setServiceStatus(final int p_serviceStatus);

    private native void _setDeviceAdaptationParameters(final int p_softwareMaxBitrate, final int p_hardwareMaxBitrate, final int p_maxPlayableHeight);

    private native boolean isMediaCodecTunnelingEnabled(Object p_systemInfo);

    private static boolean applyServiceDegradation(LVMediaPlayer player) {
        if (player.released) {
            return false;
        }

        boolean isLicenceServerExpired = false;
        // In the "degraded" status the native player is put into degraded service. In the "off"
        // status an SD-activated error is posted and preparation stops.
        if (player.serviceStatus.getStatus().equals("degraded")) {
            player._setServiceStatus(-1);
        } else if (player.serviceStatus.getStatus().equals("off")) {
            if (null != player.eventHandler) {
                final Message errmessage = player.eventHandler.obtainMessage(100, MEDIA_ERROR_SD_ACTIVATED,
                        0, null);
                player.eventHandler.sendMessage(errmessage);
            }
            isLicenceServerExpired = true;
        }

        if (isLicenceServerExpired) return false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(player.context);
        SharedPreferences.Editor editor = preferences.edit();
        int root_buffer = preferences.getInt("ROOT_BUFFER", 0);

        player.playbackSessionReport = new LVPlaybackSessionReport(player.context);

        if (player.dataSource != null && player.dataSource.contains("127.0.0.1")) {
            player.playbackSessionReport.newValue("network_type", "OFFLINE");
        }
        // Once a device has been recorded as rooted (1), it is not checked again.
        if (1 != root_buffer) {
            root_buffer = player.isRooted();
        }
        editor.putInt("ROOT_BUFFER", root_buffer);
        editor.commit();
        player.playbackSessionReport.newValue("rooted_device", root_buffer);

        player.playbackSessionReport.startSession();

        // An out-of-date benchmark runs here on the worker thread. The started and done or fail
        // events go to the info listener through message 200.
        if (!LVMediaPlayer.isPlatformBenchmarkUpToDate(player.context)) {
            player.eventHandler.sendMessage(Message.obtain(player.eventHandler,
                    200, MEDIA_INFO_BENCHMARK, MEDIA_INFO_BENCHMARK_STARTED));
            if (LVMediaPlayer.runPlatformBenchmarkInternal(player.context, false, true, player.videoExperienceBenchmarkEnabled)) {
                player.eventHandler.sendMessage(Message.obtain(player.eventHandler,
                        200, MEDIA_INFO_BENCHMARK, MEDIA_INFO_BENCHMARK_DONE));
            } else {
                player.eventHandler.sendMessage(Message.obtain(player.eventHandler,
                        200, MEDIA_INFO_BENCHMARK, MEDIA_INFO_BENCHMARK_FAIL));
            }
        }

        // Release is checked between each slow step, so that release() or reset() on another
        // thread stops the preparation early.
        if (player.released) {
            return false;
        }

        LVFragmentationManager.getCodecTypeException(player.context, true);
        if (player.released) {
            return false;
        }

        player.systemInfo = LVSystemInfoRetriever.getSystemInfo(player.context);
        player._setSystemInfo(player.systemInfo);
        // initialized is set only after the native player has received systemInfo. Until then,
        // setVideoViewInternal only stores the view.
        player.initialized = true;

        if (player.released) {
            return false;
        }

        final String uniqueID = LVMediaPlayer.getUniqueIdentifier(player.context);
        final SdkActivationReporter reporter = new SdkActivationReporter(player.context, uniqueID,
                LVMediaPlayer.mSDKVersionStatic);

        if (reporter.sendActivationIfRequired()) {
            LVSystemInfoRetriever.executeLongBenchmarks(false);
            String sdkProductVersion = LVMediaPlayer.mSDKVersionStatic;
            if (sdkProductVersion.contains("QuickPlayer-")) {
                String quickPlayerSuffix = sdkProductVersion.split("QuickPlayer-")[1];
                if (quickPlayerSuffix != null) {
                    sdkProductVersion = quickPlayerSuffix.split("_")[0];
                }
            }
            sdkProductVersion = sdkProductVersion.replace(".", "_");
            LVFragmentationManager.sendFragmentationReport(player.context, sdkProductVersion);
        }

        if (player.released) {
            return false;
        }

        if (player.released) {
            return false;
        }

        // Preparation starts in the seeking state, so the buffering before the first full level is
        // not counted as rebuffering.
        player.seeking = true;

        return true;
    }

    private static void setVideoViewFromCallback(final LVMediaPlayer player, LVSurfaceView lvsv) {
        player.setVideoViewInternal(lvsv, 1);
    }

    private static void fillPlaybackReport(final LVMediaPlayer p) {
        final int duration = p.getDuration();
        // A duration of 0 is taken as a live session, with a content duration of -1. VOD durations
        // are reported in whole seconds, so 125400 ms gives 125.
        if (0 == duration) {
            p.playbackSessionReport.newValue("session_type", "LIVE");
            p.playbackSessionReport.newValue("content_duration", -1);
        } else {
            p.playbackSessionReport.newValue("session_type", "VOD");
            p.playbackSessionReport.newValue("content_duration",
                    duration / 1000);
        }
        if (p.systemInfo == null) {
            p.systemInfo = LVSystemInfoRetriever.getSystemInfo(p.context);
        }
        if (CODECS_TYPE_SW != p.getCodecsType()) {
            p.playbackSessionReport.newValue("decoder_type", "HW");
        } else {
            p.playbackSessionReport.newValue("decoder_type", "SW");
        }

        // Add video shield status
        p._getVideoShieldStatus();
        // The first call's result is discarded, and only the second result is mapped to a report
        // value.
        switch (p._getVideoShieldStatus()) {
            case 0:
                p.playbackSessionReport.newValue("videoShield", "NONE");
                break;
            case 1:
                p.playbackSessionReport.newValue("videoShield", "DISABLED");
                break;
            case 2:
                p.playbackSessionReport.newValue("videoShield", "ENABLED");
                break;
            default:
                break;
        }
        p.playbackSessionReport.newValue("new_alt_bitrate", p.getHttpStreamingAlternateBitrate());

        // The service status is refreshed after every successful prepare, and the next prepare
        // reads the refreshed status.
        p.serviceStatus.updateStatus();
    }

    private static void resetPlaybackOnStop(final LVMediaPlayer p) {
        if (null != p.playbackSessionReport) {
            p.playbackSessionReport.pauseSession();
        }
        if (p.apiLiveSeekMode) {
            p.setState(PlaybackState.STOPPED);
            p.pausedDuration = 0;
            p.positionBase = 0;
        }
    }

    private static void handleBufferingUpdate(final LVMediaPlayer p, int percent) {
        if (null != p.playbackSessionReport) {
            // A level of 100 or more ends both a buffering episode and any pending seek. Levels
            // below that count as rebuffering only when no seek is in progress.
            if (percent >= 100) {
                p.playbackSessionReport.newValue("end_buffering", null);
                p.seeking = false;
            } else if (false == p.seeking) {
                p.playbackSessionReport.newValue("new_buffering", percent);
            }
        }

        // Buffering below 100 enters BUFFERING and starts a pause clock, only once per episode.
        // Reaching 100 restores the previous state and re-anchors the position on the window,
        // which already holds the stall and the earlier pauses, so pausedDuration starts again.
        if (p.apiLiveSeekMode) {
            if (percent >= 100) {
                if (PlaybackState.BUFFERING == p.currentState) {
                    p.setState(p.previousState);
                    p.updateLiveWindowPosition();
                }
            } else {
                if (PlaybackState.BUFFERING != p.currentState) {
                    p.pauseStartTime = System.currentTimeMillis();
                    p.setState(PlaybackState.BUFFERING);
                }
            }
        }
    }

    private static void handleSeekComplete(final LVMediaPlayer p) {
        // Once a streaming info event has been seen, a seek completion no longer clears the
        // seeking flag, and only a full buffering update does.
        if (false == p.streamingEventReceived) {
            p.seeking = false;
        }

        // After a seek the position is re-anchored on the new window, so pause time accumulated
        // before the seek no longer applies.
        if (p.apiLiveSeekMode) {
            p.updateLiveWindowPosition();
        }
    }

    private static void handleErrorState(final LVMediaPlayer p, final int errorType, final int errorCode) {
        if (null != p.playbackSessionReport) {
            p.playbackSessionReport.pauseSession();
            String extraReportValue = "";
            switch (errorType) {
                case MEDIA_ERROR_UNKNOWN:
                    // For an unknown error, the " VMX" suffix is added only when every bit of this
                    // mask is set in the error code.
                    if ((errorCode & 0x85040000) == 0x85040000) {
                        extraReportValue = " VMX";
                    }
                    break;
                case MEDIA_ERROR_SERVER_DIED:
                    extraReportValue = " Server died";
                    break;
                case MEDIA_ERROR_SD_ACTIVATED:
                    extraReportValue = " SD activated";
                    break;
                case MEDIA_INFO_HTTP_STREAMING:
                    if (MEDIA_INFO_HD_DECODING_NOT_SUPPORTED == errorCode) {
                        extraReportValue = " HD not supported";
                    } else if (MEDIA_ERROR_NO_ATERNATE_SUPPORTED == errorCode) {
                        extraReportValue = " No alternate supported";
                    }
                    break;
                case MEDIA_INFO_NETWORK:
                    extraReportValue = " Network";
                    if (MEDIA_INFO_NETWORK_DOWN == errorCode) {
                        extraReportValue += " down";
                    } else if (MEDIA_INFO_NETWORK_NO_FILE == errorCode) {
                        extraReportValue += " no file";
                    }
                    break;
                default:
                    break;
            }
            // The code is recorded as the type and the code in hex. For example, type 100 with
            // code 0 gives "0x64 & 0x0 Server died". A non-empty terminated_code makes
            // getPlaybackSessionReport return null.
            p.playbackSessionReport.newValue("terminated_code",
                    "0x" + Integer.toHexString(errorType)
                            + " & 0x" + Integer.toHexString(errorCode) + extraReportValue);
        }
        if (p.apiLiveSeekMode) {
            p.setState(PlaybackState.STOPPED);
            p.pausedDuration = 0;
            p.positionBase = 0;
        }
    }

    private static void reconfigureSurfaceLayouts(LVMediaPlayer player, boolean isMediaCodecSurfaceVisible) {
        if (null != player.surfaceView) {
            try {
                player.reconfigureLayoutsMethod.invoke(player.surfaceView, isMediaCodecSurfaceVisible);
            } catch (Exception e) {
                Log.e(player.logTag, "reconfigureSurfaceLayouts failed " + e);
            }
        }
    }

    private static void handleInfoEvent(final LVMediaPlayer p, int id, int action) {
        if (p.playbackSessionReport != null && MEDIA_INFO_HTTP_STREAMING == id) {
            p.streamingEventReceived = true; // to be used in the seek complete event handling
            if (MEDIA_INFO_EVENT_PLAYLIST_START == action) {
                p.playbackSessionReport.newValue("session_type", "EVENT");
            } else if (MEDIA_INFO_ALTERNATE_CHANGE == action) {
                p.playbackSessionReport.newValue("new_alt_bitrate", p.getHttpStreamingAlternateBitrate());
            } else if (MEDIA_INFO_CURRENT_BITRATE == action) {
                p.playbackSessionReport.newValue("bandwidth", p.getHttpStreamingCurrentBitrate());
            } else if (MEDIA_INFO_DURATION_CHANGED == action) {
                p.playbackSessionReport.newValue("content_duration",
                        p.getDuration() / 1000);
            }
        }
        if (null != p.surfaceView) {
            // A change of alternate can change the pixel aspect ratio, so the ratio and display
            // mode are applied to the view again.
            if (id == MEDIA_INFO_HTTP_STREAMING && action == MEDIA_INFO_ALTERNATE_CHANGE) {
                try {
                    p.aspectRatioMethod.invoke(p.surfaceView, p.getPixelAspectRatio());
                } catch (IllegalAccessException e) {
                    Log.e(p.logTag, "handleMessage IllegalAccessException");
                } catch (IllegalArgumentException e) {
                    Log.e(p.logTag, "handleMessage IllegalArgumentException");
                } catch (InvocationTargetException e) {
                    Log.e(p.logTag, "handleMessage InvocationTargetException");
                } catch (NullPointerException e) {
                    Log.e(p.logTag, "handleMessage NullPointerException");
                }
                p.surfaceView.changeDisplayMode(-1, p.getVideoWidth(), p.getVideoHeight());
            }
        }

        if (p.apiLiveSeekMode && MEDIA_INFO_HTTP_STREAMING == id && MEDIA_INFO_LIVE_SEEKING_UPDATE_PLAYLIST == action) {
            p.refreshLiveSeekingWindow();
        }
    }

    private static void processBeforePrepareOnMainThreadStep2(final LVMediaPlayer player) {
        // Release is checked before and after the view call, because that call runs view code that
        // may take time.
        if (player.released) {
            player.state = PlaybackState.CREATED;
            return;
        }

        if (null != player.surfaceView) {
            try {
                player.createSurfacePlayerMethod.invoke(player.surfaceView, player.getCodecsType(player.systemInfo, false), player.eventHandler);
            } catch (Exception e) {
                // not fatal, the preparation goes on
            }
        }
        if (player.released) {
            player.state = PlaybackState.CREATED;
        }
    }

    private static void processBeforePrepareOnMainThreadStep3(final LVMediaPlayer player) {
        if (!player.released) {
            try {
                // The stored view is attached now that the player is initialized, and the native
                // prepare starts only after that.
                player.setVideoViewInternal(player.surfaceView, 0);

                if (player.needsHidePlayerLayouts) {
                    if (null != player.surfaceView) {
                        try {
                            player.hideLayoutsMethod.invoke(player.surfaceView);
                        } catch (Exception e) {
                            Log.e(player.logTag, "hidePlayerLayouts failed " + e);
                        }
                    }
                }

                player.state = PlaybackState.OPENING;
                player._prepareAsync();
            } catch (IllegalStateException ex) {
                Log.e(player.logTag, "processBeforePrepareOnMainThreadStep3 IllegalStateException");
                if (null != player.eventHandler) {
                    final Message message = player.eventHandler.obtainMessage(100);
                    message.arg1 = MEDIA_INFO_GENERIC;
                    message.arg2 = MEDIA_ERROR_ILLEGAL_STATE;
                    player.eventHandler.sendMessage(message);
                }
            }
        }
        // If a release stopped this stage, the state leaves PREOPENING so that reset() stops
        // waiting.
        if (PlaybackState.PREOPENING == player.state) {
            player.state = PlaybackState.CREATED;
        }
    }
}
