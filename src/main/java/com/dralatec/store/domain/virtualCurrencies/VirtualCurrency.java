package com.dralatec.store.domain.virtualCurrencies;

/**
 * A currency of the game's economy (e.g. coins); its balance is kept by
 * VirtualCurrencyStorage.
 */
public class VirtualCurrency {

    private String mItemId;

    /**
     * Not a PurchasableVirtualItem, so a currency has no purchase type.
     */
    public VirtualCurrency(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
