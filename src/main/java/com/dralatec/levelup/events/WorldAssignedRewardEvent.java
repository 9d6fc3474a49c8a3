package com.dralatec.levelup.events;

/**
 * This event is fired when a reward is assigned to a world.
 */
public class WorldAssignedRewardEvent {

    /**
     * The id of the world the reward was assigned to.
     */
    public String WorldId;

    /**
     * The reward id is read from WorldStorage.getAssignedReward(WorldId).
     */
    public WorldAssignedRewardEvent(String worldId) {
        this.WorldId = worldId;
    }
}
