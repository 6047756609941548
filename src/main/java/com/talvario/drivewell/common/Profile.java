/*
 * Holds the user's profile fields; toString prints all of them except tagUser.
 */
package com.talvario.drivewell.common;

public class Profile {

	public String email;
	public long shortUserId;
	public String firstName;
	public Boolean tagUser;

	@Override
	public String toString() {
		return "Profile{" +
				"email=\'" + email + '\'' +
				", shortUserId=" + shortUserId +
				", firstName=\'" + firstName + '\'' +
				'}';
	}
}
