/*
 * Checked exception carrying a message for upload failures, thrown by AwsS3Uploader.uploadFile.
 */
package com.talvario.drivewell.service.aws;

public class UploaderException extends Exception {
    public UploaderException(String errMsg) {
        super(errMsg);
    }
}
