package com.drataza.lvmediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.ShadowLVMediaPlayer;

/** Test helper: a player whose listeners record every event, and a main looper to wait on. */
class Players {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Replaces any earlier file of the same name in the app's files folder.
     */
    static File file(String name, byte[] content) throws IOException {
        File file = new File(context().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * The shadow attached to this player. Its settings show what reached the engine, and post()
     * injects engine events.
     */
    static ShadowLVMediaPlayer engine(LVMediaPlayer player) {
        return Shadow.extract(player);
    }

    /**
     * Runs the main looper until the condition holds, for 20 s at most; the player's workers post
     * to it. The host's clock stands still here, so the wait is counted in sleeps.
     */
    static void idleUntil(BooleanSupplier condition) {
        // The condition is tested before the first idle, so one that already holds returns at
        // once. 4000 sleeps of 5 ms make the 20 s.
        for (int sleeps = 0; !condition.getAsBoolean(); sleeps++) {
            if (sleeps > 4000) {
                throw new AssertionError("timed out");
            }
            // Runs only the tasks already due and never moves the looper's clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** Records every listener event as "name" or "name:arg1,arg2". */
    static List<String> record(LVMediaPlayer player, final boolean errorHandled) {
        // Copy-on-write, so waits can stream the list while listeners still add to it.
        final List<String> events = new CopyOnWriteArrayList<>();
        player.setOnPreparedListener(new LVMediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) { events.add("prepared"); }
        });
        player.setOnCompletionListener(new LVMediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) { events.add("completion"); }
        });
        player.setOnSeekCompleteListener(new LVMediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) { events.add("seekComplete"); }
        });
        player.setOnVideoSizeChangedListener(new LVMediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int w, int h) { events.add("videoSize:" + w + "," + h); }
        });
        player.setOnBufferingUpdateListener(new LVMediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) { events.add("buffering:" + percent); }
        });
        player.setOnInfoListener(new LVMediaPlayer.OnInfoListener() {
            // Info events are always reported handled.
            public boolean onInfo(MediaPlayer mp, int what, int extra) { events.add("info:" + what + "," + extra); return true; }
        });
        player.setOnErrorListener(new LVMediaPlayer.OnErrorListener() {
            // errorHandled is onError's answer. With false, the player follows the error with
            // completion.
            public boolean onError(MediaPlayer mp, int what, int extra) { events.add("error:" + what + "," + extra); return errorHandled; }
        });
        return events;
    }

    /** prepareAsync, then waits for the prepared or error event. */
    static void prepare(LVMediaPlayer player, List<String> events) {
        player.prepareAsync();
        // Any error ends the wait too, so a failing prepare returns instead of timing out.
        idleUntil(() -> events.contains("prepared") || events.stream().anyMatch(e -> e.startsWith("error")));
    }

    /** A new player prepared on a small local file. */
    static LVMediaPlayer preparedPlayer() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        List<String> events = record(player, true);
        player.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(player, events);
        return player;
    }
}
