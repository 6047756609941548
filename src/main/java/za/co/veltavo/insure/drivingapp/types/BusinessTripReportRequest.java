/*
 * Holds the email address and the start and end dates for a business trip report request, with a
 * readable toString.
 */
package za.co.veltavo.insure.drivingapp.types;

import java.util.Date;

public class BusinessTripReportRequest {
    public String email;
    public Date startDate;
    public Date endDate;

    public BusinessTripReportRequest(String email, Date startDate, Date endDate) {
        this.email = email;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        return "BusinessTripReport{" +
                "email='" + email + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
