/*
 * Declares an empty request type with no fields or methods.
 */
package com.talvario.drivewell.common;

public class NotifyDataUploadRequest {
}
