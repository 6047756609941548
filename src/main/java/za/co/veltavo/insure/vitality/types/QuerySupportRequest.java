/*
 * Mutable support query with an email, enquiry code and message. Its fields are set one by one
 * after the no-argument constructor, and toString renders it as JSON.
 */
package za.co.veltavo.insure.vitality.types;

import com.talvario.drivewell.datamodel.GsonHelper;

public class QuerySupportRequest {
    public String email;
    public Integer enquiry_code;
    public String message;

    public QuerySupportRequest() {
    }

    @Override
    public String toString() {
        return GsonHelper.getGson().toJson(this);
    }
}
