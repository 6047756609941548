/*
 * Request body naming one reward by its number, serialized as rewardNo. The number is fixed at
 * construction, and toString prints it.
 */
package za.co.veltavo.insure.vitality.types;

import com.google.gson.annotations.SerializedName;

public class GetVouchersRequest {

    @SerializedName("rewardNo")
    final int rewardNo;

    public GetVouchersRequest(int rewardNo) {
        this.rewardNo = rewardNo;
    }

    @Override
    public String toString() {
        return "GetVouchersRequest{" +
                "rewardNo=" + rewardNo +
                '}';
    }
}
