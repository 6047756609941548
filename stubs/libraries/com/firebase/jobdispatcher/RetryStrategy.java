/* Stand-in for Firebase JobDispatcher's RetryStrategy (see FirebaseJobDispatcher). */
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    final int policy;
    final int initialBackoff;
    final int maximumBackoff;

    RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        this.policy = policy;
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /** Seconds to wait before the given (1-based) retry. */
    int backoffSeconds(int attempt) {
        long backoff = policy == RETRY_POLICY_EXPONENTIAL
                ? (long) initialBackoff << Math.min(attempt - 1, 20)
                : (long) initialBackoff * attempt;
        return (int) Math.min(backoff, maximumBackoff);
    }
}
