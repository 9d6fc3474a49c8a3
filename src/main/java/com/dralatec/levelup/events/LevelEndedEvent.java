package com.dralatec.levelup.events;

/**
 * This event is fired when a level ends.
 */
public class LevelEndedEvent {

    /**
     * The id of the level that ended.
     */
    public String LevelId;

    /**
     * The event carries only the id; the counts come from LevelStorage.
     */
    public LevelEndedEvent(String levelId) {
        this.LevelId = levelId;
    }
}
