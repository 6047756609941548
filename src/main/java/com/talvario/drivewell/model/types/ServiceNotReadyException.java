/*
 * Unchecked marker exception extending CmtRuntimeException, adding nothing.
 */
package com.talvario.drivewell.model.types;

public class ServiceNotReadyException extends CmtRuntimeException {
}
