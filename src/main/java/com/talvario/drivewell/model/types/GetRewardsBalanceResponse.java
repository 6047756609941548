/*
 * Server reply holding a rewards balance and level, neither of which can be reassigned. Its
 * toString prints its own fields first and then appends the parent's representation.
 */
package com.talvario.drivewell.model.types;

public class GetRewardsBalanceResponse extends AppServerResponse {
    public final Float balance;
    public final String level;

    public GetRewardsBalanceResponse(Float balance, String level) {
        this.balance = balance;
        this.level = level;
    }


    @Override
    public String toString() {
        return "GetRewardsBalanceResponse{" +
                "balance=" + balance +
                ", level='" + level + '\'' +
                "} " + super.toString();
    }
}
