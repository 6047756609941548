/*
 * Abstract base for login and register replies. It holds the user id, session id, a new-user flag
 * and the profile, and reads the user id from the JSON key "user_id".
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.common.StringUtils;
import com.google.gson.annotations.SerializedName;

public abstract class LoginRegisterResponse extends AppServerResponse {


	@SerializedName(value = "user_id")
	public final String userID;

	public final String sessionId;

	public final boolean isNewUser;

	public final Profile profile;

	public LoginRegisterResponse(String userID, String sessionId, boolean isNewUser, Profile profile) {
		super();
		this.userID = userID;
		this.sessionId = sessionId;
		this.isNewUser = isNewUser;
		this.profile = profile;
	}

	/**
	 * Both identifiers go through StringUtils.getShortenedString rather than being printed
	 * directly; the flag and profile are printed as they are.
	 */
	@Override
	public String toString() {
		return "LoginRegisterResponse [ userID=" + StringUtils.getShortenedString(userID) + " sessionId=" + StringUtils.getShortenedString(sessionId) + ", isNewUser=" + isNewUser + ", profile=" + profile
				+ "]";
	}

}
