/*
 * Immutable request to claim a reward by id; the value and balance are boxed Floats, so either one
 * can be null.
 */
package com.talvario.drivewell.model.types;

public class ClaimRewardRequest {
    public final String rewardId;
    public final Float value;
    public final Float balance;

    public ClaimRewardRequest(String rewardId, Float value, Float balance) {
        this.rewardId = rewardId;
        this.value = value;
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "ClaimRewardRequest{" +
                "rewardId='" + rewardId + '\'' +
                ", value=" + value +
                ", balance=" + balance +
                '}';
    }
}
