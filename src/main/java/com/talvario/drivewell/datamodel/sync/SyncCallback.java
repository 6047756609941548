/*
 * Abstract completion hook for a Syncher pass, tagged with a small random id that serves as its
 * string form.
 */
package com.talvario.drivewell.datamodel.sync;

import com.talvario.drivewell.api.CmtService;

public abstract class SyncCallback {
    public final int id;

    public abstract void finished(boolean needsReschedule);

    public String toString() {
        return Integer.toString(id);
    }

    public SyncCallback() {
        // nextInt(256) gives 0 to 255, so two callbacks can share an id.
        id = CmtService.getRandom().nextInt(256);
    }

}
