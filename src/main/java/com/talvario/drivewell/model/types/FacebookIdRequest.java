package com.talvario.drivewell.model.types;

/**
 * Body of update_profile that links a Facebook account.
 */
public class FacebookIdRequest {
    public String facebookToken;
}
