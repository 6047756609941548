/*
 * Holds a user's account record as a server response type: names, contact and location fields,
 * policy and group identifiers, enrollment and activation codes, gender, dates, flags and customer
 * type. Gson can fill it, and the annotated date fields are taken from snake_case keys. It
 * round-trips through Android Parcels, with the Parcel constructor and writeToParcel walking the
 * same field sequence, so the two must always change together. toString builds log text with the
 * token masked, and it chooses its field set by whether a vehicle make is present.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.datamodel.util.ParcelUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Profile extends AppServerResponse implements Parcelable {
    public String username;
    public String firstName;
    public String lastName;
    public String namePrimary;
    public String nameSecondary;
    public String groupId;
    public String policyNumber;
    public String zaId;
    public String regToken;
    public String email;
    public String mobile;
    public String province;
    public String photoUrl;
    public String facebookToken;
    public String zip;
    public String city;
    public String user_state;
    public String opaqueUserId;
    public String accountId;
    public String enrollmentCode;
    public String activationCode;
    public String driverLicense;
    public Gender gender;
    public Date birthDate;
    public Integer ageRange;
    /**
     * The primary vehicle fields and hasFacebook are neither written to nor read from a Parcel, so
     * they come back null after a round trip.
     */
    public String primaryVehicleRegistration;
    public String primaryVehicleMake;
    public String primaryVehicleFuel;
    public String primaryVehicleTransmission;
    public Float primaryVehicleEngineCapacity;

    public Boolean hasFacebook;
    @SerializedName("registration_datetime")
    public Date registrationDate;
    @SerializedName("effective_datetime")
    public Date effectiveDate;
    @SerializedName("expiration_datetime")
    public Date expirationDate;
    @SerializedName("start_recording_datetime")
    public Date startRecordingDate;
    public Boolean twScoring;

    public Boolean sharingWithFbAutoFriends;

    @SerializedName("freeze_score_datetime")
    public Date freezeScoreDate;

    public Boolean tagUser;

    public Boolean getDriveRecordingSchedule;

    public String customerKey;

    /**
     * This is a primitive, so it defaults to false and always has a value, unlike the Boolean
     * flags that can be null.
     */
    public boolean allowTagLinkingSkip = false;

    public String policyIndex;

    public String handleSuffix;

    /**
     * This is a primitive long, carried with writeLong/readLong, and it reads 0 when never set.
     */
    public long shortUserId;

    @Deprecated
    public String customerMode;

    public CustomerType customerType;

    @Override
    public String toString() {
        // Two log layouts. With a vehicle make set, the text adds make, fuel, transmission and
        // engine capacity. Without one, it adds twScoring, groupId, customerKey, policyNumber and
        // policyIndex instead. Both layouts print facebookToken as *** when it is set and null
        // otherwise, so the token value never reaches this text.
        if (primaryVehicleMake != null) {
            return "Profile [username=" + username
                    + ", firstName=" + firstName
                    + ", lastName=" + lastName
                    + ", gender=" + gender
                    + ", zaId=" + zaId
                    + ", email=" + email
                    + ", mobile=" + mobile
                    + ", zip=" + zip
                    + ", city=" + city
                    + ", user_state=" + user_state
                    + ", birthDate=" + birthDate
                    + ", opaqueUserId=" + opaqueUserId
                    + ", province=" + province
                    + ", hasFacebook=" + hasFacebook
                    + ", expirationDate=" + expirationDate
                    + ", startRecordingDate=" + startRecordingDate
                    + ", registrationDate=" + registrationDate
                    + ", freezeScoreDate = " + freezeScoreDate
                    + ", isSuccess=" + isSuccess
                    + ", isCached=" + isCached()
                    + ", photoUrl=" + photoUrl
                    + ", make=" + primaryVehicleMake
                    + ", fuel=" + primaryVehicleFuel
                    + ", trans=" + primaryVehicleTransmission
                    + ", cap=" + primaryVehicleEngineCapacity
                    + ", facebookToken=" + (facebookToken == null ? null : "***")
                    + ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends
                    + ", getDriveRecordingSchedule=" + getDriveRecordingSchedule
                    + "]";
        }

        return "Profile [username=" + username +
                ", firstName=" + firstName +
                ", lastName=" + lastName +
                ", gender=" + gender +
                ", zaId=" + zaId +
                ", email=" + email +
                ", mobile=" + mobile +
                ", zip=" + zip +
                ", city=" + city +
                ", user_state=" + user_state +
                ", birthDate=" + birthDate +
                ", opaqueUserId=" + opaqueUserId +
                ", province=" + province +
                ", hasFacebook=" + hasFacebook +
                ", expirationDate=" + expirationDate +
                ", startRecordingDate=" + startRecordingDate +
                ", registrationDate=" + registrationDate +
                ", freezeScoreDate = " + freezeScoreDate +
                ", isSuccess=" + isSuccess +
                ", isCached=" + isCached() +
                ", photoUrl=" + photoUrl +
                ", twScoring=" + twScoring +
                ", facebookToken=" + (facebookToken == null ? null : "***") +
                ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends +
                ", groupId=" + groupId +
                ", customerKey=" + customerKey +
                ", policyNumber=" + policyNumber +
                ", policyIndex=" + policyIndex +
                ", getDriveRecordingSchedule=" + getDriveRecordingSchedule +
                "]";
    }

    /**
     * Leaves every field at its default; ProfilePhotoResponse's constructor reaches this one
     * implicitly.
     */
    public Profile() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, which differs from declaration
     * order: policyIndex follows policyNumber, and enrollmentCode comes before zaId. Insert new
     * fields by following writeToParcel, not the field list. No base-class state is read here.
     */
    public Profile(Parcel pc) {
        username = pc.readString();
        firstName = pc.readString();
        lastName = pc.readString();
        namePrimary = pc.readString();
        nameSecondary = pc.readString();
        groupId = pc.readString();
        policyNumber = pc.readString();
        policyIndex = pc.readString();
        enrollmentCode = pc.readString();
        zaId = pc.readString();
        regToken = pc.readString();
        email = pc.readString();
        mobile = pc.readString();
        province = pc.readString();
        photoUrl = pc.readString();
        facebookToken = pc.readString();
        zip = pc.readString();
        city = pc.readString();
        user_state = pc.readString();
        opaqueUserId = pc.readString();

        // -1 marks an unset gender, 1 is male, anything else female
        int genderInt = pc.readInt();
        if (genderInt == -1) {
            this.gender = null;
        } else {
            this.gender = genderInt == 1 ? Gender.male : Gender.female;

        }
        // Date, Boolean and Integer fields go through ParcelUtils helpers. Each read must sit at
        // the same position as its matching ParcelUtils write in writeToParcel.
        registrationDate = ParcelUtils.readDate(pc);
        effectiveDate = ParcelUtils.readDate(pc);
        expirationDate = ParcelUtils.readDate(pc);
        startRecordingDate = ParcelUtils.readDate(pc);
        birthDate = ParcelUtils.readDate(pc);
        freezeScoreDate = ParcelUtils.readDate(pc);
        handleSuffix = pc.readString();
        customerMode = pc.readString();
        customerKey = pc.readString();
        // Uses CustomerType's class loader so its CREATOR can be found; a null written on the
        // other side reads back as null.
        customerType = pc.readParcelable(CustomerType.class.getClassLoader());
        tagUser = ParcelUtils.readBoolean(pc);
        twScoring = ParcelUtils.readBoolean(pc);
        sharingWithFbAutoFriends = ParcelUtils.readBoolean(pc);
        getDriveRecordingSchedule = ParcelUtils.readBoolean(pc);
        allowTagLinkingSkip = ParcelUtils.readBoolean(pc);
        accountId = pc.readString();
        shortUserId = pc.readLong();
        driverLicense = pc.readString();
        activationCode = pc.readString();
        ageRange = ParcelUtils.readInteger(pc);
    }
    
    /**
     * Lets Android rebuild a Profile from a Parcel through the Parcel constructor; newArray
     * returns a typed array of nulls.
     */
    public static Parcelable.Creator<Profile> CREATOR = 
                                              new Parcelable.Creator<Profile>() {
        public Profile createFromParcel(Parcel pc) {
            return new Profile(pc);
        }
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    /**
     * 0 signals that the flattened form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(namePrimary);
        dest.writeString(nameSecondary);
        dest.writeString(groupId);
        dest.writeString(policyNumber);
        dest.writeString(policyIndex);
        dest.writeString(enrollmentCode);
        dest.writeString(zaId);
        dest.writeString(regToken);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(province);
        dest.writeString(photoUrl);
        dest.writeString(facebookToken);
        dest.writeString(zip);
        dest.writeString(city);
        dest.writeString(user_state);
        dest.writeString(opaqueUserId);
        // Mirrors the gender read: null is written as -1, male as 1 and any other gender as 0, and
        // the read side turns 0 back into female.
        if (gender == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(gender == Gender.male ? 1 : 0);
        }
        // The same six dates in the same order the Parcel constructor reads them.
        ParcelUtils.writeDate(dest, registrationDate);
        ParcelUtils.writeDate(dest, effectiveDate);
        ParcelUtils.writeDate(dest, expirationDate);
        ParcelUtils.writeDate(dest, startRecordingDate);
        ParcelUtils.writeDate(dest, birthDate);
        ParcelUtils.writeDate(dest, freezeScoreDate);
        dest.writeString(handleSuffix);
        dest.writeString(customerMode);
        dest.writeString(customerKey);
        dest.writeParcelable(customerType, flags);
        // The boolean flags keep their read order. The primitive allowTagLinkingSkip is boxed for
        // the helper.
        ParcelUtils.writeBoolean(dest, tagUser);
        ParcelUtils.writeBoolean(dest, twScoring);
        ParcelUtils.writeBoolean(dest, sharingWithFbAutoFriends);
        ParcelUtils.writeBoolean(dest, getDriveRecordingSchedule);
        ParcelUtils.writeBoolean(dest, allowTagLinkingSkip);
        dest.writeString(accountId);
        dest.writeLong(shortUserId);
        dest.writeString(driverLicense);
        dest.writeString(activationCode);
        ParcelUtils.writeInteger(dest, ageRange);


    }
}
