/*
 * Immutable holder for a single Firebase token string.
 */
package za.co.veltavo.insure.drivingapp.types;

public class FirebaseToken {
	public final String token;

	public FirebaseToken(String token) {
		this.token = token;
	}
}
