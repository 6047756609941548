/*
 * Declares one upload call taking a provider type and a file, which can fail with
 * UploaderException.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.service.aws.UploaderException;

import java.io.File;

public interface FileUploader {
	boolean uploadFile(int cloudProviderType, File file) throws UploaderException;

}
