/*
 * Empty response type with no fields, used for a data upload notification.
 */
package com.talvario.drivewell.service.types;

public class NotifyDataUploadResponse {
	public NotifyDataUploadResponse() {
		;
	}
}
