/*
 * Contract that callers code against for the filter engine: setup and configuration, feeding in
 * location, JSON, event and raw tag data, reading the clock and status, and closing output.
 * FilterEngine forwards each call to native code and FilterEngineStub answers with fixed values,
 * so either can sit behind this interface.
 */
package com.talvario.FilterEngine;

import java.util.List;

public interface FilterEngineIF {

    public int initialize(String api_key, String bundle_id, int rate, boolean recordHistogram);
    public void JNItest(int count);
    public int configure(boolean gpsEnabled,boolean accEnabled,boolean bleEnabled,boolean obdEnabled,boolean appJsonOut,String dataPath,int sampleRate,
                                boolean accF,float shVal,int shWin,float suVal,int suWin, float cVal,int cWin, float oVal, float oLimit,int oWin,float inM, float inB);
    public int setRate(int rate);
    public void flagTagSeriesBreak();
    public int setListeners(DuplicateListener observer, EngineEventListener eeListener);
    public int pushLoc(double latitude, double longitude, float speed, float bearing, float hacc, float vacc, long utc_time, boolean on_android);
    public int pushJSON(String jsonDocument, String documentType);
    public int pushJSONListEntry(String documentType, String jsonDocument_item);
    /**
     * FilterEngine and FilterEngineStub both carry this out as one pushJSONListEntry call per list
     * item, with documentType passed first.
     */
    public int pushJSONList(String documentType, List<String> documentList);
    public int pushEvent(int type, long microTime, float confidence);
    public int shutdownEngine();
    public long getClock();
    public void setTagBatteryLevel(float percentage);
    public int tagDisconnected();
    public void pushRawTagPacket(byte[] packet, String reasonCode);
    public int pushRawTagStatus(byte [] packet);
    public void pushServerTimestamp(long serverTime);
    public String getTagStatusJson();
    public String closeFile();
    public String updateTicksHistory();
    public String retrieveTicksHistory();

};
