/*
 * Tests the player's network services against a local BackendServer used as the HTTP proxy, with a
 * fresh backend and a fixed wall clock for each test. Results land in the default shared
 * preferences under qpsds, qplsu and qpgatp, in the benchmark preferences, and in the requests the
 * backend records per host. Asynchronous work is awaited by polling with idleUntil or by asserting
 * on what the backend received.
 */
package com.drataza.lvmediaplayer;

import static com.drataza.lvmediaplayer.Players.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.drataza.LVSystemInfoRetriever;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // the host's wall clock starts near 0; a device's shows the date
        SystemClock.setCurrentTimeMillis(1767225600000L);
        // HttpHelper's clients follow the default ProxySelector, so their requests reach this
        // backend.
        backend = new BackendServer().useAsProxy();
    }

    @After
    public void stopBackend() {
        // Stopping the backend after each test keeps tests from sharing a server.
        backend.stop();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** A status checked just now, so that no prepare asks the status service. */
    private static void storeStatusOn(String gaProperty) {
        // qplsu set to now counts as a fresh check. A null gaProperty removes qpgatp, because
        // putString with null acts as remove.
        preferences().edit().putString("qpsds", "on").putLong("qplsu", System.currentTimeMillis())
                .putString("qpgatp", gaProperty).commit();
    }

    @Test
    public void statusServiceRefusesAndTheNextPrepareEndsWithServiceDegradation() throws Exception {
        LVMediaPlayer player = preparedPlayer();
        // The backend refuses by default. The stored status becomes off, the backend's analytics
        // property is stored, and the check time is set.
        idleUntil(() -> "off".equals(preferences().getString("qpsds", null)));
        assertEquals(backend.gaProperty, preferences().getString("qpgatp", null));
        assertTrue(preferences().getLong("qplsu", -1) > 0);

        player.reset();
        List<String> events = record(player, true);
        player.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(player, events);
        // The next prepare ends with MEDIA_ERROR_SD_ACTIVATED as its last event.
        assertEquals("error:" + LVMediaPlayer.MEDIA_ERROR_SD_ACTIVATED + ",0", events.get(events.size() - 1));
        player.release();
    }

    @Test
    public void unreachableStatusServiceLeavesTheStatusUnknownAndPlays() throws Exception {
        backend.stop();
        LVMediaPlayer player = preparedPlayer();
        idleUntil(() -> preferences().getLong("qplsu", -1) > 0);
        // An unreachable service still records a check time but stores the status as unknown, and
        // playback starts anyway.
        assertEquals("unknown", preferences().getString("qpsds", null));
        player.start();
        assertTrue(player.isPlaying());
        player.release();
    }

    @Test
    public void codecServiceAnswerIsStoredOnlyWhenItsHashVerifies() {
        SharedPreferences benchmarkPrefs = context().getSharedPreferences("quickplayerBenchmarkPrefs", 0);
        benchmarkPrefs.edit().putInt("lastCodecExceptionType", 4).commit();
        backend.codecExceptions.put(Build.MODEL, 2);
        backend.wrongCodecHash = true;
        // A 200 answer with a wrong hash is discarded, so the previously stored 4 is returned.
        assertEquals(4, LVFragmentationManager.getCodecTypeException(context(), true));
        assertEquals(200, backend.receivedBy(BackendServer.CODECS_HOST).get(0).status);

        backend.wrongCodecHash = false;
        // With a matching hash, 2 is stored and also appears through the system info.
        assertEquals(2, LVFragmentationManager.getCodecTypeException(context(), true));
        assertEquals(2, LVSystemInfoRetriever.getSystemInfo(context()).codecTypeException);

        backend.codecExceptions.put(Build.MODEL, 3);
        // After lastFAAS_OSSignature changes, the service's new answer of 3 is returned.
        benchmarkPrefs.edit().putString("lastFAAS_OSSignature", "0").commit();
        assertEquals(3, LVFragmentationManager.getCodecTypeException(context(), true));
    }

    @Test
    public void reportsArePutWithAVerifiedPayloadHash() {
        LVFragmentationManager.sendFragmentationReport(context(), "1_0_0");
        LVFragmentationManager.sendExperienceReport(context(), "1_0_0", 3, 7);
        // The experience report stores 7 under SUCCESS_BUFFER and 3 under FAIL_BUFFER. The -2
        // default shows that a value is still unset.
        idleUntil(() -> preferences().getInt("SUCCESS_BUFFER", -2) == 7);
        assertEquals(3, preferences().getInt("FAIL_BUFFER", -2));
        idleUntil(() -> backend.receivedBy(BackendServer.REPORTS_HOST).size() == 1);
        assertEquals(200, backend.receivedBy(BackendServer.REPORTS_HOST).get(0).status);
        // The evaluation host receives the report as a PUT.
        assertEquals("PUT", backend.receivedBy(BackendServer.EVALUATION_HOST).get(0).method);
    }

    @Test
    public void activationIsReportedOnTheFirstPrepareOfAnSdkVersionOnly() throws Exception {
        storeStatusOn(null);
        // SdkActivationReporter marks the qpactivation_ key for the id and version, so only the
        // first prepare reports.
        preparedPlayer().release();
        idleUntil(() -> backend.receivedBy(BackendServer.REPORTS_HOST).size() == 1);
        preparedPlayer().release();
        // A real 500 ms wait gives a second report time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, backend.receivedBy(BackendServer.REPORTS_HOST).size());
    }

    @Test
    public void sessionReportGoesToTheAnalyticsPropertyWhenOneIsKnown() throws Exception {
        storeStatusOn("UA-42-1");
        LVMediaPlayer player = preparedPlayer();
        player.start();
        // Five virtual seconds of playback, then release, sends one session hit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        player.release();
        idleUntil(() -> backend.receivedBy(BackendServer.ANALYTICS_HOST).size() == 1);
        String hit = backend.receivedBy(BackendServer.ANALYTICS_HOST).get(0).body;
        // Form encoding turns spaces into + and = into %3D, so the label text SESSION_TYPE = VOD
        // appears as SESSION_TYPE+%3D+VOD.
        assertTrue(hit, hit.contains("tid=UA-42-1") && hit.contains("SESSION_TYPE+%3D+VOD"));

        storeStatusOn(null);
        preparedPlayer().release();
        Thread.sleep(500);
        // With no property stored, SessionReportSender returns before starting its thread, so the
        // count stays at 1.
        assertEquals(1, backend.receivedBy(BackendServer.ANALYTICS_HOST).size());
    }
}
