/*
 * Request body pairing a reward number with a voucher code, serialized under the names rewardNo
 * and voucherCd. Both fields are package-private and final, so they are fixed at construction and
 * toString only prints them.
 */
package za.co.veltavo.insure.vitality.types;

import com.google.gson.annotations.SerializedName;

public class IssueVoucherRequest {

    @SerializedName("rewardNo")
    final int rewardNo;
    @SerializedName("voucherCd")
    final int voucherCd;


    public IssueVoucherRequest(int rewardNo, int voucherCd) {
        this.rewardNo = rewardNo;
        this.voucherCd = voucherCd;
    }

    @Override
    public String toString() {
        return "IssueVoucherRequest{" +
                "rewardNo=" + rewardNo +
                ", voucherCd=" + voucherCd +
                '}';
    }
}
