package com.dralatec.levelup.data;

/**
 * A mission's completion, read from the LevelUp progress (see ProgressStorage).
 */
public class MissionStorage {

    public static boolean isCompleted(String missionId) {
        // Only the exact string "true" counts; a missing value is false.
        return ProgressStorage.isTrue("missions." + missionId + ".completed");
    }

    public static int getTimesCompleted(String missionId) {
        return (int) ProgressStorage.getNumber("missions." + missionId + ".timesCompleted");
    }
}
