/*
 * Carries a completion action plus a random id below 256 that names the worker thread.
 */
package com.talvario.drivewell.service.distraction;

import com.talvario.drivewell.api.CmtService;

public abstract class JobCallback {
    public final int id = CmtService.getRandom().nextInt(256);

    public abstract void onComplete();
}
