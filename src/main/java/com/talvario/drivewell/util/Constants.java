/*
 * Holds one shared string constant used as a variant identifier.
 */
package com.talvario.drivewell.util;

public class Constants {

    public static final String VITALITY_VARIANT = "vu1";
}
