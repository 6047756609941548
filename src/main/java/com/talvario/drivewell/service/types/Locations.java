package com.talvario.drivewell.service.types;

import com.talvario.drivewell.service.Clock;
import com.talvario.drivewell.service.tuple.Location;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Locations kept in time order, oldest at the head; prune relies on this order.
 */
public class Locations { // recent locations

    private static final String TAG = "Locations";

    /**
     * Same unit as Clock.now() and loc.ts. E.g. window 60000 at now 1000000 drops every ts below
     * 940000.
     */
    final long WINDOW; // duration of locations that we maintain

    private final Deque<Location> mLoc = new ArrayDeque<Location>();

    public Locations(long window) {
        WINDOW = window;
    }

    // add to tail -- location assumed to be later in time
    public void add(Location loc) {
        if (loc == null) return;
        // Only the newest entry is compared, so a repeat of an older timestamp is still added.
        if (mLoc.size() > 0 && loc.ts == mLoc.getLast().ts) {
            return; // avoid duplicates
        }
        mLoc.addLast(loc);
        prune();
    }

    // removes expired locations from the head, stopping at the first one still inside the window
    public void prune() {
        long expirationThreshold = Clock.now() - WINDOW;
        // Stops at the first entry inside the window, so an older entry queued behind it is kept.
        for (Iterator<Location> it = mLoc.iterator(); it.hasNext();) {
            Location loc = it.next();
            if (loc.ts<expirationThreshold) {
                it.remove();
            } else {
                break;
            }
        }
    }

    public void clear() {
        mLoc.clear();
    }

    public int size() {
        prune();
        return mLoc.size();
    }
    /**
     * Returns the live deque, so changes made by the caller alter this store.
     */
    public Deque<Location> get() {
        prune();
        return mLoc;
    }

    public Location getFirst() {
        prune();
        // getFirst and getLast throw NoSuchElementException when nothing is left after pruning.
        return mLoc.getFirst();
    }

    public Location getLast() {
        prune();
        return mLoc.getLast();
    }

}
