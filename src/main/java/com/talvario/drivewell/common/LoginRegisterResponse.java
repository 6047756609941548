/*
 * Login or registration reply carrying the user id, whether the user is new, and the profile.
 */
package com.talvario.drivewell.common;

import com.google.gson.annotations.SerializedName;

public class LoginRegisterResponse {
	/**
	 * Gson reads and writes this field under the JSON key user_id.
	 */
	@SerializedName("user_id") public String userID;
	public boolean isNewUser;
	public Profile profile;
	public LoginRegisterResponse(String userID, boolean isNewUser, Profile profile) {
		super();
		this.userID = userID;
		this.isNewUser = isNewUser;
		this.profile = profile;
	}
	@Override
	public String toString() {
		// The log text omits userID.
		return "LoginRegisterResponse [isNewUser=" + isNewUser + ", profile="
				+ profile + "]";
	}

}
