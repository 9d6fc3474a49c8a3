package com.dralatec.events;

/**
 * This event is fired when a reward was taken.
 */
public class RewardTakenEvent {

    /**
     * The id of the reward that was taken.
     */
    public String RewardId;

    /**
     * Holds only the reward's id, stored as given.
     */
    public RewardTakenEvent(String rewardId) {
        this.RewardId = rewardId;
    }
}
