package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.domain.PurchasableVirtualItem;
import com.dralatec.store.purchaseTypes.PurchaseType;

/**
 * A good of the game's economy; its balance is kept by VirtualGoodsStorage.
 */
public class VirtualGood extends PurchasableVirtualItem {

    /**
     * StoreInfo passes a null purchase type for goods read from the model.
     */
    public VirtualGood(String itemId, PurchaseType purchaseType) {
        super(itemId, purchaseType);
    }
}
