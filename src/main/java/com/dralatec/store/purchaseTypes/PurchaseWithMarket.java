package com.dralatec.store.purchaseTypes;

import com.dralatec.store.domain.MarketItem;

/**
 * A purchase with real money through the market, of the given market item.
 */
public class PurchaseWithMarket extends PurchaseType {

    /**
     * The market item to buy. Only the constructor sets it, and it is never replaced here.
     */
    private MarketItem mMarketItem;

    public PurchaseWithMarket(MarketItem marketItem) {
        mMarketItem = marketItem;
    }

    public MarketItem getMarketItem() {
        return mMarketItem;
    }
}
