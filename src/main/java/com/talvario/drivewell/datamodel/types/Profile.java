/*
 * Account profile reply mapped from JSON. The two date fields come from snake_case keys through
 * SerializedName, while the other fields keep their Java names.
 */
package com.talvario.drivewell.datamodel.types;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Profile extends AppServerResponse {
    public String email;
    public long shortUserId;
    public String firstName;
    /**
     * A boxed Boolean, so it stays null when the reply has no such key.
     */
    public Boolean tagUser;
    @SerializedName(value = "start_recording_datetime")
    public Date startRecordingDate;
    @SerializedName(value = "expiration_datetime")
    public Date expirationDate;

    @Override
    public String toString() {
        return "Profile{" +
                "email='" + email + '\'' +
                ", shortUserId=" + shortUserId +
                ", firstName='" + firstName + '\'' +
                ", tagUser=" + tagUser +
                ", startRecordingDate=" + startRecordingDate +
                ", expirationDate=" + expirationDate +
                '}';
    }
}
