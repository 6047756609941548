/*
 * Exception type that adds nothing to CmtRuntimeException, so callers can tell it apart only by
 * its type.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.CmtRuntimeException;

public class BusNotRegisteredException extends CmtRuntimeException {

}
