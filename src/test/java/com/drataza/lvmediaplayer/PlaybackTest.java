package com.drataza.lvmediaplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void smoke() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File media = new File(context.getFilesDir(), "clip.mp4");
        media.createNewFile();
        final List<String> events = new ArrayList<>();
        LVMediaPlayer player = new LVMediaPlayer(context);
        player.setOnPreparedListener(new LVMediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) { events.add("prepared"); }
        });
        player.setOnCompletionListener(new LVMediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) { events.add("completion"); }
        });
        player.setDataSource(media.getPath());
        player.prepareAsync();
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains("prepared") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains("prepared"));
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(events.toString(), events.contains("completion"));
        System.out.println(player.getPlaybackSessionReport());
        player.release();
    }
}
