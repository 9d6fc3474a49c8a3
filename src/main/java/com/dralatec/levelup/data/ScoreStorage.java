package com.dralatec.levelup.data;

/**
 * A score's latest and record values, read from the LevelUp progress (see ProgressStorage).
 */
public class ScoreStorage {

    public static double getLatestScore(String scoreId) {
        // Scores stay doubles; a score with no value yet reads 0.
        return ProgressStorage.getNumber("scores." + scoreId + ".latest");
    }

    public static double getRecordScore(String scoreId) {
        return ProgressStorage.getNumber("scores." + scoreId + ".record");
    }
}
