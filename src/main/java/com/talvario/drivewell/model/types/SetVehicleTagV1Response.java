/*
 * Deprecated response holding a package-private vehicles list, with three named code strings such
 * as TAG_ALREADY_IN_USE.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

@Deprecated
public class SetVehicleTagV1Response extends AppServerResponse {
    public static String TAG_ALREADY_IN_USE = "TAG_ALREADY_IN_USE";
    public static String UNKNOWN_TAG = "UNKNOWN_TAG";
    public static String VEHICLEID_NOT_IN_ALLOWLIST = "VEHICLEID_NOT_IN_ALLOWLIST";


    List<VehicleV1> vehicles;

}
