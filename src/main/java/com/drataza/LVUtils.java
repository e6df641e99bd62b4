package com.drataza;

/*
 * This class holds some static Utility functoins to be used
 * as common functoins for different componentes of the app
 */
public final class LVUtils {

    /*
     * Convert the given time in miliseconds to the "[hh:]mm:ss"
     * representation for the duration of a video
     */
    public static String convertTimeToText(final int millis)
    {
        // For example, 3725000 ms gives 1 h, 2 min, 5 s, shown as "01:02:05". 65000 ms gives
        // "01:05", with no hour part.
        final int HOURS_IN_MILLIS = 60 * 60 * 1000;
        final int MINS_IN_MILLIS = 60 * 1000;
        final int SECONDS_IN_MILLIS = 1000;
        
        final int durationHours = millis / HOURS_IN_MILLIS;
        @SuppressWarnings("IntegerDivisionInFloatingPointContext")
        final int durationMins = (millis - durationHours * HOURS_IN_MILLIS) / MINS_IN_MILLIS;
        @SuppressWarnings("IntegerDivisionInFloatingPointContext")
        final int durationSecs = (millis - durationHours * HOURS_IN_MILLIS - durationMins * MINS_IN_MILLIS) / SECONDS_IN_MILLIS;

        String videoPosStr = "";
        // The hour field is shown only when the time is at least one hour.
        if (durationHours > 0) {
            videoPosStr = videoPosStr + (durationHours < 10 ? "0" : "") + String.valueOf(durationHours) + ":";
        }
        return videoPosStr + (durationMins < 10 ? "0" : "") + String.valueOf(durationMins) + ":"
            + (durationSecs < 10 ? "0" : "") + String.valueOf(durationSecs);
    }
}
