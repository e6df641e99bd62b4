/*
 * Tests device adaptation, codec exceptions and the platform benchmark against the host machine
 * Robolectric runs on, so expected values come from the host (cpu sysfs entries, Build fields,
 * os.arch) rather than from constants. Test databases are written as files through helpers: an XML
 * limits file with a fixed fallback bitrate, and a zip of CSV files encoded block by block.
 * Players come from the shared Players helpers, whose shadow engine exposes the settings the
 * player hands on.
 */
package com.drataza.lvmediaplayer;

import static com.drataza.lvmediaplayer.Players.*;
import static org.junit.Assert.*;

import android.os.Build;

import com.drataza.LVPlatformAnalyzer;
import com.drataza.LVSystemInfo;
import com.drataza.LVSystemInfoRetriever;
import com.drataza.deviceadaptation.LVDeviceAdaptation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * The bitrate expected for each device score. It is indexed by the computed score, so that
     * score has to fall in 0..5.
     */
    private static final int[] ASSET_SCORE_BITRATES = { 500000, 800000, 1200000, 2000000, 3000000, 5000000 };

    /**
     * Wraps body in a device_adaptation root with fallback_bitrate 100000 and returns the written
     * file's path. Every 100000 asserted below is this fallback.
     */
    private static String database(String body) throws Exception {
        return file("db.xml", ("<device_adaptation><fallback_bitrate>100000</fallback_bitrate>" + body
                + "</device_adaptation>").getBytes(StandardCharsets.UTF_8)).getPath();
    }

    /**
     * One per-device entry whose values apply only to the single listed id.
     */
    private static String limitFor(String id, String values) {
        return "<limit_per_ids><apply_to_ids><id>" + id + "</id></apply_to_ids>" + values + "</limit_per_ids>";
    }

    @Test
    public void recommendedBitrateComesFromTheDeviceEntryTheScoreTableOrTheFallback() throws Exception {
        File cpus = new File("/sys/devices/system/cpu");
        // The CPU count must equal the host's number of cpuN directories; for example, cpu0 to
        // cpu7 gives 8.
        assertEquals(cpus.list((dir, name) -> name.matches("cpu\\d+")).length, LVPlatformAnalyzer.getCpuCount());
        int score = LVDeviceAdaptation.computeDeviceScore();
        // Given a context instead of a database path, the result must be the array entry for the
        // host's score.
        assertEquals(ASSET_SCORE_BITRATES[score], LVDeviceAdaptation.getRecommendedMaxBitrate(context(), true));

        String scores = "<limits_per_score><limit><score>0</score><bitrate>1</bitrate></limit></limits_per_score>";
        // An entry for this Build.DEVICE overrides the score table: hw_bitrate 900000 is used when
        // the flag is true, and bitrate 700000 when it is false.
        String path = database(scores + limitFor(Build.DEVICE, "<bitrate>700000</bitrate><hw_bitrate>900000</hw_bitrate>"));
        assertEquals(900000, LVDeviceAdaptation.getRecommendedMaxBitrate(path, true));
        assertEquals(700000, LVDeviceAdaptation.getRecommendedMaxBitrate(path, false));

        String gap = "<limits_per_score><limit><score>1</score><bitrate>1</bitrate></limit></limits_per_score>";
        // A table that lists only score 1, with an entry for another id, still gives the fallback.
        // So does a database with no score table at all.
        assertEquals(100000, LVDeviceAdaptation.getRecommendedMaxBitrate(database(gap + limitFor("other", "<bitrate>5</bitrate>")), false));
        assertEquals(100000, LVDeviceAdaptation.getRecommendedMaxBitrate(database(limitFor("other", "<bitrate>5</bitrate>")), false));

        LVMediaPlayer player = new LVMediaPlayer(context());
        // The player hands the engine a two-int deviceAdaptation array, and both slots must equal
        // the score table's bitrate.
        int[] handed = (int[]) engine(player).settings.get("deviceAdaptation");
        assertEquals(ASSET_SCORE_BITRATES[score], handed[0]);
        assertEquals(ASSET_SCORE_BITRATES[score], handed[1]);
        player.release();
    }

    /** The offline database's file format: each 4-byte block XORed with the previous plain block. */
    private static File offlineDatabase(String name, String... entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Entries come as name, content pairs, so the varargs count has to be even.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] plain = zip.toByteArray();
        byte[] encoded = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            // The first 4 bytes stay as they are. Each later byte is XORed with the plain byte
            // four places back; for example, byte 4 becomes plain[4] ^ plain[0]. Decoding XORs
            // each byte with the already decoded byte four back.
            encoded[i] = (byte) (plain[i] ^ (i >= 4 ? plain[i - 4] : 0));
        }
        return file(name, encoded);
    }

    @Test
    public void offlineCodecDatabaseAppliesItsRulesInOrder() throws Exception {
        // The model CSV lists another model first, then this Build.MODEL with a last field of 2.
        // The brand CSV gives this Build.BRAND a last field of 4. The expected 2 shows that the
        // model row decides, and the third CSV is empty.
        File db = offlineDatabase("faas.zip",
                "faas_v1-codecexceptionbymodelname.csv", "other;x;5;5\n" + Build.MODEL + ";x;3;2\n",
                "faas_v1-codecexceptionbybrandandcolorformat.csv", "x;" + Build.BRAND + ";0;4\n",
                "faas_v1-exceptionsfordevicemodels_vsc_sdk.csv", "");
        LVMediaPlayer player = new LVMediaPlayer(context());
        // FAAS_OFFLINE_MODE with the zip's path makes prepare take its codec exceptions from that
        // file.
        player.setCustomMode(Collections.singletonMap(LVMediaPlayer.CustomMode.FAAS_OFFLINE_MODE, db.getPath()));
        List<String> events = record(player, true);
        player.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(player, events);
        assertEquals(2, LVSystemInfoRetriever.getSystemInfo(context()).codecTypeException);
        // Exception type 2 leads to CODECS_TYPE_HW_MC_NT as the chosen codecs type.
        assertEquals(LVMediaPlayer.CODECS_TYPE_HW_MC_NT, player.getCodecsType());
        player.release();

        File wrong = offlineDatabase("wrong.zip", "codecs.csv", Build.MODEL + ";x;3;3\n");
        // After the stored request time is removed, an archive without the expected CSV names
        // still gives 2, the value found before.
        context().getSharedPreferences("quickplayerBenchmarkPrefs", 0).edit().remove("lastFAAS_RequestTime").commit();
        LVFragmentationManager.setOfflineMode(wrong.getPath());
        assertEquals(2, LVFragmentationManager.getCodecTypeException(context(), true));
    }

    @Test
    public void systemInfoIsReadFromTheHost() throws Exception {
        // Clearing the cache makes getSystemInfo build the info again from the host.
        ReflectionHelpers.setStaticField(LVSystemInfoRetriever.class, "cachedSystemInfo", null);
        LVSystemInfo info = LVSystemInfoRetriever.getSystemInfo(context());
        assertTrue(info.screenWidth >= info.screenHeight && info.screenHeight > 0);
        // With no known platform, devicePlatform is "unknown_" followed by Build.HARDWARE.
        assertEquals("unknown_" + Build.HARDWARE, info.devicePlatform);
        assertEquals(System.getProperty("os.arch"), info.libArch);
        assertTrue(info.toString().contains("\nscreenWidth=" + info.screenWidth + "\n"));

        // On the test's main thread the long benchmarks return false. On a worker thread they run,
        // return true and leave a positive CPU score.
        assertFalse(LVSystemInfoRetriever.executeLongBenchmarks(true));
        AtomicBoolean ran = new AtomicBoolean();
        Thread worker = new Thread(() -> ran.set(LVSystemInfoRetriever.executeLongBenchmarks(true)));
        worker.start();
        worker.join();
        assertTrue(ran.get());
        assertTrue(info.cpuBenchmarkScore > 0);
    }

    @Test
    public void platformBenchmarkRunsWhenNoPlayerExistsAndDuringAStalePrepare() throws Exception {
        LVMediaPlayer player = new LVMediaPlayer(context());
        List<String> events = record(player, true);
        // While a player exists, the benchmark does not run and the call returns false.
        assertFalse(LVMediaPlayer.runPlatformBenchmark(context(), true));
        player.setDataSource(file("clip.mp4", new byte[16]).getPath());
        prepare(player, events);
        String started = "info:" + LVMediaPlayer.MEDIA_INFO_BENCHMARK + "," + LVMediaPlayer.MEDIA_INFO_BENCHMARK_STARTED;
        String done = "info:" + LVMediaPlayer.MEDIA_INFO_BENCHMARK + "," + LVMediaPlayer.MEDIA_INFO_BENCHMARK_DONE;
        // The started and done events must be adjacent during prepare, for example at indexes 3
        // and 4.
        assertEquals(events.indexOf(started) + 1, events.indexOf(done));
        player.release();

        // With the benchmark preferences cleared the result counts as stale. With the player
        // released, a run returns true and records a current result.
        context().getSharedPreferences("quickplayerBenchmarkPrefs", 0).edit().clear().commit();
        assertFalse(LVMediaPlayer.isPlatformBenchmarkUpToDate(context()));
        assertTrue(LVMediaPlayer.runPlatformBenchmark(context(), false));
        assertTrue(LVMediaPlayer.isPlatformBenchmarkUpToDate(context()));
    }
}
