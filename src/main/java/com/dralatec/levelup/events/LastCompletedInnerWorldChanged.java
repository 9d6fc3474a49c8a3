package com.dralatec.levelup.events;

/**
 * This event is fired when the last completed inner world of a world changes.
 */
public class LastCompletedInnerWorldChanged {

    /**
     * The id of the world holding the inner world.
     */
    public String WorldId;

    /**
     * The id of the inner world that was completed last.
     */
    public String InnerWorldId;

    /**
     * InnerWorldId names an entry of the "worlds" array held by the world WorldId.
     */
    public LastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        this.WorldId = worldId;
        this.InnerWorldId = innerWorldId;
    }
}
