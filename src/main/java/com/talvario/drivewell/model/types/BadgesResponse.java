/*
 * Server reply holding a list of badges; two replies are equal when their lists match element by
 * element in order under Badge.equals.
 */
package com.talvario.drivewell.model.types;

import java.util.Iterator;
import java.util.List;

public class BadgesResponse extends AppServerResponse {

    public static String TAG = "BadgesResponse";

    public List<Badge> badges;

    @Override
    public String toString() {
        return "BadgesResponse{" +
                "badges=" + badges +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BadgesResponse that = (BadgesResponse) o;

        // Two null lists are equal, a null and a non-null list are not, and unequal sizes return
        // early, so b.next() never runs past the end during the pairwise walk.
        if (that.badges == null && badges == null) return true;
        if (that.badges == null || badges == null) return false;
        if (that.badges.size() != badges.size()) return false;

        Iterator<Badge> a = badges.iterator();
        Iterator<Badge> b = that.badges.iterator();
        while (a.hasNext()) {
            if (!a.next().equals(b.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return badges != null ? badges.hashCode() : 0;
    }
}
