package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.purchaseTypes.PurchaseType;

/**
 * A good that can be equipped; whether it is equipped is kept by VirtualGoodsStorage.
 */
public class EquippableVG extends VirtualGood {

    /**
     * StoreInfo creates this when the good's "equippable" is true.
     */
    public EquippableVG(String itemId, PurchaseType purchaseType) {
        super(itemId, purchaseType);
    }
}
