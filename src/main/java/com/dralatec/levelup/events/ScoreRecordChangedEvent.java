package com.dralatec.levelup.events;

/**
 * This event is fired when a score reaches a new record.
 */
public class ScoreRecordChangedEvent {

    /**
     * The id of the score whose record changed.
     */
    public String ScoreId;

    /**
     * The new record is read from ScoreStorage.getRecordScore(ScoreId).
     */
    public ScoreRecordChangedEvent(String scoreId) {
        this.ScoreId = scoreId;
    }
}
