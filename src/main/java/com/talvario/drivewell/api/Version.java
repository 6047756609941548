/*
 * Holds a mutable four-part version (major, minor, beta and an app id) that can be copied or sent
 * through a Parcel, where each part travels as an int.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public class Version implements Parcelable {
    
    public short major;
    public short minor;
    public short beta;
    public short appId;
    
    @Override
	public String toString() {
		return "Version [major=" + major + ", minor=" + minor + ", beta="
				+ beta + ", appid=" + appId + "]";
	}

	public Version(short major, short minor, short beta, short appId) {
        this.major = major;
        this.minor = minor;
        this.beta = beta;
        this.appId= appId;
    }
    
    /**
     * Copies field by field; other must be non-null.
     */
    public Version(Version other) {
        this.major = other.major;
        this.minor = other.minor;
        this.beta = other.beta;
        this.appId = other.appId;
    }
    
    /**
     * Each short was widened to an int when written, so casting back restores the original value.
     * The read order must match writeToParcel.
     */
    private Version(Parcel in) {
        major = (short) in.readInt();
        minor = (short) in.readInt();
        beta = (short) in.readInt();
        appId = (short) in.readInt();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(beta);
        dest.writeInt(appId);        
    }
    
    /**
     * Exposes CREATOR, the factory the platform uses to rebuild Versions and Version arrays from a
     * Parcel.
     */
    public static Parcelable.Creator<Version> getCreator() {
        return CREATOR;
    }
    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        public Version createFromParcel(Parcel source) {
            return new Version(source);
        }

        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

}
