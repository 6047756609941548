/*
 * Holds one user profile field as Gson maps it from JSON: its name, value, visibility string,
 * owner id and record id. It implements Selectable so generic code can deserialize a single field
 * or a ResultSegment of fields through the two Type constants. getSelfUrl takes the item's own URL
 * from the nested _links object.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.datamodel.GsonHelper;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ProfileField implements Selectable {

    /**
     * Each anonymous TypeToken subclass captures its full generic type, so Gson can build
     * ResultSegment<ProfileField> even though generics are erased at runtime.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<ProfileField>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<ProfileField>>() {
    }.getType();

    public String field_value;
    public String field_name;
    public String access_type;
    public Integer user_id;
    public Integer id;

    @SerializedName("_links")
    Link links;

    public static enum ACCESS_TYPE {
        PRIVATE,
        PUBLIC,
        FAMILY
    }

    public static enum DEFAULT_FIELDS_NAMES {
        email,
        first_name,
        last_name,
        mobile,
        gender,
        province,
        photo_url,
        username,
        user_state, city, zip, birth_date
    }

    /**
     * The detail link wins over self. The result is null when _links is absent or when both
     * entries are null.
     */
    public String getSelfUrl() {
        if (links != null) {
            if (links.detail != null) {
                return links.detail;
            } else if (links.self != null) {
                return links.self;
            }
        } else {
            return null;
        }
        return null;
    }

    @Override
    public int getId() {
        // Unboxes id, so a field whose JSON had no id throws NullPointerException here.
        return id;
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
        return GsonHelper.getGson().toJson(this, this.getClass());
    }

    @Override
    public String toString() {
        return String.format("{id = %s, user_id = %s, field_name = '%s', field_value = '%s', access_type = '%s', _links = %s}"
                , id, user_id, field_name, field_value, access_type, links);
    }

    public static class Link {
        @SerializedName("detail")
        public String detail;
        public String self;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}", detail, self);
        }
    }
}
