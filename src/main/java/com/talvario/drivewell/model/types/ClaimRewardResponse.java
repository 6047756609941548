/*
 * Reply to a reward claim that gives a balance and a server message; toString appends the
 * inherited response fields.
 */
package com.talvario.drivewell.model.types;

public class ClaimRewardResponse extends AppServerResponse {
    public final Float balance;
    public final String message; // response message

    public ClaimRewardResponse(Float balance, String message) {
        this.balance = balance;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ClaimRewardResponse{" +
                "balance=" + balance +
                ", message='" + message + '\'' +
                "} " + super.toString();
    }
}
