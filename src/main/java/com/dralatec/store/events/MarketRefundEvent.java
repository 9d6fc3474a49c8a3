package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

/**
 * This event is fired when a market purchase is refunded.
 */
public class MarketRefundEvent {

    /**
     * The refunded item, as passed to the constructor. This class never replaces it.
     */
    private PurchasableVirtualItem mPurchasableVirtualItem;

    /**
     * @param purchasableVirtualItem the refunded item
     */
    public MarketRefundEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
