package com.talvario.drivewell.types.v2;

/**
 * Answer to get_rewards_balance_v2: the points the user can spend.
 */
public class GetRewardsBalanceV2Response extends AppServerResponseV2 {
    public float balance;

    @Override
    public String toString() {
        return "GetRewardsBalanceV2Response{balance=" + balance + "} " + super.toString();
    }
}
