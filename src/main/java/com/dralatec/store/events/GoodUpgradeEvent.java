package com.dralatec.store.events;

/**
 * This event is fired when a virtual good is upgraded (or its upgrade removed).
 */
public class GoodUpgradeEvent {

    private String mGoodItemId;
    private String mCurrentUpgrade;

    /**
     * @param goodItemId the id of the good
     * @param currentUpgrade the id of its current upgrade, null or empty for none
     */
    public GoodUpgradeEvent(String goodItemId, String currentUpgrade) {
        mGoodItemId = goodItemId;
        // Subscribers must treat both null and the empty string as no upgrade.
        mCurrentUpgrade = currentUpgrade;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    public String getCurrentUpgrade() {
        return mCurrentUpgrade;
    }
}
