package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

/**
 * This event is fired when a market purchase is cancelled.
 */
public class MarketPurchaseCancelledEvent {

    /**
     * The item whose purchase was cancelled. Only the constructor sets it, and this class never
     * replaces it.
     */
    private PurchasableVirtualItem mPurchasableVirtualItem;

    /**
     * @param purchasableVirtualItem the item whose purchase was cancelled
     */
    public MarketPurchaseCancelledEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
