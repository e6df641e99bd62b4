/*
 * Checks, one feature per test, that LVMediaPlayer calls end up as the expected values in the
 * shadow engine's settings map or as the expected results read back from the player. Each test
 * builds a player on context(), either fresh or through preparedPlayer(), and releases it at the
 * end. The record and prepare helpers drive preparation and collect its events as strings.
 */
package com.drataza.lvmediaplayer;

import static com.drataza.lvmediaplayer.Players.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ShadowLVMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    @Test
    public void subtitlesDecodeWithTheTrackCharset() throws Exception {
        // The track is named after the file, ja-JP, and its MS932 bytes decode back to the
        // original text.
        String japanese = "字幕のテスト";
        byte[] ms932 = japanese.getBytes(Charset.forName("MS932"));
        LVMediaPlayer player = preparedPlayer();
        player.openSubtitleFile(file("ja-JP.srt", ms932).getPath());
        assertEquals("ja-JP", player.getSubtitleTracks()[0].getName());
        assertEquals(japanese, player.getSubtitle().getText());

        // The second argument chooses the decoding: 2 reads the same MS932 bytes as UTF-16LE and 7
        // reads them as Cp1252. A return of 0 means the track was set.
        assertEquals(0, player.setSubtitleTrack("ja-JP", 2));
        assertEquals(new String(ms932, "UTF-16LE"), player.getSubtitle().getText());
        assertEquals(0, player.setSubtitleTrack("ja-JP", 7));
        assertEquals(new String(ms932, "Cp1252"), player.getSubtitle().getText());
        // not valid UTF-8: falls back to Cp1252
        assertEquals(0, player.setSubtitleTrack("ja-JP", 3));
        assertEquals(new String(ms932, "Cp1252"), player.getSubtitle().getText());
        // A track name that was never loaded returns -1.
        assertEquals(-1, player.setSubtitleTrack("fr-FR", 3));

        String russian = "Привет";
        // Opening a file replaces the track, and the ru-RU name alone is enough for Cp1251 text to
        // decode.
        player.openSubtitleFile(file("ru-RU.srt", russian.getBytes("Cp1251")).getPath());
        assertEquals(russian, player.getSubtitle().getText());

        player.openSubtitleFile(file("notes.srt", "café\nbar".getBytes(StandardCharsets.UTF_8)).getPath());
        player.setSubtitleTrack("notes", 3);
        LVSubtitle subtitle = player.getSubtitle();
        // getTextHtml wraps the text in a paragraph and turns the newline into a br tag, while the
        // UTF-8 é is kept.
        assertEquals("<p>café<br>bar</p>", subtitle.getTextHtml());
        player.closeSubtitleFile();
        // After closing, the track list is null rather than an empty array.
        assertNull(player.getSubtitleTracks());
        player.release();

        // The argument order is foreground style, colour and display mode, then background display
        // mode, colour and transparency.
        LVSubtitleCharAttributes attributes = new LVSubtitleCharAttributes(LVSubtitleCharAttributes.FontStyle_Bold,
                0xff0000, LVSubtitleCharAttributes.DisplayMode_Caption_On_Flash, LVSubtitleCharAttributes.DisplayMode_Caption_On,
                0x00ff00, LVSubtitleCharAttributes.Transparency_Medium);
        assertEquals(LVSubtitleCharAttributes.FontStyle_Bold, attributes.getForegroundFontStyle());
        assertEquals(LVSubtitleCharAttributes.DisplayMode_Caption_On_Flash, attributes.getForegroundDisplayMode());
        assertEquals(LVSubtitleCharAttributes.Transparency_Medium, attributes.getBackgoundTransparencyLevel());
        // Each setter replaces its whole group, so both getters of a group reflect the new values.
        attributes.setCharForegroundAttributes(LVSubtitleCharAttributes.FontStyle_Italic, 0x0000ff,
                LVSubtitleCharAttributes.DisplayMode_Caption_Off);
        attributes.setCharBackgroundAttributes(LVSubtitleCharAttributes.DisplayMode_Caption_Off, 0xffffff,
                LVSubtitleCharAttributes.Transparency_Full);
        assertEquals(0x0000ff, attributes.getForegroundColor());
        assertEquals(LVSubtitleCharAttributes.FontStyle_Italic, attributes.getForegroundFontStyle());
        assertEquals(LVSubtitleCharAttributes.Transparency_Full, attributes.getBackgoundTransparencyLevel());
        assertEquals(0xffffff, attributes.getBackgoundColor());
    }

    @Test
    public void audioTracksAndAlternatesAreSelected() throws Exception {
        LVMediaPlayer player = preparedPlayer();
        assertEquals("French", player.getAudioTracks()[1].getName());
        // A null name and an unknown name both return -1 and leave track 0 selected.
        assertEquals(-1, player.setAudioTrack(null));
        assertEquals(-1, player.setAudioTrack("Klingon"));
        assertTrue(player.getAudioTracks()[0].IsSelected());
        assertEquals(0, player.setAudioTrack("French"));
        assertTrue(player.getAudioTracks()[1].IsSelected());

        // With three alternates the valid indexes are 0 to 2. Index 3 returns -1, and index 2
        // selects the 2500000 bit/s alternate.
        assertEquals(3, player.getAlternatesInfo().length);
        assertEquals(-1, player.setAlternateByIndex(3));
        assertEquals(0, player.setAlternateByIndex(2));
        assertEquals(2500000, player.getHttpStreamingAlternateBitrate());
        assertFalse(player.isHttpStreamingAlternateAudioOnly());
        player.release();
    }

    @Test
    public void streamingBitratesAreClampedAndSettingsReachTheEngine() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        Map<String, Object> engine = engine(player).settings;
        // A minimum above the typical bitrate raises typical to 2000000, and a maximum below it
        // lowers typical to 1500000, which keeps typical within the limits.
        player.setHttpStreamingTypicalBitrate(1000000);
        player.setHttpStreamingMinimumBitrate(2000000);
        assertEquals(2000000, engine.get("typicalBitrate"));
        player.setHttpStreamingMaximumBitrate(1500000);
        assertEquals(1500000, engine.get("typicalBitrate"));
        // Negative limits are ignored, so 2000000 and 1500000 remain stored.
        player.setHttpStreamingMinimumBitrate(-5);
        player.setHttpStreamingMaximumBitrate(-5);
        assertEquals(2000000, engine.get("minimumBitrate"));
        assertEquals(1500000, engine.get("maximumBitrate"));

        player.setHttpAuthentication("user", "secret");
        player.setUserAgent("agent/1");
        player.setProxyPort(3128);
        // The user and password reach the engine joined with a colon.
        assertEquals("user:secret", engine.get("httpAuthentication"));
        assertEquals("agent/1", engine.get("userAgent"));
        assertEquals(3128, engine.get("proxyPort"));
        player.setDataSource("http://media.example/live.m3u8");
        assertEquals("http://media.example/live.m3u8", player.getStreamURL());
        engine(player).id3 = "ID3tag".getBytes(StandardCharsets.US_ASCII);
        // ByteBuffer equality compares the remaining bytes, so the getter must expose exactly the
        // engine's ID3 bytes.
        assertEquals(ByteBuffer.wrap(engine(player).id3), player.getHttpStreamingMetadataId3());
        player.release();
    }

    @Test
    public void liveSeekPositionIsRelativeToTheWindow() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        ShadowLVMediaPlayer engine = engine(player);
        // A duration of 0 with a window of 300000 to 360000 ms makes the stream live. The
        // positions below are relative to the window start.
        engine.duration = 0;
        engine.liveWindow = new int[] { 300000, 360000 };
        player.setHttpStreamingLiveSeekingEnabled(true);
        player.setCustomMode(Collections.singletonMap(LVMediaPlayer.CustomMode.API_MODE_FOR_HLS_LIVESEEK, 1));
        List<String> events = record(player, true);
        player.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(player, events);
        assertArrayEquals(new int[] { 300000, 360000 }, player.getHttpStreamingLiveSeekingWindow());

        player.start();
        // Seeking to 10000 lands 10000 ms into the window, that is at 310000 on the engine.
        player.seekTo(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10000, player.getCurrentPosition());

        player.pause();
        // While paused the window moves on, so 2 s of pause lowers the relative position from
        // 10000 to 8000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(8000, player.getCurrentPosition());
        player.start();
        // Resuming keeps the position reached while paused.
        assertEquals(8000, player.getCurrentPosition());

        // The post with 50 starts a stall, and a further second of clock lowers the relative
        // position to 7000, as pausing does.
        engine.post(3, 50, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(7000, player.getCurrentPosition());
        // The post with 100 ends the stall.
        engine.post(3, 100, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // re-anchored on the engine's position (311000: it played on through the stall)
        assertEquals(11000, player.getCurrentPosition());
        player.release();
    }

    @Test
    public void drmCertificatesAreCopiedFromTheAssetsOnce() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        // The asset path is copied into files/tmpforqp, and the engine receives the copy's
        // absolute path. dc=root.pem is copied and notes.txt is not.
        player.setDRMCertificatePath("file:///android_asset/drm");
        File copy = new File(context().getFilesDir(), "tmpforqp");
        assertEquals(copy.getAbsolutePath(), engine(player).settings.get("drmCertificatePath"));
        assertTrue(new File(copy, "dc=root.pem").exists());
        assertFalse(new File(copy, "notes.txt").exists());
        try {
            // The Marlin decryptor call must throw UnsupportedOperationException; fail() catches a
            // call that returns.
            player.setMarlinDecryptorEnabled(true, false);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        player.setDRMLicenseAcquisitionUrl("http://drm.example/licence");
        assertEquals("http://drm.example/licence", engine(player).settings.get("drmLicenseAcquisitionUrl"));
        player.release();
    }

    @Test
    public void adsAndSecondaryContentReachTheEngine() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        LVSecondaryContent ad = new LVSecondaryContent("http://ads.example/ad.mp4", 5000, false);
        player.addSecondaryContent(ad);
        // One added item reaches the engine as a single-item list. Cancelling removes the setting
        // altogether, leaving null rather than an empty list.
        assertEquals(Collections.singletonList(ad), engine(player).settings.get("secondaryContent"));
        player.cancelSecondaryContent();
        assertNull(engine(player).settings.get("secondaryContent"));
        String vast = "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><VideoClicks>"
                + "<ClickThrough><![CDATA[http://ads.example/landing]]></ClickThrough></VideoClicks></Linear>"
                + "</Creative></Creatives></InLine></Ad></VAST>";
        // A local file path is accepted, and the ClickThrough CDATA text comes back unchanged.
        player.vastSetUrl(file("vast.xml", vast.getBytes(StandardCharsets.UTF_8)).getPath());
        assertEquals("http://ads.example/landing", player.vastClickThrough());
        player.release();
    }

    @Test
    public void videoExperienceIgnoresInvalidModesAndPacksItsConfig() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        player.setVideoExperienceMode(LVMediaPlayer.VIDEO_EXPERIENCE_HD);
        // Mode 5 is rejected, and the HD mode stays.
        player.setVideoExperienceMode(5);
        assertEquals(LVMediaPlayer.VIDEO_EXPERIENCE_HD, player.getVideoExperienceMode());
        player.setVideoExperienceConfig(LVMediaPlayer.VIDEO_EXPERIENCE_SIDE_BY_SIDE, 101);
        // A value of 101 is refused, so no config reaches the engine.
        assertNull(engine(player).settings.get("videoExperienceConfig"));
        player.setVideoExperienceConfig(LVMediaPlayer.VIDEO_EXPERIENCE_SIDE_BY_SIDE, 60);
        // The mode is packed above bit 8 with the value in the low byte, so mode 2 and 60 give 512
        // + 60 = 572. The call also switches the mode.
        assertEquals(2 << 8 | 60, engine(player).settings.get("videoExperienceConfig"));
        assertEquals(LVMediaPlayer.VIDEO_EXPERIENCE_SIDE_BY_SIDE, player.getVideoExperienceMode());
        // No metrics exist yet, so the success count is -1.
        assertEquals(-1, player.getExperienceMetricsSuccess());
        player.release();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesAreThumbnailsOnceThePlayerIsPrepared() throws Exception {
        LVMediaPlayer unprepared = new LVMediaPlayer(context());
        // A player that was never prepared yields no frame.
        assertNull(unprepared.getFrameAt(1000));
        unprepared.release();

        LVMediaPlayer player = preparedPlayer();
        Bitmap frame = player.getFrameAt(1000);
        // The thumbnail is 160 by 90 in RGB_565, and its centre pixel (80, 45) reads as opaque
        // green.
        assertEquals(160, frame.getWidth());
        assertEquals(90, frame.getHeight());
        assertEquals(Bitmap.Config.RGB_565, frame.getConfig());
        assertEquals(0xff00ff00, frame.getPixel(80, 45));
        assertEquals(0, player.decodeFrame(1000));
        player.release();
    }

    @Test
    public void customModesMapToNetworkModesOrAreHandedOn() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        Map<String, Object> engine = engine(player).settings;
        // ADAPTIVE_BITRATE_SENSITIVITY maps LOW to networkMode 1 and HIGH to 3.
        player.setCustomMode(Collections.singletonMap(LVMediaPlayer.CustomMode.ADAPTIVE_BITRATE_SENSITIVITY, LVMediaPlayer.CustomMode.LOW));
        assertEquals(1, engine.get("networkMode"));
        player.setCustomMode(Collections.singletonMap(LVMediaPlayer.CustomMode.ADAPTIVE_BITRATE_SENSITIVITY, LVMediaPlayer.CustomMode.HIGH));
        assertEquals(3, engine.get("networkMode"));
        // The key ZeroLagAlternateSwicthDemo maps to networkMode 2.
        player.setCustomMode(Collections.singletonMap("ZeroLagAlternateSwicthDemo", 1));
        assertEquals(2, engine.get("networkMode"));
        Map<String, Object> other = new HashMap<>();
        other.put(LVMediaPlayer.CustomMode.CUSTOM_DNS_SERVERS, "127.0.0.1");
        player.setCustomMode(other);
        // A key with no network mapping is handed on under customMode: followed by the key.
        assertEquals("127.0.0.1", engine.get("customMode:" + LVMediaPlayer.CustomMode.CUSTOM_DNS_SERVERS));
        player.release();
    }

    @Test
    public void sdkIdentityComesFromTheEngineWithoutALicence() throws Exception {
        // The version comes from the engine. With no licence, the customer is null and the
        // expiration time is -1.
        assertEquals(ShadowLVMediaPlayer.SDK_VERSION, LVMediaPlayer.getSdkVersion(context()));
        assertNull(LVMediaPlayer.getSdkCustomer(context()));
        assertEquals(-1, LVMediaPlayer.getSDKExpirationTime(context()));
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The unique identifier is the ANDROID_ID value exactly as stored.
        assertEquals("9774d56d682e549c", LVMediaPlayer.getUniqueIdentifier(context()));
        // Reading the SDK identity must not leave a quickplayer.lic file behind.
        assertFalse(new File(context().getFilesDir(), "quickplayer.lic").exists());
    }

    @Test
    public void memoryManagerMeasuresAllocationsSinceStart() {
        LVMemoryManager manager = new LVMemoryManager();
        // Allocations are measured from this start. Here 64 blocks of 1 << 16 = 65536 bytes make 4
        // MiB.
        manager.start("test");
        byte[][] blocks = new byte[64][];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new byte[1 << 16];
        }
        assertTrue(manager.getCurrentAlloc() > 0);
        manager.dump();
        manager.cleanup();
        // After cleanup the current allocation reads 0.
        assertEquals(0, manager.getCurrentAlloc());
        // Using blocks keeps the array reachable until after the allocation check.
        assertEquals(64, blocks.length);
    }
}
