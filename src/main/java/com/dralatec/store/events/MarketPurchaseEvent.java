package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

/**
 * This event is fired when a market purchase has been made.
 */
public class MarketPurchaseEvent {

    /**
     * The purchased item, as passed to the constructor. This class never replaces it.
     */
    private PurchasableVirtualItem mPurchasableVirtualItem;

    /**
     * @param purchasableVirtualItem the purchased item
     */
    public MarketPurchaseEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
