package com.drataza;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 *
 * Helper class to interact with the
 *  LV Library for Hardware Decoders Detection
 *
 *
 */
public class LVPlatformAnalyzer {

    // Exact HTC Sensation model names
    private static final String [] htcModels =
                { "2710E",
                  "X315",
                  "Z710E"
                };

    // HTC Sensation model name prefixes
    private static final String [] htcSensationPrefixes =
             { "HTC Sensation" };

    static {
        // Runs once when the class is first used, so every native method below needs this library
        // to load; a failure here makes the class unusable.
        System.loadLibrary("drataza_platformanalyzer");
    }

    /**
     *
     * Native interfaces to get CPU features detected by our library
     */
    public native static boolean isNeonCpu();
    public native static int doGPUBenchmark();
    public native static int doCPUBenchmark();
    public native static int doCopyBenchmark();
    public native static String getLibraryArch();

    private native static String getCodecNameFromNative(String resultPathName);

    private native static int getCodecColorFormatFromNative(String resultPathName);



    /**
     * Helper function to detect if we run on a HTC sensation.
     *
     * @return false if the device is an HTC Sensation, true otherwise
     */
    public static boolean isNotHtcSensation(){

        // Exact model names are checked first; the prefix check below runs only if none of them
        // matched.
        boolean isHTCsensation = false;

        String model=Build.MODEL;
            // Model names are compared case insensitively
            for (String htcModel : htcModels ) {
                if (model.equalsIgnoreCase(htcModel)) {
                    isHTCsensation = true;
                    break;
                }
            }
            if (!isHTCsensation) {
                for (String htcPrefix : htcSensationPrefixes ) {

                    // A fixed locale keeps lowercasing independent of the device language, so the
                    // prefix comparison gives the same result everywhere.
                    final Locale fixedLocale = Locale.US;
                    final String model_lowercase = model.toLowerCase(fixedLocale);
                    final String htcPrefix_lowercase = htcPrefix.toLowerCase(fixedLocale);

                    if (model_lowercase.startsWith(htcPrefix_lowercase)) {
                        isHTCsensation = true;
                        break;
                    }
                }
            }
        // The result is inverted: true means the device matched neither an exact model nor a
        // prefix.
        return !isHTCsensation;
    }


    /**
     * Returns the maximum clock of the main CPU, in kHz.
     * Returns -1 if detection failed.
     *
     * @return
     */
    public static int getMaxCpuFreq(){
        // Stays -1 when the file is missing, unreadable or empty.
        int cpuFreq = -1;
        File cpuFreqFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

        FileReader cpuFreqReader = null;
        BufferedReader brCpuFreq = null;
        try {
            cpuFreqReader = new FileReader(cpuFreqFile);
            brCpuFreq = new BufferedReader(cpuFreqReader);
            String strCpuFreq = brCpuFreq.readLine();
            if (strCpuFreq != null)
            {
                // The file holds a single number in kHz, with a trailing newline that trim
                // removes. A non-numeric line makes parseInt throw NumberFormatException, which
                // neither catch block handles.
                cpuFreq = Integer.parseInt(strCpuFreq.trim());
            }
            // The readers are closed only on the success path; when reading throws, they are left
            // for the garbage collector.
            brCpuFreq.close();
            cpuFreqReader.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return cpuFreq;
    }


    /**
     * Returns the numbers of cores detected on the CPU
     * @return
     */
    public static int getCpuCount(){
        File cpuCount = new File("/sys/devices/system/cpu/present");
        // Stays -1 when the file cannot be opened or is empty.
        int nbCpuCount = -1;
        FileReader cpuCountReader = null;
        BufferedReader brCpuCount = null;
        try {
            cpuCountReader = new FileReader(cpuCount);
            brCpuCount = new BufferedReader(cpuCountReader);

            String strCpuCount = brCpuCount.readLine();
            if (strCpuCount != null){
                String strNbCpu = strCpuCount.trim();
                // The file lists ranges of cores: "0" gives 1, "0-3" gives 4, "0-1,4-7" gives 6.
                nbCpuCount = 0;
                StringTokenizer stcputoken = new StringTokenizer(strNbCpu,",");
                while (stcputoken.hasMoreTokens()) {
                    String[] bounds = stcputoken.nextToken().split("-");
                    nbCpuCount += Integer.parseInt(bounds[bounds.length - 1]) - Integer.parseInt(bounds[0]) + 1;
                }
            }
            brCpuCount.close();
            cpuCountReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return nbCpuCount;
    }

    /**
     * Gets the codec name by invoking the LVPlatformAnalyzer native library. The value is cached between calls.
     * @param appContext application context to optain access to the app's data directory (otherwise null).
     * @return the codec name or null on error.
     */
    protected static String getCodecName(Context appContext)
    {
        // The native call runs only until it returns a non-null name. After that the cached value
        // is returned even when the context is null.
        if (codecName == null && appContext != null)
        {
            File fileDir = appContext.getFilesDir();
            if (fileDir != null)
            {
                // The native side works on a result file named HWBenchmark.txt in the app's files
                // directory.
                codecName = getCodecNameFromNative(fileDir.getAbsolutePath() + "/HWBenchmark.txt");
            }
            if (codecName == null)
            {
                Log.e("LVPlatformAnalyzer", "impossible to get codec name!");
            }
        }
        return codecName;
    }

    private static String codecName = null;

    /**
     * Gets the codec color format by invoking the LVPlatformAnalyzer native library. The value is cached between calls.
     * @param appContext application context to optain access to the app's data directory (otherwise null).
     * @return the codec color format or a negative value on error.
     */
    protected static int getCodecColorFormat(Context appContext)
    {
        // A negative value means the format has not been obtained yet. Any non-negative result is
        // cached and the native library is not called again.
        if (codecColorFormat < 0 && appContext != null)
        {
            File fileDir = appContext.getFilesDir();
            if (fileDir != null)
            {
                codecColorFormat = getCodecColorFormatFromNative(fileDir.getAbsolutePath() + "/HWBenchmark.txt");
            }
            if (codecColorFormat < 0)
            {
                Log.e("LVPlatformAnalyzer", "impossible to get codec color format!");
            }
        }
        return codecColorFormat;
    }
    /**
     * The -1 start value marks "not yet queried" for the check in getCodecColorFormat.
     */
    private static int codecColorFormat = -1;

}
