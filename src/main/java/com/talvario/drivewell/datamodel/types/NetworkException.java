package com.talvario.drivewell.datamodel.types;

public class NetworkException extends Exception {
	/**
	 * The http code returned in the response.
	 */
	public int httpCode;

	/**
	 * No message is passed up to Exception, so getMessage() returns null; the code is only visible
	 * through httpCode and toString.
	 */
	public NetworkException(int httpCode) {
		this.httpCode = httpCode;
	}

	@Override
	public String toString() {
		return "NetworkException{" +
				"httpCode=" + httpCode +
				'}';
	}
}
