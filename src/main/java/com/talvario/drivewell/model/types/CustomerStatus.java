/*
 * Deprecated two-value customer status: trial or policy holder.
 */
package com.talvario.drivewell.model.types;

@Deprecated
public enum CustomerStatus {
    Trial,
    PolicyHolder
}
