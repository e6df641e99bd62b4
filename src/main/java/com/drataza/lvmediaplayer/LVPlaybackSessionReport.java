/*
 * Collects the statistics of one playback session in a string-keyed map of report values,
 * alongside a second map of device details filled in at construction. Player code feeds events
 * through newValue with a key and a value, and each key either overwrites an entry, increments a
 * counter, or updates a running sum and its average. startSession, pauseSession and refreshTimers
 * turn wall-clock time into whole seconds of session and rebuffering time, under two separate
 * locks. getValues, getValue and getDeviceInfo refresh those timers before returning, while
 * toString and toStringWithInternalValues read the maps as they stand.
 */
package com.drataza.lvmediaplayer;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class LVPlaybackSessionReport {
    /**
     * Placeholder held by network type, session type, decoder type and video shield until a real
     * value arrives; newValue treats it as "no network type yet".
     */
    public  static final String UNKNOWN_SVALUE = "Unknown" ;

    /**
     * Values stored under NETWORK_TYPE; newValue decides among them, turning two different
     * connection types seen in one session into MIXED.
     */
    public static final String NETWORK_TYPE_WIFI = "WIFI" ;
    public static final String NETWORK_TYPE_CELLULAR = "CELLULAR" ;
    public static final String NETWORK_TYPE_MIXED = "MIXED" ;
    public static final String NETWORK_TYPE_OFFLINE = "OFFLINE" ;

    /**
     * Values stored under SESSION_TYPE; once EVENT is stored, newValue no longer replaces it.
     */
    public static final String SESSION_TYPE_LIVE = "LIVE" ;
    public static final String SESSION_TYPE_VOD = "VOD" ;
    public static final String SESSION_TYPE_EVENT = "EVENT" ;

        private Context context = null ;
        /**
         * Report values keyed by the public key constants below, created with a default for every
         * key so later increments and casts find an existing entry.
         */
        private Map values = null ;


        // calculated data
        private Integer bandwidthSampleCount = 0 ;
        /**
         * Sum of the recorded bandwidth samples, each divided by 1000 and truncated before adding;
         * divided by bandwidthSampleCount to give the average.
         */
        private Integer bandwidthSum = 0 ;
        private Integer bitrateSampleCount = 0 ;
        /**
         * Same scheme as bandwidthSum, for the bitrate in use at each recorded bandwidth sample.
         */
        private Integer bitrateSum = 0 ;
        /**
         * Whole seconds counted so far across every started stretch of the session; grows in
         * refreshTimers and pauseSession.
         */
        private Integer sessionDuration = 0 ;
        /**
         * Whole seconds spent rebuffering, summed over all episodes; divided by rebufferingCount
         * to give the average.
         */
        private Integer rebufferingTime = 0 ;
        private Integer rebufferingCount = 0 ;

        /**
         * Device details shown only by toStringWithInternalValues; the decoder type, terminated
         * code and video shield entries can be changed through newValue.
         */
        private Map deviceInfo = null ;

        /**
         * Last bitrate passed in with "new_alt_bitrate"; 0 until the first one arrives, and while
         * it is 0 no switch is counted and no bitrate sample is taken.
         */
        private int previousBitrate = 0 ;

        
        private int reserved = 0 ; // Not used

        /**
         * Countdown that lets only one "bandwidth" sample in ten be recorded; a sample is recorded
         * when it is 0.
         */
        private int bandwidthSkipCounter = 0 ;
        /**
         * Countdown in recorded samples until the network type is detected again.
         */
        private int bandwidthCheckCounter = 0 ;

        // session status data
        private Boolean sessionStarted = false ;
        /**
         * Clock reading in milliseconds from which the current stretch is measured; moved forward
         * by whole seconds whenever they are counted.
         */
        private long sessionStartTime = 0 ;
        private Boolean rebuffering = false ;
        private long rebufferingStartTime = 0 ;
        /**
         * sessionLock guards the session fields and rebufferingLock the rebuffering fields, so
         * session timing and rebuffering events don't block each other.
         */
        private final Object sessionLock = new Object() ;
        private final Object rebufferingLock = new Object() ;

        LVPlaybackSessionReport (Context context) {
                this.context = context;
                values = new HashMap() ;
                values.put(NETWORK_TYPE, UNKNOWN_SVALUE) ;
                values.put(AVERAGE_BANDWIDTH, 0) ;
                values.put(AVERAGE_BITRATE, 0) ;
                values.put(NB_ALTERNATE_SWITCH_UP, 0) ;
                values.put(NB_ALTERNATE_SWITCH_DN, 0) ;
                values.put(SESSION_TYPE, UNKNOWN_SVALUE) ;
                values.put(SESSION_DURATION, 0) ;
                values.put(CONTENT_DURATION, 0) ;
                values.put(ROOTED_DEVICE, 0) ;
                values.put(REBUFFERING_COUNT, 0) ;
                values.put(AVERAGE_TIME_IN_REBUFFERING, 0) ;

                deviceInfo = new HashMap() ;
                deviceInfo.put("terminated_code", "");
                deviceInfo.put("decoder_type", UNKNOWN_SVALUE);
                deviceInfo.put("android_version", android.os.Build.VERSION.RELEASE);
                deviceInfo.put("chipset", Build.HARDWARE);

                deviceInfo.put("device_model", Build.MODEL);
                deviceInfo.put("videoShield", UNKNOWN_SVALUE);
                
                // Fetches the default display's size once so the report can state the screen
                // resolution; the newer getSize call is used from HONEYCOMB_MR2 on, with the older
                // getWidth and getHeight before it.
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display defaultDisplay = wm.getDefaultDisplay();
                int displayWidth = 0;
                int displayHeight = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    defaultDisplay.getSize(size);
                    displayWidth = size.x;
                    displayHeight = size.y;
                } else {
                    displayWidth = defaultDisplay.getWidth();
                    displayHeight = defaultDisplay.getHeight();
                }

                //Ensure that width and height are delivered in the proper order
                deviceInfo.put("screen_size", Math.max(displayWidth,displayHeight) + "x" + Math.min(displayWidth,displayHeight));
        }


        /**
         * Reads the Wi-Fi and mobile connections and passes the first one that is both available
         * and connected to newValue, Wi-Fi first, so the MIXED rule applies. With neither
         * connected nothing is written and the stored type stays.
         */
        private void detectNetworkType() {
                ConnectivityManager cm = 
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (wifi != null && wifi.isAvailable() && wifi.isConnected()) {
                        newValue(NETWORK_TYPE, NETWORK_TYPE_WIFI);
                } else if (mobile != null && mobile.isAvailable() && mobile.isConnected()) {
                        newValue(NETWORK_TYPE, NETWORK_TYPE_CELLULAR) ;
                }
        }

        // Access functions
        public final static String NETWORK_TYPE = "network_type" ;
        /**
         * These keys name the report values and are also the keys newValue accepts for them.
         */
        public final static String AVERAGE_BANDWIDTH = "average_bandwidth" ;
        public final static String AVERAGE_BITRATE = "average_bitrate" ;
        public final static String SESSION_TYPE = "session_type" ;
        public final static String SESSION_DURATION = "session_duration" ;
        public final static String NB_ALTERNATE_SWITCH_UP = "nb_alternate_switch_up" ;
        public final static String NB_ALTERNATE_SWITCH_DN = "nb_alternate_switch_dn" ;
        public final static String REBUFFERING_COUNT = "rebuffering_count" ;
        public final static String AVERAGE_TIME_IN_REBUFFERING = "average_time_in_rebuffering" ;
        public final static String CONTENT_DURATION = "content_duration" ;
        public final static String ROOTED_DEVICE = "rooted_device" ;        

        /**
         * Returns the internal map itself, not a copy, so the caller sees later updates and writes
         * through to the report.
         */
        public final Map getValues() {
        	refreshTimers() ;
                return values ;
        }

        final Object getValue(String key) {
        	refreshTimers() ;
                return values.get(key) ;
        }

        final Map getDeviceInfo() {
        	refreshTimers() ;
        	return deviceInfo ;
        }

        /**
         * Only the first call while stopped starts the clock and detects the network, so a
         * repeated call doesn't reset the start time. After pauseSession it starts a new stretch
         * that adds to the earlier total.
         */
        void startSession(){
        	synchronized(sessionLock) {
        		if (!sessionStarted) {
        			detectNetworkType() ;
        			sessionStartTime = System.currentTimeMillis() ;
        			sessionStarted = true ;
        		}
        	}
        }

        void pauseSession() {
        	synchronized(sessionLock) {
        		if(sessionStarted) {
        			// Counts only the whole seconds since the last refresh, so a part second is
        			// dropped on pause; with the clock started at 0 and a pause at 2,700 ms, 2
        			// seconds are added.
        			int l_diffTimeInSec = (int)((System.currentTimeMillis() - sessionStartTime)/1000) ;
        			sessionDuration += l_diffTimeInSec ;
        			values.put(SESSION_DURATION, sessionDuration) ;

        			sessionStarted = false ;
        		}
        	}
        }

        /**
         * Moves the elapsed whole seconds into the totals and moves the clocks on by as much, so
         * repeated reads never count the same interval twice and keep the part of a second left.
         */
        private void refreshTimers() {
        	synchronized(sessionLock) {
        		if(sessionStarted) {
        			// With the clock started at 0 and a read at 2,700 ms, 2 seconds are added and
        			// the start becomes 2,000, so the next read counts from there and the 700 ms
        			// are kept.
        			int l_diffTimeInSec = (int)((System.currentTimeMillis() - sessionStartTime)/1000) ;
        			sessionStartTime += l_diffTimeInSec * 1000L ;
        			sessionDuration += l_diffTimeInSec ;
        			values.put(SESSION_DURATION, sessionDuration) ;
        		}
        	}


        	synchronized(rebufferingLock) {
        		if (rebuffering) {
        			int l_rebufferingSec = (int)(System.currentTimeMillis() - rebufferingStartTime) / 1000 ;
        			rebufferingTime += l_rebufferingSec ;
        			rebufferingStartTime += l_rebufferingSec * 1000L ;

        			// rebuffering is only true after "new_buffering" has raised rebufferingCount
        			// to at least 1, so the division has a nonzero divisor.
        			values.put(AVERAGE_TIME_IN_REBUFFERING, (int)(rebufferingTime/rebufferingCount)) ;
        		}
        	}
        }

        /**
         * Applies one event to the report and returns false only for a key it doesn't handle; an
         * event that is ignored by its own rule, such as a session type update after EVENT, still
         * returns true. A value that isn't the type a case casts to throws ClassCastException.
         */
        boolean newValue(String key, Object value) {
                String currentNetworkType = null ;
                switch (key) {
                        case NETWORK_TYPE:{
                                currentNetworkType = (String)values.get(NETWORK_TYPE) ;
                                // Once OFFLINE is stored it stays. Otherwise an UNKNOWN or
                                // matching current value takes the new one, and a different value
                                // gives MIXED: WIFI followed by CELLULAR stores MIXED, and any
                                // later type leaves it MIXED.
                                if (currentNetworkType.equalsIgnoreCase(NETWORK_TYPE_OFFLINE)) {
                                    break;
                                } else if (currentNetworkType.equalsIgnoreCase(UNKNOWN_SVALUE)
                                        || currentNetworkType.equalsIgnoreCase(NETWORK_TYPE_OFFLINE)
                                        || currentNetworkType.equalsIgnoreCase((String) value)) {
                                    values.put(NETWORK_TYPE, value);
                                } else {
                                    values.put(NETWORK_TYPE, NETWORK_TYPE_MIXED);
                                }
                                break ;
                        }

                        case CONTENT_DURATION: {
                                values.put(CONTENT_DURATION, (Integer)value) ;
                                break ;
                        }

                        case ROOTED_DEVICE: {
                                values.put(ROOTED_DEVICE, (Integer)value) ;
                                break ;
                        } 
                        case "bandwidth": {
                                // Starting at 0, the first sample is recorded and the counter goes
                                // to 10 and then 9, and the next nine calls count it down to 0, so
                                // samples 1, 11, 21 and so on are recorded. Samples of 2,500,000
                                // and 3,499,999 give 2500 plus 3499, so an average of 2999.
                                if ( bandwidthSkipCounter == 0) {
                                        bandwidthSampleCount ++ ;
                                        bandwidthSum += ((Integer)value).intValue() / 1000 ;
                                        Integer averageBandwidth = bandwidthSum / bandwidthSampleCount ;
                                        values.put(AVERAGE_BANDWIDTH, averageBandwidth) ;

                                        // A bitrate sample is taken only at the moments a
                                        // bandwidth sample is recorded, using whatever bitrate was
                                        // last reported.
                                        if (previousBitrate > 0) {
                                                bitrateSampleCount ++ ;
                                                bitrateSum += previousBitrate / 1000  ;
                                                Integer averageBitrate = bitrateSum / bitrateSampleCount ;
                                                values.put(AVERAGE_BITRATE, averageBitrate) ;
                                        }

                                        bandwidthSkipCounter = 10 ;

                                        // Re-detect the network type every 12 recorded samples
                                        if (bandwidthCheckCounter == 0)
                                        {
                                        	// With the counter first at 0 this runs on the first
                                        	// recorded sample, and afterwards on every twelfth,
                                        	// which is about one "bandwidth" call in 120.
                                        	detectNetworkType() ;
                                        	bandwidthCheckCounter = 12 ;
                                        }
                                        bandwidthCheckCounter -- ;
                                }
                                bandwidthSkipCounter -- ;


                                break ;
                        }

                        case SESSION_TYPE: {
                                // Do not update session type if the current value is ${SESSION_TYPE_EVENT}
                                if (!values.get(key).equals(SESSION_TYPE_EVENT)) {
                                        values.put(SESSION_TYPE, (String) value) ;
                                }

                                break ;
                        }

                        case NB_ALTERNATE_SWITCH_UP: {
                                // The stored count is read and stored back incremented; the value
                                // passed in is ignored, which lets "new_alt_bitrate" pass null.
                                Integer nbBitrateSwitchUp = (Integer)values.get(key) + 1 ;
                                values.put(key, nbBitrateSwitchUp) ;
                                break ;
                        }

                        case NB_ALTERNATE_SWITCH_DN: {
                                Integer nbBitrateSwitchDn = (Integer)values.get(key) + 1 ;
                                values.put(key, nbBitrateSwitchDn) ;
                                break ;
                        }

                        case "new_buffering": {
                                synchronized(rebufferingLock) {
                                        // A second "new_buffering" during an episode is ignored,
                                        // so an episode is counted once and its start time isn't
                                        // moved.
                                        if (!rebuffering) {
                                                rebufferingCount ++ ;
                                                rebuffering = true ;
                                                rebufferingStartTime = System.currentTimeMillis() ;
                                                values.put(REBUFFERING_COUNT, rebufferingCount) ;
                                        }
                                }
                                break ;
                        }

                        case "end_buffering": {
                        	synchronized (rebufferingLock) {
                                if (rebuffering) {
                                        rebuffering = false ;
                                        // Adds only the whole seconds of the last stretch of the
                                        // episode, counted from the start as last moved by
                                        // refreshTimers. With 2 episodes and 7 seconds in all, the
                                        // average stored is 3.
                                        rebufferingTime += (int)(System.currentTimeMillis() - rebufferingStartTime) / 1000 ;

                                        values.put(AVERAGE_TIME_IN_REBUFFERING, (int)(rebufferingTime/rebufferingCount)) ;
                                }
                        	}
                                break ;
                        }

                        case "new_alt_bitrate": {
                                int newBitrate = ((Integer)value).intValue() ;

                                // The first reported bitrate is only remembered; after that a
                                // higher value counts a switch up, a lower one a switch down, and
                                // an equal one neither.
                                if (previousBitrate > 0) {
                                        if (newBitrate > previousBitrate) {
                                                newValue(NB_ALTERNATE_SWITCH_UP, null) ;
                                        } else if (newBitrate < previousBitrate) {
                                                newValue(NB_ALTERNATE_SWITCH_DN, null) ;
                                        } else {
                                        }
                                }
                                previousBitrate = newBitrate ;

                                break ;
                        }
                        
                        case "decoder_type":{
                                deviceInfo.put("decoder_type", (String)value) ;
                                break;
                        }
                        case "terminated_code":{
                                deviceInfo.put("terminated_code", (String)value) ;
                                break;
                        }
                        case "videoShield":{
                                deviceInfo.put("videoShield", (String)value) ;
                                break;
                        }

                        default: {
                                return false ;
                        }
                }
                return true ;
        }

        void displayCurrentData() {

        	refreshTimers() ;

        	String msg = new String("(public) NETWORK_TYPE = "+values.get(NETWORK_TYPE));
        	
        	msg = new String("(public) AVERAGE_BANDWIDTH = "+values.get(AVERAGE_BANDWIDTH));
        	
        	msg = new String("(public) AVERAGE_BITRATE = "+values.get(AVERAGE_BITRATE));
        	
        	msg = new String("(public) SESSION_TYPE = "+values.get(SESSION_TYPE));
        	
        	msg = new String("(public) SESSION_DURATION = "+values.get(SESSION_DURATION));
        	
        	msg = new String("(public) CONTENT_DURATION = "+values.get(CONTENT_DURATION));
        	
        	msg = new String("(public) NB_ALTERNATE_SWITCH_UP = "+values.get(NB_ALTERNATE_SWITCH_UP));
        	
        	msg = new String("(public) NB_ALTERNATE_SWITCH_DN = "+values.get(NB_ALTERNATE_SWITCH_DN));
        	
        	msg = new String("(public) REBUFFERING_COUNT = "+values.get(REBUFFERING_COUNT));
        	
        	msg = new String("(public) AVERAGE_TIME_IN_REBUFFERING = "+values.get(AVERAGE_TIME_IN_REBUFFERING));
        	
        	
        	
        	
        	
        	
        	/* Device info */
        	msg = new String("(int) TERMINATED_CODE = "+deviceInfo.get("terminated_code"));
        	msg = new String("(int) DECODER_TYPE = "+deviceInfo.get("decoder_type"));
        	msg = new String("(int) ANDROID_VERSION = "+deviceInfo.get("android_version"));
        	msg = new String("(int) CHIPSET = "+deviceInfo.get("chipset"));
        	msg = new String("(int) SCREEN_SIZE = "+deviceInfo.get("screen_size"));
        	msg = new String("(int) DEVICE_MODEL = "+deviceInfo.get("device_model"));
        	msg = new String("(int) ROOTED_DEVICE = "+values.get(ROOTED_DEVICE));
        	msg = new String("(int) VIDEOSHIELD_STATUS = "+values.get("videoShield"));
        	
        }

        /**
         * Reports only the public values and doesn't call refreshTimers, so the durations may lag
         * until one of the getters runs.
         */
        @Override
        public String toString() {
                StringBuffer sbPublic = new StringBuffer("") ;
                sbPublic.append("NETWORK_TYPE = "+values.get(NETWORK_TYPE)) ;
                sbPublic.append(", AVERAGE_BANDWIDTH = "+values.get(AVERAGE_BANDWIDTH)) ;
                sbPublic.append(", AVERAGE_BITRATE = "+values.get(AVERAGE_BITRATE)) ;
                sbPublic.append(", SESSION_TYPE = "+values.get(SESSION_TYPE)) ;
                sbPublic.append(", SESSION_DURATION = "+values.get(SESSION_DURATION)) ;
                sbPublic.append(", CONTENT_DURATION = "+values.get(CONTENT_DURATION)) ;
                sbPublic.append(", NB_ALTERNATE_SWITCH_UP = "+values.get(NB_ALTERNATE_SWITCH_UP)) ;
                sbPublic.append(", NB_ALTERNATE_SWITCH_DN = "+values.get(NB_ALTERNATE_SWITCH_DN)) ;
                sbPublic.append(", REBUFFERING_COUNT = "+values.get(REBUFFERING_COUNT)) ;
                sbPublic.append(", AVERAGE_TIME_IN_REBUFFERING = "+values.get(AVERAGE_TIME_IN_REBUFFERING)) ;
                sbPublic.append(", ROOTED_DEVICE = "+values.get(ROOTED_DEVICE)) ;
                return sbPublic.toString() ;
        }
        
        /**
         * Same values as toString plus the device details, also without refreshing the timers.
         */
        String toStringWithInternalValues() {
            StringBuffer sbAll = new StringBuffer("");
            sbAll.append("NETWORK_TYPE = "+values.get(NETWORK_TYPE)) ;
            sbAll.append(", AVERAGE_BANDWIDTH = "+values.get(AVERAGE_BANDWIDTH)) ;
            sbAll.append(", AVERAGE_BITRATE = "+values.get(AVERAGE_BITRATE)) ;
            sbAll.append(", SESSION_TYPE = "+values.get(SESSION_TYPE)) ;
            sbAll.append(", SESSION_DURATION = "+values.get(SESSION_DURATION)) ;
            sbAll.append(", CONTENT_DURATION = "+values.get(CONTENT_DURATION)) ;
            sbAll.append(", NB_ALTERNATE_SWITCH_UP = "+values.get(NB_ALTERNATE_SWITCH_UP)) ;
            sbAll.append(", NB_ALTERNATE_SWITCH_DN = "+values.get(NB_ALTERNATE_SWITCH_DN)) ;
            sbAll.append(", REBUFFERING_COUNT = "+values.get(REBUFFERING_COUNT)) ;
            sbAll.append(", AVERAGE_TIME_IN_REBUFFERING = "+values.get(AVERAGE_TIME_IN_REBUFFERING)) ;
            sbAll.append(", ROOTED_DEVICE = "+values.get(ROOTED_DEVICE)) ;
            sbAll.append(", int - TERMINATED_CODE = "+deviceInfo.get("terminated_code")) ;
            sbAll.append(", int - DECODER_TYPE = "+deviceInfo.get("decoder_type")) ;
            sbAll.append(", int - ANDROID_VERSION = "+deviceInfo.get("android_version")) ;
            sbAll.append(", int - CHIPSET = "+deviceInfo.get("chipset")) ;
            sbAll.append(", int - SCREEN_SIZE = "+deviceInfo.get("screen_size")) ;
            sbAll.append(", int - DEVICE_MODEL = "+deviceInfo.get("device_model")) ;
            sbAll.append(", int - VIDEOSHIELD_STATUS = "+deviceInfo.get("videoShield")) ;
            return sbAll.toString();
        }
}
