/*
 * Score for one category, with its maximum, title, body and per-element breakdown, which can pass
 * between Android components as a Parcelable. The Parcel constructor must read the fields in
 * exactly the order writeToParcel writes them: type, score, max, title, body, then the element
 * list.
 */
package za.co.veltavo.insure.drivingapp.types;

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
		return "VitalityScore [type=" + type + ", score=" + score + ", max=" + max + ", title=" + title + ", body=" + body + ", elementsList=" + elementsList + "]";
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
	 * Android uses this to rebuild instances from a Parcel. The element list is rebuilt the same
	 * way through VitalityScoreElement.CREATOR.
	 */
	public static Parcelable.Creator<VitalityScore> CREATOR = new Parcelable.Creator<VitalityScore>() {
		public final VitalityScore createFromParcel(Parcel in) {
			return new VitalityScore(in);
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
		// A fresh list is created first because readTypedList fills an existing list instead of
		// returning one.
		elementsList = new ArrayList<VitalityScoreElement>();
		in.readTypedList(elementsList, VitalityScoreElement.CREATOR);
	}

}
