package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

/**
 * This event is fired when a market purchase starts.
 */
public class MarketPurchaseStartedEvent {

    /**
     * The item being bought, as passed to the constructor. This class never replaces it.
     */
    private PurchasableVirtualItem mPurchasableVirtualItem;

    /**
     * @param purchasableVirtualItem the item being purchased
     */
    public MarketPurchaseStartedEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
