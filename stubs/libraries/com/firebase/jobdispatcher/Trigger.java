/* Stand-in for Firebase JobDispatcher's Trigger (see FirebaseJobDispatcher). */
package com.firebase.jobdispatcher;

public final class Trigger {
    /**
     * NOW is a window of zero to thirty seconds here, not the library's immediate trigger.
     */
    public static final JobTrigger.ExecutionWindowTrigger NOW = new JobTrigger.ExecutionWindowTrigger(0, 30);

    private Trigger() {
    }

    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Invalid execution window");
        }
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
