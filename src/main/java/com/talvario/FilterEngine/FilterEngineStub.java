/*
 * Implements FilterEngineIF without touching native code: most methods ignore their arguments and
 * return 0, an empty string or nothing. The exceptions are getClock, which reads the boot clock;
 * closeFile, which hands out successive counter strings; and getTagStatusJson, which returns a
 * fixed text.
 */
package com.talvario.FilterEngine;

import android.os.SystemClock;

import java.util.List;

public class FilterEngineStub implements FilterEngineIF {


    @Override
    public int pushJSONList(String s, List<String> list) {
        for(String ss : list){
            pushJSONListEntry(s, ss);
        }

        return 0;
    }

    @Override
    public int initialize(String s, String s1, int i, boolean b) {
        return 0;
    }

    /**
     * Seeded in the constructor with the calling thread's CPU time in milliseconds and bumped by
     * each closeFile call.
     */
    long fCounter=0;
    public FilterEngineStub(){
        fCounter = SystemClock.currentThreadTimeMillis();
    }

    @Override
    public void JNItest(int i) {
    }

    @Override
    public int configure(boolean b, boolean b1, boolean b2, boolean b3, boolean b4, String s, int i, boolean b5, float v, int i1, float v1, int i2, float v2, int i3, float v3, float v4, int i4, float v5, float v6) {
        return 0;
    }

    @Override
    public int setRate(int i) {
        return 0;
    }

    @Override
    public void flagTagSeriesBreak() {
        //stub does nothing
    }

    @Override
    public int setListeners(DuplicateListener duplicateListener, EngineEventListener engineEventListener) {
        return 0;
    }

    @Override
    public int pushLoc(double v, double v1, float v2, float v3, float v4, float v5, long l, boolean b) {
        return 0;
    }

    @Override
    public int pushJSON(String s, String s1) {
        return 0;
    }

    @Override
    public int pushJSONListEntry(String s, String s1) {
        return 0;
    }

    @Override
    public int pushEvent(int i, long l, float v) {
        return 0;
    }

    @Override
    public int shutdownEngine() {
        return 0;
    }

    @Override
    public String closeFile(){
        // Post-increment returns the current value before bumping it: a seed of 1200 gives "1200",
        // then "1201" on the next call.
        return "" + (fCounter++);
    }

    @Override
    public long getClock() {
        return getUptimeMicros();
    }

    /**
     * Converts nanoseconds since boot, deep sleep included, to microseconds: 5,000,000,000 ns
     * becomes 5,000,000.
     */
    private static long getUptimeMicros() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }

    @Override
    public void setTagBatteryLevel(float v) {

    }

    @Override
    public int tagDisconnected() {
        return 0;
    }

    @Override
    public void pushRawTagPacket(byte[] bytes, String s) {

    }

    @Override
    public int pushRawTagStatus(byte[] bytes) {
        return 0;
    }

    @Override
    public void pushServerTimestamp(long l) {    }

    @Override
    public String getTagStatusJson() {
        return "Status JSON here";
    }

    @Override
    public String updateTicksHistory() {
        return "";
    }

    @Override
    public String retrieveTicksHistory() {
        return "";
    }
}
