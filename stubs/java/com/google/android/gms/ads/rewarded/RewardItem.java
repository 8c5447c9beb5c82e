package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the mobile ads SDK's reward: an amount.
 */
public class RewardItem {
    private final int mAmount;

    public RewardItem(final int amount) {
        mAmount = amount;
    }

    public int getAmount() {
        return mAmount;
    }
}
