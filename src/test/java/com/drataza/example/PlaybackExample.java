/*
 * Drives LVMediaPlayer under Robolectric the way a host app would, except that the test must pump
 * the main looper itself, since no real event loop runs. The listeners set flags in one-element
 * arrays, because anonymous classes can only capture final locals; the two polling loops read
 * those flags. The error listener also sets prepared, so a failed prepare ends the first loop
 * instead of waiting out its cap. Without the media property, the test prints its usage and
 * passes.
 */
package com.drataza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import com.drataza.LVSurfaceView;
import com.drataza.lvmediaplayer.LVMediaPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays a file as an app does: an Activity holding an LVSurfaceView, an LVMediaPlayer on it, every
 * listener event printed, then the playback session report. Run it with
 * mvn -q test -Dtest=PlaybackExample -Dmedia=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {

    private static void print(String line) {
        System.out.println("PlaybackExample: " + line);
    }

    @Test
    public void play() throws Exception {
        String media = System.getProperty("media");
        if (media == null) {
            print("give the file to play: mvn -q test -Dtest=PlaybackExample -Dmedia=FILE");
            return;
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LVSurfaceView view = new LVSurfaceView(activity);
        activity.setContentView(view);

        final LVMediaPlayer player = new LVMediaPlayer(activity);
        // Index 0 is written by the listener callbacks and read by the wait loops below.
        final boolean[] prepared = { false };
        final boolean[] done = { false };
        player.setOnPreparedListener(new LVMediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                print("prepared, duration " + player.getDuration() + " ms");
                prepared[0] = true;
                // Starting from inside onPrepared means the second loop only has to advance the
                // clock until completion.
                player.start();
            }
        });
        player.setOnVideoSizeChangedListener(new LVMediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                print("video size " + width + "x" + height);
            }
        });
        player.setOnInfoListener(new LVMediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                print("info " + what + " " + extra);
                return true;
            }
        });
        player.setOnErrorListener(new LVMediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                print("error " + what + " " + extra);
                // Ends the preparation wait. done stays false, so after an error the second loop
                // runs to its cap.
                prepared[0] = true;
                return false;
            }
        });
        player.setOnCompletionListener(new LVMediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                print("completion at " + player.getCurrentPosition() + " ms");
                done[0] = true;
            }
        });
        player.setDataSource(media);
        player.setVideoView(view);
        player.prepareAsync();

        // the host's part: run the main looper while the player prepares, then its clock to the end
        for (int sleeps = 0; !prepared[0] && sleeps < 6000; sleeps++) {
            // Each pass runs the queued main-looper tasks and then sleeps 5 ms of real time. The
            // up to 6000 passes give the preparing thread at least 30 s to post its callback.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Each pass moves the looper's virtual clock on by one second, so media time passes
        // without real waiting. The cap of 24 * 3600 passes is 86400 virtual seconds.
        for (int seconds = 0; !done[0] && seconds < 24 * 3600; seconds++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Read once playback has completed or the clock cap is reached, and before release.
        print("session report: " + player.getPlaybackSessionReport());
        player.release();
        print("released");
    }
}
