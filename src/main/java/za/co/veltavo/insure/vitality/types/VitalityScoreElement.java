/*
 * Represents one named part of a score with its value and maximum, and can be passed through an
 * Android Parcel. writeToParcel writes name, score and max in that order, and the Parcel
 * constructor reads them back in the same order, so the two must change together. VitalityScore's
 * parcel code relies on CREATOR to rebuild each element of its list.
 */
package za.co.veltavo.insure.vitality.types;

import android.os.Parcel;
import android.os.Parcelable;

public class VitalityScoreElement implements Parcelable {
    public String name;
    public int score;
    public int max;

    public VitalityScoreElement(String name, int score, int max) {
        this.name = name;
        this.score = score;
        this.max = max;
    }

    @Override
    public String toString() {
        return "VitalityScoreElement [name=" + name + ", score=" + score + ", max=" + max + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(score);
        dest.writeInt(max);
    }

    public static Parcelable.Creator<VitalityScoreElement> CREATOR = new Parcelable.Creator<VitalityScoreElement>() {
        public final VitalityScoreElement createFromParcel(Parcel source) {
            return new VitalityScoreElement(source);
        }

        public final VitalityScoreElement[] newArray(int size) {
            return new VitalityScoreElement[size];
        }
    };

    public VitalityScoreElement(Parcel in) {
        name = in.readString();
        score = in.readInt();
        max = in.readInt();
    }

}
