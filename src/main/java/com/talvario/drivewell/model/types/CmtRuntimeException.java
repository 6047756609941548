/*
 * Unchecked counterpart of CmtException, adding no fields or constructors.
 */
package com.talvario.drivewell.model.types;

public class CmtRuntimeException extends RuntimeException {

}
