package com.dralatec.levelup.events;

/**
 * This event is fired when a score's latest value changes.
 */
public class LatestScoreChangedEvent {

    /**
     * The id of the score that changed.
     */
    public String ScoreId;

    /**
     * The new value is read from ScoreStorage.getLatestScore(ScoreId).
     */
    public LatestScoreChangedEvent(String scoreId) {
        this.ScoreId = scoreId;
    }
}
