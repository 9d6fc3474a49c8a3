package com.dralatec.store.events;

/**
 * This event is fired when the balance of a virtual good changes.
 */
public class GoodBalanceChangedEvent {

    private String mGoodItemId;
    private int mBalance;
    private int mAmountAdded;

    /**
     * @param goodItemId the id of the good
     * @param balance the new balance
     * @param amountAdded the amount added (negative when taken)
     */
    public GoodBalanceChangedEvent(String goodItemId, int balance, int amountAdded) {
        // The previous balance is balance minus amountAdded: a balance of 5 with 2 added means it
        // was 3.
        mGoodItemId = goodItemId;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
