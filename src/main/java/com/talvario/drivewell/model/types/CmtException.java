/*
 * Abstract checked-exception base for the app's own errors, with no added state.
 */
package com.talvario.drivewell.model.types;

public abstract class CmtException extends Exception {

}
