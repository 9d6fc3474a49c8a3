package com.dralatec.store.purchaseTypes;

/**
 * How a purchasable virtual item is bought.
 */
public abstract class PurchaseType {
}
