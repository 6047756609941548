/*
 * Holds registration and activation details, filled in by the constructor or by chained with*
 * setters, and passes them between Android components as a Parcelable. The CREATOR rebuilds an
 * instance through the private Parcel constructor, which must read fields in exactly the order
 * writeToParcel writes them. Only six fields travel through the parcel, so username and accountId
 * come back null after a round trip.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class RegisterAndActivateRequest implements Parcelable {
    String email;
    String username;
    String enrollmentCode;
    String accountId;
    String groupId;
    String policyNumber;
    String policyIndex;
    String birthDate;

    public RegisterAndActivateRequest() {
    }

    /**
     * Sets six fields; accountId and birthDate stay null until withAccountId or withBirthdate is
     * called.
     */
    public RegisterAndActivateRequest(String email, String username, String enrollmentCode,
            String groupId, String policyNumber, String policyIndex) {
        super();
        this.email = email;
        this.username = username;
        this.enrollmentCode = enrollmentCode;
        this.groupId = groupId;
        this.policyNumber = policyNumber;
        this.policyIndex = policyIndex;
    }

    /**
     * Each with* setter changes this instance and returns it, so calls chain, e.g. new
     * RegisterAndActivateRequest().withEmail(e).withBirthdate(d).
     */
    public RegisterAndActivateRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public RegisterAndActivateRequest withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public RegisterAndActivateRequest withEnrollmentCode(String enrollmentCode) {
        this.enrollmentCode = enrollmentCode;
        return this;
    }

    public RegisterAndActivateRequest withBirthdate(String birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    public RegisterAndActivateRequest withUsername(String username) {
        this.username = username;
        return this;
    }

    public String getEmail() {
        return email;
    }


    /**
     * Static accessor returning the same CREATOR instance declared below.
     */
    public static final Parcelable.Creator<RegisterAndActivateRequest> getCreator() {
        return CREATOR;
    }

    public static final Parcelable.Creator<RegisterAndActivateRequest> CREATOR = new Parcelable.Creator<RegisterAndActivateRequest>() {
        @Override
        public RegisterAndActivateRequest createFromParcel(Parcel in) {
            return new RegisterAndActivateRequest(in);
        }

        @Override
        public RegisterAndActivateRequest[] newArray(int size) {
            return new RegisterAndActivateRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is email, enrollmentCode, birthDate, groupId, policyNumber, policyIndex, and
        // the Parcel constructor reads in that same order; reordering only one side shifts every
        // later value into the wrong field.
        parcel.writeString(email);
        parcel.writeString(enrollmentCode);
        parcel.writeString(birthDate);
        parcel.writeString(groupId);
        parcel.writeString(policyNumber);
        parcel.writeString(policyIndex);
    }

    private RegisterAndActivateRequest(Parcel in) {
        email = in.readString();
        enrollmentCode = in.readString();
        birthDate = in.readString();
        groupId = in.readString();
        policyNumber = in.readString();
        policyIndex = in.readString();
    }

    @Override
    public String toString() {
        return "RegisterAndActivateRequest{" +
                "email='" + email + '\'' +
                ", enrollmentCode='" + enrollmentCode + '\'' +
                ", birthDate='" + birthDate + '\'' +
                '}';
    }
}
