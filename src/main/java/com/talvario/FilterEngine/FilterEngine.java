/*
 * Binds the FilterEngineIF contract to native code. Almost every method is declared native, so
 * calls pass straight through JNI, and the Java side leaves their arguments and results unchanged.
 * The only Java body, pushJSONList, breaks a list into single pushJSONListEntry calls. Listeners
 * from setListeners and data pushed through pushLoc, pushJSON and pushEvent all go to the native
 * side. getClock, closeFile and the ticks-history methods read values back from it.
 */
package com.talvario.FilterEngine;

import android.os.SystemClock;

import java.util.List;

public class FilterEngine implements FilterEngineIF {

    native public int initialize(String api_key, String bundle_id, int rate, boolean recordHistogram);
    native public void JNItest(int count);
    native public int configure(boolean gpsEnabled,boolean accEnabled,boolean bleEnabled,boolean obdEnabled,boolean appJsonOut,String dataPath,int sampleRate,
                                boolean accF,float shVal,int shWin,float suVal,int suWin, float cVal,int cWin, float oVal, float oLimit,int oWin,float inM, float inB);
    native public int setRate(int rate);
    native public void flagTagSeriesBreak();
    native public int setListeners(DuplicateListener observer, EngineEventListener eeListener);
    native public int pushLoc(double latitude, double longitude, float speed, float bearing, float hacc, float vacc, long utc_time, boolean on_android);
    native public int pushJSON(String jsonDocument, String documentType);
    native public int pushJSONListEntry(String documentType, String jsonDocument_item);
    /**
     * Sends entries one at a time in list order and drops each entry's native return code, so the
     * result is 0 whatever the entries returned. An empty list makes no native call.
     */
    @Override
    public int pushJSONList(String s, List<String> list) {
        for(String ss : list){
            pushJSONListEntry(s, ss);
        }

        return 0;
    }

    native public int pushEvent(int type, long microTime, float confidence);
    native public int shutdownEngine();
    native public long getClock();
    native public void setTagBatteryLevel(float percentage);
    native public int tagDisconnected();
    native public void pushRawTagPacket(byte[] packet, String reasonCode);
    native public int pushRawTagStatus(byte [] packet);
    native public void pushServerTimestamp(long serverTime);
    native public String getTagStatusJson();
    native public String closeFile();
    native public String updateTicksHistory();
    native public String retrieveTicksHistory();

    public static final int SENSOR_TYPE_OBD_SPEED = 103;
    public static final int SENSOR_TYPE_OBD_RPM = 104;


    private static long getUptimeMicros() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }
};
