/*
 * Reply to deauthorising a device, adding no fields to the base response.
 */
package com.talvario.drivewell.model.types;

public class DeauthorizeDeviceResponse extends AppServerResponse {

}
