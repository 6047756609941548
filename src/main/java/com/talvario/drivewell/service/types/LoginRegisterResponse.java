/*
 * Result of a login or register call: the user ID, whether the user is new, and the profile.
 */
package com.talvario.drivewell.service.types;

import com.talvario.drivewell.datamodel.types.Profile;
import com.google.gson.annotations.SerializedName;

public class LoginRegisterResponse {

	/**
	 * Gson reads and writes this field under the JSON name user_id; the other fields keep their
	 * own names.
	 */
	@SerializedName("user_id")
	public String userID;
	public boolean isNewUser;
	public Profile profile;
	public LoginRegisterResponse(String userID,boolean isNew,Profile profile){
		this.userID=userID;
		this.isNewUser=isNew;
		this.profile=profile;
	}
	@Override
	public String toString() {
		return "LoginRegisterResponse [isNewUser=" + isNewUser + ", profile="
				+ profile + "]";
	}
	
	
}
