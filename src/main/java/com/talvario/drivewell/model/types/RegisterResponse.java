/*
 * Register response adding nothing to LoginRegisterResponse; all four constructor values pass
 * straight through.
 */
package com.talvario.drivewell.model.types;

public class RegisterResponse extends LoginRegisterResponse {
	public RegisterResponse(String token, String error, boolean obsoletePolicy, Profile profile) {
		super(token, error, obsoletePolicy, profile);
	}
}
