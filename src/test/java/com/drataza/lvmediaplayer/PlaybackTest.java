package com.drataza.lvmediaplayer;

import static com.drataza.lvmediaplayer.Players.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.drataza.LVSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playsPausesSeeksCompletesThenPlaysAgainAfterReset() throws Exception {
        File media = file("clip.mp4", new byte[16]);
        LVMediaPlayer player = new LVMediaPlayer(context());
        List<String> events = record(player, true);
        player.setDataSource(media.getPath());
        prepare(player, events);
        assertEquals(Arrays.asList("videoSize:640,360", "prepared"), events.subList(events.size() - 2, events.size()));
        assertEquals(60000, player.getDuration());

        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(player.isPlaying());
        assertEquals(10000, player.getCurrentPosition());
        assertTrue(events.contains("info:" + LVMediaPlayer.MEDIA_INFO_GENERIC + "," + LVMediaPlayer.MEDIA_INFO_FIRST_FRAME_DISPLAYED));

        player.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(player.isPlaying());
        assertEquals(10000, player.getCurrentPosition());

        player.seekTo(50000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("seekComplete"));
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("completion", events.get(events.size() - 1));
        assertFalse(player.isPlaying());

        player.reset();
        events.clear();
        player.setDataSource(context(), Uri.fromFile(media));
        prepare(player, events);
        assertEquals("prepared", events.get(events.size() - 1));
        player.release();
    }

    @Test
    public void createFromAWorkerThreadReturnsAPreparedPlayer() throws Exception {
        final Uri uri = Uri.fromFile(file("clip.mp4", new byte[16]));
        final LVSurfaceView view = new LVSurfaceView(context());
        final AtomicReference<LVMediaPlayer> created = new AtomicReference<>();
        Thread worker = new Thread(() -> created.set(LVMediaPlayer.create(context(), uri, view)));
        worker.start();
        idleUntil(() -> !worker.isAlive());
        assertNotNull(created.get());
        assertEquals(360, created.get().getVideoHeight());
        created.get().release();
    }

    @Test
    public void aMissingFileGivesErrorThenCompletionWhenTheErrorIsNotHandled() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        List<String> events = record(player, false);
        player.setDataSource(new File(context().getFilesDir(), "missing.mp4").getPath());
        prepare(player, events);
        assertEquals(Arrays.asList("error:" + LVMediaPlayer.MEDIA_ERROR_UNKNOWN + ",0", "completion"),
                events.subList(events.size() - 2, events.size()));
        player.release();
    }

    @Test(expected = IllegalStateException.class)
    public void prepareRefusesTheMainThread() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        try {
            player.prepare();
        } finally {
            player.release();
        }
    }

    @Test
    public void sessionReportCountsAVodSessionAndItsRebuffering() throws Exception {
        LVMediaPlayer player = preparedPlayer();
        player.start();
        engine(player).post(3, 100, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        engine(player).post(3, 40, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        engine(player).post(3, 100, 0);
        shadowOf(Looper.getMainLooper()).idle();

        LVPlaybackSessionReport report = player.getPlaybackSessionReport();
        assertEquals("VOD", report.getValue(LVPlaybackSessionReport.SESSION_TYPE));
        assertEquals(60, report.getValue(LVPlaybackSessionReport.CONTENT_DURATION));
        assertEquals("HW", report.getDeviceInfo().get("decoder_type"));
        assertEquals(1, report.getValue(LVPlaybackSessionReport.REBUFFERING_COUNT));
        assertEquals(2, report.getValue(LVPlaybackSessionReport.AVERAGE_TIME_IN_REBUFFERING));

        engine(player).post(100, LVMediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.getPlaybackSessionReport());
        player.release();
    }

    @Test
    public void storedServiceStatusDegradesOrStopsThePrepare() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("qpsds", "degraded").commit();
        LVMediaPlayer degraded = new LVMediaPlayer(context());
        List<String> events = record(degraded, true);
        degraded.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(degraded, events);
        assertTrue(events.contains("prepared"));
        assertEquals(-1, engine(degraded).settings.get("serviceStatus"));
        degraded.release();

        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("qpsds", "off").commit();
        LVMediaPlayer off = new LVMediaPlayer(context());
        events = record(off, true);
        off.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(off, events);
        assertEquals(Arrays.asList("error:" + LVMediaPlayer.MEDIA_ERROR_SD_ACTIVATED + ",0"), events);
        off.release();
    }
}
