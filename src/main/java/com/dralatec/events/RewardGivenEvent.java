package com.dralatec.events;

/**
 * This event is fired when a reward was given.
 */
public class RewardGivenEvent {

    /**
     * The id of the reward that was given.
     */
    public String RewardId;

    /**
     * Holds only the reward's id, stored as given.
     */
    public RewardGivenEvent(String rewardId) {
        this.RewardId = rewardId;
    }
}
