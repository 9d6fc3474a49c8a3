package com.dralatec.store.events;

/**
 * This event is fired when the purchase of a virtual item starts.
 */
public class ItemPurchaseStartedEvent {

    private String mItemId;

    /**
     * @param itemId the id of the item
     */
    public ItemPurchaseStartedEvent(String itemId) {
        // The id is kept as given, with no check against StoreInfo.
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
