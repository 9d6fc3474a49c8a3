package com.dralatec.store.domain;

/**
 * A product in the market (the billing provider's catalog) that a virtual item is bought with.
 */
public class MarketItem {

    private String mProductId;
    private double mPrice;
    /**
     * The value is in micros: 990000 micros is 0.99 of the currency unit.
     */
    private long mMarketPriceMicros;
    private String mMarketCurrencyCode;

    /**
     * @param productId the product's id in the market
     * @param price the default price, in the currency's units
     * @param marketPriceMicros the market's price in millionths of the currency unit
     * @param marketCurrencyCode the market's ISO 4217 currency code
     */
    public MarketItem(String productId, double price, long marketPriceMicros, String marketCurrencyCode) {
        mProductId = productId;
        // Kept apart from the market price; the two can differ, and nothing here converts between
        // them.
        mPrice = price;
        mMarketPriceMicros = marketPriceMicros;
        mMarketCurrencyCode = marketCurrencyCode;
    }

    public String getProductId() {
        return mProductId;
    }

    public double getPrice() {
        return mPrice;
    }

    public long getMarketPriceMicros() {
        return mMarketPriceMicros;
    }

    public String getMarketCurrencyCode() {
        return mMarketCurrencyCode;
    }
}
