/*
 * Carries a fetch outcome back to the job: whether to retry, and whether the configuration
 * changed, which is null when the fetch did not succeed.
 */
package com.talvario.drivewell.service.config;

public class ConfigFetchResult {
    final boolean needsReschedule;
    final Boolean isChanged;

    ConfigFetchResult(boolean needsReschedule, Boolean isChanged) {
        this.isChanged = isChanged;
        this.needsReschedule = needsReschedule;
    }

    @Override
    public String toString() {
        return "ConfigFetchResult{" +
                "needsReschedule=" + needsReschedule +
                ", isChanged=" + isChanged +
                '}';
    }
}
