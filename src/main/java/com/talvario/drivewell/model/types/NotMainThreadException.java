package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.CmtRuntimeException;

/**
 * This exception can be thrown if you are calling a method that requires the main thread, but you are not on the main thread
 * This is as opposed to {@link android.os.NetworkOnMainThreadException} which is thrown if you
 * are doing network on the main thread where you shouldn't be.
 */
public class NotMainThreadException extends CmtRuntimeException {
}
