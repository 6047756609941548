/*
 * Adds no fields or methods to AppServerResponse; it exists only as a distinct type.
 */
package za.co.veltavo.insure.vitality.types;

import com.talvario.drivewell.model.types.AppServerResponse;

public class BusinessTripReportResponse extends AppServerResponse {
}
