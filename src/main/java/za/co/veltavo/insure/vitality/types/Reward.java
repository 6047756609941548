/*
 * Describes one reward as read from JSON: its goal, reward number and code, image, description,
 * reward and expiry dates, status, and an optional voucher. All fields are final and set only by
 * the constructor. isVoucher tells a voucher reward apart from any other, and toString prints
 * every field.
 */
package za.co.veltavo.insure.vitality.types;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Reward {

    @SerializedName("goalCd")
    public final int goalCd;
    @SerializedName("goalDescription")
    public final String goalDescription;
    @SerializedName("rewardNo")
    public final int rewardNo;
    @SerializedName("rewardCd")
    public final int rewardCd;
    @SerializedName("imageCd")
    public final int imageCd;
    @SerializedName("rewardDescription")
    public final String rewardDescription;
    @SerializedName("rewardDate")
    public final Date rewardDate;
    @SerializedName("expiryDate")
    public final Date expiryDate;
    @SerializedName("statusCd")
    public final int statusCd;
    @SerializedName("statusDescription")
    public final String statusDescription;
    @SerializedName("imageUrl")
    public final String imageUrl;
    /**
     * Null for a reward that is not a voucher; isVoucher depends only on this field.
     */
    @SerializedName("voucherDetails")
    public final Voucher voucherDetails;

    /**
     * Arguments follow field order, and each value is stored as given with no checks, so strings,
     * dates and voucherDetails may be null.
     */
    public Reward(int goalCd, String goalDescription, int rewardNo, int rewardCd, int imageCd, String rewardDescription, Date rewardDate, Date expiryDate, int statusCd, String statusDescription, String imageUrl, Voucher voucherDetails) {
        this.goalCd = goalCd;
        this.goalDescription = goalDescription;
        this.rewardNo = rewardNo;
        this.rewardCd = rewardCd;
        this.imageCd = imageCd;
        this.rewardDescription = rewardDescription;
        this.rewardDate = rewardDate;
        this.expiryDate = expiryDate;
        this.statusCd = statusCd;
        this.statusDescription = statusDescription;
        this.imageUrl = imageUrl;
        this.voucherDetails = voucherDetails;
    }

    /**
     * True exactly when voucherDetails is non-null. The active rewards card counts such items as
     * vouchers and every other item as a reward.
     */
    public boolean isVoucher() {
        return voucherDetails != null;
    }

    @Override
    public String toString() {
        return "Reward{" +
                "goalCd=" + goalCd +
                ", goalDescription='" + goalDescription + '\'' +
                ", rewardNo=" + rewardNo +
                ", rewardCd=" + rewardCd +
                ", imageCd=" + imageCd +
                ", rewardDescription='" + rewardDescription + '\'' +
                ", rewardDate=" + rewardDate +
                ", expiryDate=" + expiryDate +
                ", statusCd=" + statusCd +
                ", statusDescription='" + statusDescription + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", voucherDetails=" + voucherDetails +
                '}';
    }
}
