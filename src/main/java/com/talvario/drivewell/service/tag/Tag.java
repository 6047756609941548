/*
 * Holds a tag's details as final fields: MAC address, company id, connect time, battery, firmware
 * version, connection count, and two session keys with their hashes. These can be passed between
 * Android components as a Parcel. A Parcel is read back in sequence, so writeToParcel and the
 * Parcel constructor must handle the same fields in the same order and with the same types.
 */
package com.talvario.drivewell.service.tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.datamodel.util.ParcelUtils;

import java.util.Date;

public class Tag implements Parcelable {
    final String tagMacAddress;
    final int tagCompanyId;
    final Date phoneConnectTime;
    final int batteryLevel;
    final int currentFirmwareMajor;
    final int currentFirmwareMinor;
    final int currentFirmwareBeta;
    final int countConnections;
    final String primarySessionKey;
    final String secondarySessionKey;
    final String primarySessionKeyHash;
    final String secondarySessionKeyHash;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagMacAddress);
        dest.writeInt(tagCompanyId);
        ParcelUtils.writeDate(dest, phoneConnectTime);
        dest.writeInt(batteryLevel);
        dest.writeInt(currentFirmwareMajor);
        dest.writeInt(currentFirmwareMinor);
        dest.writeInt(currentFirmwareBeta);
        dest.writeInt(countConnections);
        dest.writeString(primarySessionKey);
        dest.writeString(secondarySessionKey);
        dest.writeString(primarySessionKeyHash);
        dest.writeString(secondarySessionKeyHash);
    }

    /**
     * Android uses this to rebuild a Tag, or an array of Tags, from a Parcel.
     */
    public static Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field must go at
     * the same position in both.
     */
    public Tag(Parcel in) {
        tagMacAddress = in.readString();
        tagCompanyId = in.readInt();
        phoneConnectTime = ParcelUtils.readDate(in);
        batteryLevel = in.readInt();
        currentFirmwareMajor = in.readInt();
        currentFirmwareMinor = in.readInt();
        currentFirmwareBeta = in.readInt();
        countConnections = in.readInt();
        primarySessionKey = in.readString();
        secondarySessionKey = in.readString();
        primarySessionKeyHash = in.readString();
        secondarySessionKeyHash = in.readString();
    }
}
