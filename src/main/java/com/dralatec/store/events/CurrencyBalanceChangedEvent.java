package com.dralatec.store.events;

/**
 * This event is fired when the balance of a virtual currency changes.
 */
public class CurrencyBalanceChangedEvent {

    private String mCurrencyItemId;
    private int mBalance;
    private int mAmountAdded;

    /**
     * @param currencyItemId the id of the currency
     * @param balance the new balance
     * @param amountAdded the amount added (negative when taken)
     */
    public CurrencyBalanceChangedEvent(String currencyItemId, int balance, int amountAdded) {
        // The previous balance is balance minus amountAdded: a balance of 7 with -3 added means it
        // was 10.
        mCurrencyItemId = currencyItemId;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public String getCurrencyItemId() {
        return mCurrencyItemId;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
