/*
 * Carries the list of vouchers from an issue-voucher response in a final field set by the
 * constructor. toString prints the list as given, null included.
 */
package za.co.veltavo.insure.vitality.types;

import com.talvario.drivewell.types.v2.AppServerResponseV2;

import java.util.List;

public class IssueVoucherResponse extends AppServerResponseV2 {

    public final List<Voucher> result;

    public IssueVoucherResponse(List<Voucher> result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "IssueVoucherResponse{" +
                ", result=" + result +
                '}';
    }
}
