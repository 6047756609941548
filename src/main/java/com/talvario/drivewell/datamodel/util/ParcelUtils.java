/*
 * Writes nullable Boolean, Integer, Long and Date values into a Parcel as plain ints or longs,
 * using a reserved marker for null, and reads them back. Each read must be paired with the
 * matching write at the same position, since the parcel carries no type or null tags.
 */
package com.talvario.drivewell.datamodel.util;

import android.os.Parcel;

import java.util.Date;

public class ParcelUtils {

    public static void writeBoolean(Parcel parcel, Boolean bool){
        if ( bool == null){
            parcel.writeInt(-1);
        } else if ( bool ){
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
    }

    public static Boolean readBoolean(Parcel parcel){
        int isBoolInt = parcel.readInt();

        // -1 is the null marker; any other value except 1 reads as false.
        if ( isBoolInt == -1 ){
            return null;
        } else {
            if ( isBoolInt == 1 ){
                return true;
            } else {
                return false;
            }
        }
    }

    public static void writeInteger(Parcel parcel, Integer value){
        if ( value == null ){
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(value);
        }
    }

    public static Integer readInteger(Parcel parcel){
        int value = parcel.readInt();
        // Values other than -1 are returned boxed unchanged, so 42 reads back as 42.
        if ( value == -1 ){
            return null;
        } else {
            return value;
        }
    }

    public static void writeDate(Parcel parcel, Date date){
        if ( date == null ){
            parcel.writeLong(0);
        } else {
            parcel.writeLong(date.getTime());
        }
    }

    public static Date readDate(Parcel parcel){
        long value = parcel.readLong();

        // 0 is the null marker, so the epoch instant itself also reads back as null.
        if ( value == 0 ){
            return null;
        } else {
            return new Date(value);
        }
    }

    public static void writeLong(Parcel parcel, Long value){
        if ( value == null ){
            parcel.writeLong(-1L);
        } else {
            parcel.writeLong(value);
        }
    }

    public static Long readLong(Parcel parcel){
        long value = parcel.readLong();
        // -1L marks null here, matching writeLong.
        if ( value == -1L ){
            return null;
        } else {
            return value;
        }
    }
}
