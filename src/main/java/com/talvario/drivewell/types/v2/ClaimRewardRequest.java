package com.talvario.drivewell.types.v2;

/**
 * Body of claim_reward_v2: the reward's token, the value claimed and the balance the user saw.
 */
public class ClaimRewardRequest {
    public final String token;
    public final float value;
    public final float balance;

    public ClaimRewardRequest(String token, float value, float balance) {
        this.token = token;
        this.value = value;
        this.balance = balance;
    }
}
