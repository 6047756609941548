package com.talvario.drivewell.model.types;

/**
 * Body of update_profile that sets (or, with null, removes) the profile photo, a Base64 PNG.
 */
public class ProfilePhotoRequest {
    public String photo;

    public ProfilePhotoRequest(String photo) {
        this.photo = photo;
    }
}
