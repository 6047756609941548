/*
 * A Profile subtype whose Parcel form is empty. writeToParcel writes nothing, and its own CREATOR
 * builds an instance without reading, so every field comes back at the default left by Profile's
 * no-arg constructor.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfilePhotoResponse extends Profile {
    // No fields are read from or written to the parcel for this response
    public ProfilePhotoResponse(Parcel pc) {
    }

    /**
     * Hides Profile.CREATOR, so unparceling this class never reads Profile's field sequence.
     */
    public static Parcelable.Creator<ProfilePhotoResponse> CREATOR =
            new Parcelable.Creator<ProfilePhotoResponse>() {
                public ProfilePhotoResponse createFromParcel(Parcel pc) {
                    return new ProfilePhotoResponse(pc);
                }
                public ProfilePhotoResponse[] newArray(int size) {
                    return new ProfilePhotoResponse[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
