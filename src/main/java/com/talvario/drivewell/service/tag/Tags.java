/*
 * Carries a list of Tag objects across a Parcel: writeToParcel writes the list, and CREATOR
 * rebuilds it through the Parcel constructor, which reads into a fresh ArrayList.
 */
package com.talvario.drivewell.service.tag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Tags implements Parcelable {
    public List<Tag> tags;

    public Tags(List<Tag> list_) {
        tags = list_;
    }

    @Override
    public String toString() {
        return "Tags [tags=" + tags + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest,
                              int flags) {
        dest.writeList(tags);
    }

    public static Parcelable.Creator<Tags> CREATOR = new Parcelable.Creator<Tags>()
    {
        public Tags createFromParcel(Parcel p) {
            return new Tags(p);
        }

        public Tags[] newArray(int size) {
            return new Tags[size];
        }
    };

    /**
     * Reads back the single list writeToParcel wrote; any added field must be written and read in
     * the same order.
     */
    public Tags(Parcel p) {
        super();
        tags = new ArrayList<>();
        p.readList(tags, null);
    }
}
