package com.dralatec.store.events;

/**
 * This event is fired when a virtual item has been purchased.
 */
public class ItemPurchasedEvent {

    private String mItemId;

    /**
     * @param itemId the id of the item
     */
    public ItemPurchasedEvent(String itemId) {
        // The id is kept as given, with no check against StoreInfo.
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
