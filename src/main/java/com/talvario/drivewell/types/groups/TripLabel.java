/*
 * Describes the user's label for one trip: the transport mode, a business-trip flag with its note,
 * a version number and the _links URLs. The label turns into JSON through GsonHelper, and generic
 * code can deserialize it via the two Type constants. Both constructors leave version and links
 * null, so those two fields only ever come from JSON.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class TripLabel implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<TripLabel>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<TripLabel>>() {}.getType();

    public Integer version;

    /**
     * A String id, unlike the Integer ids of the other group types.
     */
    public String id;
    public UserTransportationMode userTransportationMode;
    // for business trip
    public Boolean business;
    public String businessNote;

    @SerializedName("_links")
    public Link links;


    public static class Link {
        @SerializedName("self")
        public String self;
        @SerializedName("detail")
        public String detail;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}", detail, self);
        }
    }

    public TripLabel() {}

    /**
     * Sets only the user-editable values. version and links stay null, and toString prints them as
     * "null".
     */
    public TripLabel(String id, UserTransportationMode userTransportationMode, Boolean business, String businessNote) {
        this.id = id;
        this.userTransportationMode = userTransportationMode;
        this.business = business;
        this.businessNote = businessNote;
    }

    @Override
    public String toString() {
        return "TripLabel [version = "+version+", id=" + id + ", userTransportationMode="
                + userTransportationMode + ", business=" + business + ", businessNote="
                + businessNote + ", links = " + links + "]";
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        // Passes the runtime class so Gson serializes the fields of the actual object type.
        return GsonHelper.getGson().toJson(this, this.getClass());
    }

}
