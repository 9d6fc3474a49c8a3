package com.dralatec.store.events;

/**
 * This event is fired when a virtual good is unequipped.
 */
public class GoodUnEquippedEvent {

    private String mGoodItemId;

    /**
     * @param goodItemId the id of the good
     */
    public GoodUnEquippedEvent(String goodItemId) {
        // The current state is read with VirtualGoodsStorage.isEquipped(goodItemId).
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }
}
