/*
 * An immutable-field snapshot of one tag: its address, whether it is connected and blacklisted,
 * its hardware and firmware versions, battery level, last connection time and three counters. It
 * can be passed between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must keep the same field order, because a Parcel carries no field names. The
 * platform reaches that constructor through CREATOR.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public class TagSummary implements Parcelable {
    
    public final String mac;
    public final boolean isConnected;
    public final Version hardwareVersion;
    public final Version firmwareVersion;
    public final int batteryLevel;
    public final long lastConnectionTs;
    public final int tripCount;
    public final int tagConnectionCount;
    public final int phoneConnectionCount;
    public final boolean isBlacklisted;

	@Override
	public String toString() {
		return "TagSummary [mac=" + mac + ", isConnected=" + isConnected
				+ ", hardwareVersion=" + hardwareVersion
				+ ", firmwareVersion=" + firmwareVersion + ", batteryLevel="
				+ batteryLevel + ", lastConnectionTs=" + lastConnectionTs
				+ ", tripCount=" + tripCount + ", phoneConnectionCount=" + phoneConnectionCount
				+ ", tagConnectionCount=" + tagConnectionCount + ", isBlacklisted=" + isBlacklisted
				+ "]";
	}

    /**
     * Builds "hwMajor.hwMinor : fwMajor.fwMinor" and adds "b" plus the beta number only when the
     * firmware beta is nonzero. For example, hardware 2.1 with firmware 3.4 beta 5 gives "2.1 :
     * 3.4b5", and with beta 0 gives "2.1 : 3.4". Both versions must be non-null here.
     */
    public String getVersion() {
        StringBuilder sb = new StringBuilder();
        sb.append(hardwareVersion.major);
        sb.append(".");
        sb.append(hardwareVersion.minor);
        sb.append(" : ");
        sb.append(firmwareVersion.major);
        sb.append(".");
        sb.append(firmwareVersion.minor);
        if (firmwareVersion.beta != 0) {
            sb.append("b");
            sb.append(firmwareVersion.beta);
        }
        return sb.toString();
    }
    
    public TagSummary(String mac, boolean isConnected,
            Version hardwareVersion, Version firmwareVersion, int batteryLevel,
            long lastConnectionTs, int tripCount, int tagConnectionCount, int phoneConnectionCount, boolean isBlacklisted) {
        this.mac = mac;
        this.isConnected = isConnected;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.batteryLevel = batteryLevel;
        this.lastConnectionTs = lastConnectionTs;
        this.tripCount = tripCount;
        this.tagConnectionCount = tagConnectionCount;
        this.phoneConnectionCount = phoneConnectionCount;
        this.isBlacklisted = isBlacklisted;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans travel as ints where
     * only 1 means true. The two Versions are rebuilt using Version's class loader.
     */
    private TagSummary(Parcel in) {
        mac = in.readString();
        isConnected = (in.readInt() == 1);
        hardwareVersion = in.readParcelable(Version.class.getClassLoader());
        firmwareVersion = in.readParcelable(Version.class.getClassLoader());
        batteryLevel = in.readInt();
        lastConnectionTs = in.readLong();
        tripCount = in.readInt();
        // The phone count comes before the tag count here and in writeToParcel, which is the
        // reverse of the public constructor's parameter order. These two methods must change
        // together.
        phoneConnectionCount = in.readInt();
        tagConnectionCount = in.readInt();
        isBlacklisted = (in.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeInt(isConnected ? 1 : 0);
        dest.writeParcelable(hardwareVersion, flags);
        dest.writeParcelable(firmwareVersion, flags);
        dest.writeInt(batteryLevel);
        dest.writeLong(lastConnectionTs);
        dest.writeInt(tripCount);
        dest.writeInt(phoneConnectionCount);
        dest.writeInt(tagConnectionCount);
        dest.writeInt(isBlacklisted ? 1 : 0);
    }
    
    /**
     * Exposes CREATOR, the factory the platform uses to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<TagSummary> getCreator() {
        return CREATOR;
    }
    public static final Parcelable.Creator<TagSummary> CREATOR = new Parcelable.Creator<TagSummary>() {
        public TagSummary createFromParcel(Parcel source) {
            return new TagSummary(source);
        }

        public TagSummary[] newArray(int size) {
            return new TagSummary[size];
        }
    };

}
