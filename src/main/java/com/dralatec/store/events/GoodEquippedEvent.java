package com.dralatec.store.events;

/**
 * This event is fired when a virtual good is equipped.
 */
public class GoodEquippedEvent {

    private String mGoodItemId;

    /**
     * @param goodItemId the id of the good
     */
    public GoodEquippedEvent(String goodItemId) {
        // The current state is read with VirtualGoodsStorage.isEquipped(goodItemId).
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }
}
