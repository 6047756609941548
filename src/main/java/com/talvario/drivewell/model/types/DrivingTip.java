/*
 * Holds one driving tip as text plus a type code kept as a decimal string. The code is turned into
 * a DrivingTipType only when asked, through getDrivingTipType. The enum's getString gives the same
 * decimal form, so a type round-trips: BRAKING gives "2", and "2" maps back to BRAKING. Codes
 * outside "0" to "10" are logged as errors and yield null.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.service.CLog;

public class DrivingTip {

    private static final String TAG = "DrivingTip";

    public DrivingTip(String tipText, String tipType) {
        super();
        this.tipText = tipText;
        this.tipType = tipType;
    }

    public DrivingTip() {
        
    }

    @Override
    public String toString() {
        return "DrivingTip{" +
                "tipText='" + tipText + '\'' +
                ", tipType='" + tipType + '\'' +
                '}';
    }

    /**
     * Each constant's position equals its declared order here, running from 0 through 10.
     */
    public enum DrivingTipType {
        NONE(0),
        PHONE_USE(1),
        BRAKING(2),
        CORNERING(3),
        ACCEL(4),
        SPEEDING(5),
        NIGHT(6),
        DISTANCE(7),
        TIME_OF_DAY(8),
        SMOOTHNESS(9),
        ROADS(10);

        int pos;

        private DrivingTipType(int pos) {
            this.pos = pos;
        }

        public final int getPos() {
            return pos;
        }

        public final String getString() {
            return String.valueOf(getPos());
        }
    }

    public String tipText;
    public String tipType;

    /**
     * Returns null for a null or unrecognized tipType, so callers must check the result before
     * switching on it.
     */
    public DrivingTipType getTipType() {
        return getDrivingTipType(tipType);
    }

    /**
     * Matches exact strings only, so " 2" or "02" falls through to the error log. The literal sits
     * on the left, so a null tipType gives null instead of throwing.
     */
    static DrivingTipType getDrivingTipType(String tipType) {
        if ("0".equals(tipType)) {
            return DrivingTipType.NONE;
        }
        if ("1".equals(tipType)) {
            return DrivingTipType.PHONE_USE;
        }
        if ("2".equals(tipType)) {
            return DrivingTipType.BRAKING;
        }
        if ("3".equals(tipType)) {
            return DrivingTipType.CORNERING;
        }
        if ("4".equals(tipType)) {
            return DrivingTipType.ACCEL;
        }
        if ("5".equals(tipType)) {
            return DrivingTipType.SPEEDING;
        }
        if ("6".equals(tipType)) {
            return DrivingTipType.NIGHT;
        }
        if ("7".equals(tipType)) {
            return DrivingTipType.DISTANCE;
        }
        if ("8".equals(tipType)) {
            return DrivingTipType.TIME_OF_DAY;
        }
        if ("9".equals(tipType)) {
            return DrivingTipType.SMOOTHNESS;
        }
        if ("10".equals(tipType)) {
            return DrivingTipType.ROADS;
        }
        CLog.e(TAG, "Unknown tipType=" + tipType);
        return null;
    }
}
