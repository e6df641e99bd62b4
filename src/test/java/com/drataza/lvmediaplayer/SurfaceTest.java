/*
 * Checks how LVMediaPlayer sizes its video surface inside an LVSurfaceView laid out in a
 * Robolectric activity. Each test first stores a codec exception type in the benchmark
 * preferences, which selects either the MediaCodec texture path or the Amlogic surface. It then
 * prepares a player on the view and switches display modes. The expected paddings and positions
 * are derived from the 640x360 clip that the shadow engine reports and from the 320-pixel width
 * that the activity gives the view.
 */
package com.drataza.lvmediaplayer;

import static com.drataza.lvmediaplayer.Players.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.TextureView;

import com.drataza.LVSurfaceView;
import com.drataza.LVSurfaceViewAmlogic;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;

import standin.ShadowLVSurfaceViewAmlogic;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {

    /**
     * Must run before the view and the player are created, because the tests rely on the stored
     * type to pick the surface; commit() makes the write synchronous.
     */
    private static void storeCodecType(int codecType) {
        context().getSharedPreferences("quickplayerBenchmarkPrefs", 0).edit()
                .putInt("lastCodecExceptionType", codecType).commit();
    }

    private static LVSurfaceView laidOutView() {
        // setup() takes the activity through its start-up, and idle() lets the posted layout pass
        // run, so the view has a size before it is measured.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LVSurfaceView view = new LVSurfaceView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static LVMediaPlayer playIn(LVSurfaceView view) throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(view.getContext());
        List<String> events = record(player, true);
        player.setDataSource(file("clip.mp4", new byte[16]).getPath());
        player.setVideoView(view);
        player.prepareAsync();
        idleUntil(() -> {
            // the host's compositor makes the MediaCodec texture available once the view is shown
            TextureView texture = (TextureView) view.getMediaCodecSurfaceView();
            // This is checked on every pass, because the texture view may not exist yet when the
            // wait starts; one SurfaceTexture is enough to make it available.
            if (texture != null && !texture.isAvailable()) {
                texture.setSurfaceTexture(new SurfaceTexture(0));
            }
            return events.contains("prepared");
        });
        return player;
    }

    private static int[] padding(LVSurfaceView view, LVMediaPlayer player, int mode) {
        // The main looper is idled after the mode change so that any work the change posts has run
        // before the padding is read.
        player.changeDisplayMode(mode);
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] { view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom() };
    }

    @Test
    public void mediaCodecSurfaceIsPaddedForFitStretchAndCrop() throws Exception {
        storeCodecType(LVMediaPlayer.CODECS_TYPE_HW_MC_TU);
        LVSurfaceView view = laidOutView();
        LVMediaPlayer player = playIn(view);
        assertNotNull(view.getMediaCodecSurfaceView());
        view.setBackground(new ColorDrawable(Color.BLACK));
        // a 640x360 clip in the 320 pixels wide area that the activity gives the view
        assertEquals(320, view.getWidth());
        // Fit scales 640x360 to the 320-pixel width, 320 × 360 / 640 = 180 high, and splits the
        // remaining height into top and bottom bars; a 480-pixel-high view gives 150.
        int top = (view.getHeight() - 180) / 2;
        // Crop scales to the full height instead, so the scaled width exceeds 320 and the side
        // padding comes out negative; at 480 high the width is 853.33, and left is (int) -266.67 =
        // -266.
        int left = (int) ((320 - view.getHeight() * 640 / 360.0) / 2);
        assertArrayEquals(new int[] { 0, top, 0, top }, padding(view, player, LVMediaPlayer.DISPLAY_MODE_FIT));
        // Stretch fills the whole view, so there is no padding.
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, padding(view, player, LVMediaPlayer.DISPLAY_MODE_STRETCH));
        assertArrayEquals(new int[] { left, 0, left, 0 }, padding(view, player, LVMediaPlayer.DISPLAY_MODE_CROP));
        player.release();
    }

    @Test
    public void amlogicSurfaceGetsTheVirtualPosition() throws Exception {
        // The Amlogic path needs both the hardware name and the stored codec type.
        ShadowBuild.setHardware("amlogic");
        storeCodecType(LVMediaPlayer.CODECS_TYPE_AML);
        LVSurfaceView view = laidOutView();
        LVMediaPlayer player = playIn(view);
        assertTrue(view.isAmlogicSurfaceViewSelected());
        // The extra idle lets the Amlogic child added during selection be laid out before its size
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        LVSurfaceViewAmlogic amlogic = (LVSurfaceViewAmlogic) view.getChildAt(0);
        // Fit on the Amlogic child scales the clip to the child's width, for example 320 × 360 /
        // 640 = 180 high, and centres it vertically.
        int top = (amlogic.getHeight() - amlogic.getWidth() * 360 / 640) / 2;
        int[] location = new int[2];
        amlogic.getLocationOnScreen(location);
        player.changeDisplayMode(LVMediaPlayer.DISPLAY_MODE_FIT);
        ShadowLVSurfaceViewAmlogic display = Shadow.extract(amlogic);
        // The expected rectangle is in screen coordinates, moved down by the top bar, with the
        // fitted 320x180 size.
        assertArrayEquals(new int[] { location[0], location[1] + top, 320, 180 }, display.virtualPosition);
        player.release();
    }
}
