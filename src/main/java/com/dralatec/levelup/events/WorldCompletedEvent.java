package com.dralatec.levelup.events;

/**
 * This event is fired when a world is completed.
 */
public class WorldCompletedEvent {

    /**
     * The id of the completed world.
     */
    public String WorldId;

    /**
     * The event carries only the id; the state comes from WorldStorage.isCompleted.
     */
    public WorldCompletedEvent(String worldId) {
        this.WorldId = worldId;
    }
}
