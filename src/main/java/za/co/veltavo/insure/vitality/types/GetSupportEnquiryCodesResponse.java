/*
 * Holds the support enquiry codes sent by the server, each a numeric code with its description.
 * The codes are mapped from the JSON names given in the annotations.
 */
package za.co.veltavo.insure.vitality.types;

import com.talvario.drivewell.types.v2.AppServerResponseV2;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetSupportEnquiryCodesResponse extends AppServerResponseV2 {

    @SerializedName("result")
    public List<SupportEnquiryCode> result;

    public static class SupportEnquiryCode {
        /**
         * Boxed Integer, so it stays null when the JSON leaves it out.
         */
        @SerializedName("clientEnquiryCd")
        public Integer clientEnquiryCd;
        @SerializedName("clientEnquiryDescr")
        public String clientEnquiryDescr;
    }

}
