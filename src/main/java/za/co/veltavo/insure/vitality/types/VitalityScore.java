/*
 * Represents one scored category with its score, maximum, title, body text and a list of element
 * scores, and can be passed through an Android Parcel. writeToParcel and the Parcel constructor
 * must keep the same field order: type, score, max, title, body, then the element list. The order
 * matters because a parcel is read back by position. Elements are written as a typed list and read
 * back through VitalityScoreElement's CREATOR.
 */
package za.co.veltavo.insure.vitality.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class VitalityScore implements Parcelable {
    public String type;
    public int score;
    public int max;
    public String title;
    public String body;
    @SerializedName("elementsList")
    public List<VitalityScoreElement> elementsList;

    public VitalityScore(String type, int score, int max, String title, String body, List<VitalityScoreElement> elementsList) {
        this.type = type;
        this.score = score;
        this.max = max;
        this.title = title;
        this.body = body;
        this.elementsList = elementsList;
    }

    @Override
    public String toString() {
        return "VitalityScore [type=" + type + ", score=" + score + ", max=" + max + ", title=" + title +
                ", body=" + body + ", elementsList=" +elementsList +"]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(score);
        dest.writeInt(max);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeTypedList(elementsList);
    }

    /**
     * Parcel uses this to rebuild instances through the Parcel constructor; newArray only
     * allocates an array of nulls of the given size.
     */
    public static Parcelable.Creator<VitalityScore> CREATOR = new Parcelable.Creator<VitalityScore>() {
        public final VitalityScore createFromParcel(Parcel source) {
            return new VitalityScore(source);
        }

        public final VitalityScore[] newArray(int size) {
            return new VitalityScore[size];
        }
    };

    public VitalityScore(Parcel in) {
        type = in.readString();
        score = in.readInt();
        max = in.readInt();
        title = in.readString();
        body = in.readString();
        // The list is created fresh before readTypedList fills it, so after unparcelling
        // elementsList is never null.
        elementsList = new ArrayList<VitalityScoreElement>();
        in.readTypedList(elementsList, VitalityScoreElement.CREATOR);
    }

}
