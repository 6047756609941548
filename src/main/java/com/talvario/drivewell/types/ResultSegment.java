/*
 * Holds one page of results of type T, with the total count, the next and previous page links, and
 * a self link read from the JSON key _links.
 */
package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResultSegment<T> {

    public int count;
    public String next;
    public String previous;
    public List<T> results;
    @SerializedName("_links")
    Link links;

    public static class Link {
        @SerializedName("self")
        public String self;
        public String toString() {
            return String.format("{ self = '%s'}", self);
        }
    }

    public String toString() {
        return String.format("{count = %d, next = '%s', previous = '%s', results = %s, _links = %s}", this.count, this.next, this.previous, this.results, this.links);
    }
}
