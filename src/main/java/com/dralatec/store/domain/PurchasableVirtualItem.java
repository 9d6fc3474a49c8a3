package com.dralatec.store.domain;

import com.dralatec.store.purchaseTypes.PurchaseType;

/**
 * A virtual item that is bought in a way given by its purchase type.
 */
public abstract class PurchasableVirtualItem {

    private String mItemId;
    private PurchaseType mPurchaseType;

    /**
     * The purchase type may be null; StoreInfo builds goods without one.
     */
    protected PurchasableVirtualItem(String itemId, PurchaseType purchaseType) {
        mItemId = itemId;
        mPurchaseType = purchaseType;
    }

    public String getItemId() {
        return mItemId;
    }

    public PurchaseType getPurchaseType() {
        return mPurchaseType;
    }
}
