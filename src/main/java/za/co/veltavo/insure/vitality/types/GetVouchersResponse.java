/*
 * Holds the vouchers returned by a voucher lookup in a final list set once by the constructor. The
 * list may be null, and toString prints it as given.
 */
package za.co.veltavo.insure.vitality.types;

import com.talvario.drivewell.types.v2.AppServerResponseV2;

import java.util.List;

public class GetVouchersResponse extends AppServerResponseV2 {

    public final List<Voucher> result;

    public GetVouchersResponse(List<Voucher> result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "GetVouchersResponse{" +
                ", result=" + result +
                '}';
    }
}
