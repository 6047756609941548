/*
 * Carries an email address with the start and end dates of a business trip report, all set once by
 * the constructor. toString prints all three, with the dates in Date's default string form.
 */
package za.co.veltavo.insure.vitality.types;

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
