/*
 * Keeps, for each tag, the time until which connections to it are refused, and checks a tag
 * against that time. Times are stored in TagDb as absolute millisecond timestamps from
 * Clock.now(), so a block lasts across instances and callers compare against the same clock. One
 * shared instance is created lazily by getInstance.
 */
package com.talvario.drivewell.service.tag;

import android.content.Context;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.Clock;

/**
 * Provide an interface to update and check if a tag's connection should be blacklisted.
 *
 */
public class TagBlacklistManager {
    private static TagBlacklistManager instance;
    private final String tag = getClass().getSimpleName();
    private final TagDb tagDb;

    private TagBlacklistManager(Context context) {
        this.tagDb = TagDb.get(context);
    }

    public synchronized static TagBlacklistManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used to open TagDb; contexts passed on later
            // calls are ignored.
            instance = new TagBlacklistManager(context);
        }
        return instance;
    }

    /**
     * Re-blacklisting a tag overwrites its stored expiry, so a shorter delay can shorten an active
     * block. The log line is only written when the tag is not already blocked, so repeated calls
     * during a block stay quiet.
     */
    protected void blacklistTag(String tagId, int delaySeconds) {
        if (!isBlacklisted(tagId)) {
            CLog.i(tag, String.format("Blacklisting tag %s for %d seconds ", tagId, delaySeconds));
        }

        // Expiry is absolute: with now = 1,000,000 ms and delaySeconds = 30 the stored value is
        // 1,030,000.
        long blacklistTime = Clock.now() + (delaySeconds * 1000);
        tagDb.setTagConnectionBlacklistTime(tagId, blacklistTime);
    }

    protected boolean isBlacklisted(String tagId) {
        long blacklistTime = tagDb.getTagConnectionBlacklistTime(tagId);
        long now = Clock.now();
        // A stored time of 0 is treated as never blacklisted.
        if (blacklistTime == 0) {
            return false;
        }
        // Blocked only strictly before the expiry; at or after it the tag counts as free again, so
        // no cleanup of stale entries is needed.
        if (now < blacklistTime) {
            return true;
        } else {
            return false;
        }
    }
}
