package com.talvario.drivewell.service.types;

/**
 * Carries no fields; the type alone identifies the request.
 */
public class NotifyDataUploadRequest {

	// no params, but making them explicit
	public NotifyDataUploadRequest() {
		;
	}
}
