/*
 * Holds one float balance set once at construction; toString prints it, then the inherited HTTP
 * code and raw body.
 */
package com.talvario.drivewell.types.v2;

public class ClaimRewardResponse extends AppServerResponseV2 {

    public final float balance;

    public ClaimRewardResponse(float balance) {
       this.balance = balance;
    }

    @Override
    public String toString() {
        return "ClaimRewardResponse{" +
                "balance=" + balance +
                "} " + super.toString();
    }
}
