package com.dralatec.levelup.events;

/**
 * This event is fired when a level starts.
 */
public class LevelStartedEvent {

    /**
     * The id of the level that started.
     */
    public String LevelId;

    /**
     * The event carries only the id; the counts come from LevelStorage.
     */
    public LevelStartedEvent(String levelId) {
        this.LevelId = levelId;
    }
}
