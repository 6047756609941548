/*
 * One named part of a VitalityScore, holding its score and maximum, and parcelable so it can
 * travel inside a VitalityScore's element list.
 */
package za.co.veltavo.insure.drivingapp.types;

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
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(score);
		out.writeInt(max);
	}

	public static Parcelable.Creator<VitalityScoreElement> CREATOR = new Parcelable.Creator<VitalityScoreElement>() {
		public final VitalityScoreElement createFromParcel(Parcel in) {
			return new VitalityScoreElement(in);
		}

		public final VitalityScoreElement[] newArray(int size) {
			return new VitalityScoreElement[size];
		}
	};

	/**
	 * Reads name, score and max in the order writeToParcel writes them. Changing one order without
	 * the other would put values into the wrong fields.
	 */
	public VitalityScoreElement(Parcel in) {
		name = in.readString();
		score = in.readInt();
		max = in.readInt();
	}

}
