/*
 * Response type for a business trip report, adding nothing to AppServerResponse.
 */
package za.co.veltavo.insure.drivingapp.types;

import com.talvario.drivewell.model.types.AppServerResponse;

public class BusinessTripReportResponse extends AppServerResponse {
}
