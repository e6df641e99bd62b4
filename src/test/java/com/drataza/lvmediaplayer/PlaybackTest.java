/*
 * Exercises LVMediaPlayer against the Robolectric shadow engine that Players.engine extracts,
 * using helpers from Players to record listener events as strings and to idle the main looper
 * until they arrive. Playback time is virtual: idleFor advances the clock that the engine's
 * position and end-of-clip timer read, so 10 s of idling is 10000 ms of playback. The tests cover
 * the play, pause, seek and complete cycle, creation from a worker thread, the error paths, the
 * threading rules of prepare, the session report and the stored service status. Each test releases
 * the players it creates.
 */
package com.drataza.lvmediaplayer;

import static com.drataza.lvmediaplayer.Players.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.drataza.LVSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playsPausesSeeksCompletesThenPlaysAgainAfterReset() throws Exception {
        // Sixteen zero bytes are enough: the engine only checks that the path can be read, and the
        // clip it plays is a virtual 640x360, 60-second one.
        File media = file("clip.mp4", new byte[16]);
        LVMediaPlayer player = new LVMediaPlayer(context());
        // The assertion below expects setVolume(1, 0) to set the music stream to half its maximum,
        // with integer division (a maximum of 15 gives 7).
        player.setVolume(1, 0);
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Passing true makes onError report every error as handled.
        List<String> events = record(player, true);
        player.setDataSource(media.getPath());
        prepare(player, events);
        // The engine posts the video size (640,360) and then the prepared event, so these must be
        // the last two entries, in that order.
        assertEquals(Arrays.asList("videoSize:640,360", "prepared"), events.subList(events.size() - 2, events.size()));
        // 60000 is the engine's default clip length in ms; it reads 0 before the prepare.
        assertEquals(60000, player.getDuration());

        player.start();
        // Idling 10 s moves SystemClock on by 10000 ms; the position is uptime minus the start
        // time, so it reads 10000, while the end-of-clip timer, due at 60000, has not fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(player.isPlaying());
        assertEquals(10000, player.getCurrentPosition());
        // The first start after a prepare posts first-frame-displayed once; later starts do not
        // repeat it.
        assertTrue(events.contains("info:" + LVMediaPlayer.MEDIA_INFO_GENERIC + "," + LVMediaPlayer.MEDIA_INFO_FIRST_FRAME_DISPLAYED));

        player.pause();
        // Pausing freezes the position, so five more seconds of idling leave it at 10000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(player.isPlaying());
        assertEquals(10000, player.getCurrentPosition());

        // The target is clamped to 0..60000; the player is paused, so only the seek-complete event
        // is posted, and idle() delivers it.
        player.seekTo(50000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("seekComplete"));
        player.start();
        // Starting at 50000 schedules the end of the clip 10000 ms ahead; 11 s of idling passes it
        // with a second to spare, which clears playing and posts completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("completion", events.get(events.size() - 1));
        assertFalse(player.isPlaying());

        // Reset drops the data source and the prepared and started flags. Clearing the events
        // matters: a leftover "prepared" would end the next prepare() wait at once.
        player.reset();
        events.clear();
        // This time the source is given as a file Uri, through the Context overload.
        player.setDataSource(context(), Uri.fromFile(media));
        prepare(player, events);
        assertEquals("prepared", events.get(events.size() - 1));
        player.release();
    }

    /** Serves the files of the app's files folder. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only openFile is served; the other provider calls answer null or 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void createFromAWorkerThreadGivesAPreparedPlayerOrNull() throws Exception {
        file("clip.mp4", new byte[16]);
        // Registers the provider under the authority that the served Uri uses, so that Uri
        // resolves to the clip.mp4 written above.
        Robolectric.setupContentProvider(MediaProvider.class, "com.drataza.test.media");
        final Uri served = Uri.parse("content://com.drataza.test.media/clip.mp4");
        final Uri missing = Uri.fromFile(new File(context().getFilesDir(), "missing.mp4"));
        final LVSurfaceView view = new LVSurfaceView(context());
        // A two-slot array carries the results out of the lambda, which cannot assign local
        // variables.
        final LVMediaPlayer[] created = new LVMediaPlayer[2];
        // create() runs on a worker because prepare refuses the main thread, as
        // prepareRefusesTheMainThread shows.
        Thread worker = new Thread(() -> {
            created[0] = LVMediaPlayer.create(context(), served, view);
            created[1] = LVMediaPlayer.create(context(), missing);
        });
        worker.start();
        // The main looper is idled while waiting because the player's events are delivered there;
        // a plain join() would leave them queued.
        idleUntil(() -> !worker.isAlive());
        assertNotNull(created[0]);
        // 360 is the clip height, which the engine reports only once prepared, so the first create
        // came back prepared.
        assertEquals(360, created[0].getVideoHeight());
        // The file Uri names no file, so create gives null instead of a player.
        assertNull(created[1]);
        created[0].release();
    }

    @Test
    public void aMissingFileGivesErrorThenCompletionWhenTheErrorIsNotHandled() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        // onError returns false here, which leaves the error unhandled.
        List<String> events = record(player, false);
        player.setDataSource(new File(context().getFilesDir(), "missing.mp4").getPath());
        prepare(player, events);
        // The engine posts MEDIA_ERROR_UNKNOWN with extra 0 when the path can't be read. An
        // unhandled error is expected to be followed by completion, as with
        // android.media.MediaPlayer.
        assertEquals(Arrays.asList("error:" + LVMediaPlayer.MEDIA_ERROR_UNKNOWN + ",0", "completion"),
                events.subList(events.size() - 2, events.size()));
        player.release();
    }

    @Test
    public void aBlockingPrepareFailsWhenThePlayerIsReleasedDuringIt() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        player.setDataSource(file("clip.mp4", new byte[16]).getPath());
        // The player's private event handler is read by reflection so that the test can see what
        // is queued on it.
        Handler handler = ReflectionHelpers.getField(player, "eventHandler");
        final Exception[] failure = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                player.prepare();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        worker.start();
        // Polls for up to 4000 × 5 ms = 20 s until a message with what 11001 is queued. Nothing
        // idles the main looper here, so a posted message stays visible to hasMessages. If the
        // message never appears, release still happens once the limit is reached.
        for (int sleeps = 0; sleeps < 4000 && !handler.hasMessages(11001); sleeps++) {
            Thread.sleep(5);
        }
        // Releasing from the test thread while the worker's prepare waits is expected to make that
        // prepare throw.
        player.release();
        // The join is bounded to 5 s, so a prepare that never returns fails the assertion instead
        // of hanging the run.
        worker.join(5000);
        // instanceof is false for null, so a prepare that returned normally also fails here.
        assertTrue(failure[0] instanceof IOException);
    }

    /**
     * Robolectric runs the test on the main looper's thread, so prepare() there is expected to
     * throw IllegalStateException; finally releases the player, and the exception still reaches
     * JUnit.
     */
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
        // What 3 is the engine's buffering update; 100 percent marks the buffer as full at the
        // start of playback.
        engine(player).post(3, 100, 0);
        LVPlaybackSessionReport report = player.getPlaybackSessionReport();
        // Eight 500 ms idles advance 4 s, and the duration is read after each step; the assertion
        // expects the result in whole seconds.
        for (int reads = 0; reads < 8; reads++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            report.getValue(LVPlaybackSessionReport.SESSION_DURATION);
        }
        assertEquals(4, report.getValue(LVPlaybackSessionReport.SESSION_DURATION));
        // A drop to 40 percent, held for 2 s and then back to 100, is expected to count as one
        // rebuffering with a 2 s average.
        engine(player).post(3, 40, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        engine(player).post(3, 100, 0);
        shadowOf(Looper.getMainLooper()).idle();

        report = player.getPlaybackSessionReport();
        assertEquals("VOD", report.getValue(LVPlaybackSessionReport.SESSION_TYPE));
        // 60 is the 60000 ms clip length, in seconds.
        assertEquals(60, report.getValue(LVPlaybackSessionReport.CONTENT_DURATION));
        // The decoder type rests on the default codec mode, which the fragmentation-manager shadow
        // makes MediaCodec with tunnelling from API 16 on.
        assertEquals("HW", report.getDeviceInfo().get("decoder_type"));
        assertEquals(1, report.getValue(LVPlaybackSessionReport.REBUFFERING_COUNT));
        assertEquals(2, report.getValue(LVPlaybackSessionReport.AVERAGE_TIME_IN_REBUFFERING));

        // What 100 is the error event; after MEDIA_ERROR_SERVER_DIED the report is expected to be
        // gone.
        engine(player).post(100, LVMediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(player.getPlaybackSessionReport());
        player.release();
    }

    @Test
    public void storedServiceStatusDegradesOrStopsThePrepare() throws Exception {
        // The status is stored before the player is built; commit() writes synchronously, so the
        // value is in place when the player reads it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("qpsds", "degraded").commit();
        LVMediaPlayer degraded = new LVMediaPlayer(context());
        List<String> events = record(degraded, true);
        degraded.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(degraded, events);
        assertTrue(events.contains("prepared"));
        // With "degraded" the prepare still succeeds, and the engine is handed a service status of
        // -1.
        assertEquals(-1, engine(degraded).settings.get("serviceStatus"));
        degraded.release();

        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("qpsds", "off").commit();
        LVMediaPlayer off = new LVMediaPlayer(context());
        events = record(off, true);
        off.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(off, events);
        // With "off" the list must hold exactly one error: no video size, no prepared event and no
        // completion.
        assertEquals(Arrays.asList("error:" + LVMediaPlayer.MEDIA_ERROR_SD_ACTIVATED + ",0"), events);
        off.release();
    }
}
