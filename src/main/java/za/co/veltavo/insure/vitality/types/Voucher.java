/*
 * Describes one voucher as read from JSON: its code, description, value text, image code, serial
 * number, image URL, and group code and description. All fields are final and set only through the
 * constructor, and toString prints each of them.
 */
package za.co.veltavo.insure.vitality.types;

import com.google.gson.annotations.SerializedName;

public class Voucher {

    @SerializedName("voucherCd")
    public final int voucherCd;
    /**
     * Lacking a SerializedName, it is matched under the Gson instance's field naming rule, which
     * by default is the field name itself.
     */
    public final String description;
    @SerializedName("valueDescription")
    public final String valueDescription;
    @SerializedName("imageCd")
    public final int imageCd;
    @SerializedName("serialNo")
    public final String serialNo;
    @SerializedName("imageUrl")
    public final String imageUrl;
    @SerializedName("voucherGroupCd")
    public final int voucherGroupCd;
    @SerializedName("groupDescription")
    public final String groupDescription;

    /**
     * Every value is stored as given with no checks, so any of the string fields may be null.
     */
    public Voucher(int voucherCd, String description, String valueDescription, int imageCd,
                   String serialNo, String imageUrl, int voucherGroupCd, String groupDescription) {
        this.voucherCd = voucherCd;
        this.description = description;
        this.valueDescription = valueDescription;
        this.imageCd = imageCd;
        this.serialNo = serialNo;
        this.imageUrl = imageUrl;
        this.voucherGroupCd = voucherGroupCd;
        this.groupDescription = groupDescription;
    }

    @Override
    public String toString() {
        return "Voucher{" +
                "voucherCd=" + voucherCd +
                ", description='" + description + '\'' +
                ", valueDescription='" + valueDescription + '\'' +
                ", imageCd=" + imageCd +
                ", serialNo=" + serialNo +
                ", imageUrl='" + imageUrl + '\'' +
                ", voucherGroupCd=" + voucherGroupCd +
                ", groupDescription='" + groupDescription + '\'' +
                '}';
    }
}
