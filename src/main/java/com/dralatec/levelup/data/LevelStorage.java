/*
 * Reads a level's counters from the LevelUp progress under "levels.<levelId>.<field>" keys and
 * narrows the stored doubles: counts to int, durations in milliseconds to long. A missing value
 * gives 0.
 */
package com.dralatec.levelup.data;

/**
 * A level's play counts and durations, read from the LevelUp progress (see ProgressStorage).
 */
public class LevelStorage {

    public static int getTimesPlayed(String levelId) {
        // The cast truncates toward zero, so a stored "3.0" gives 3, and a value beyond int range
        // clamps to Integer.MAX_VALUE.
        return (int) ProgressStorage.getNumber("levels." + levelId + ".timesPlayed");
    }

    public static int getTimesStarted(String levelId) {
        return (int) ProgressStorage.getNumber("levels." + levelId + ".timesStarted");
    }

    public static int getTimesCompleted(String levelId) {
        return (int) ProgressStorage.getNumber("levels." + levelId + ".timesCompleted");
    }

    public static long getFastestDurationMillis(String levelId) {
        return (long) ProgressStorage.getNumber("levels." + levelId + ".fastestDuration");
    }

    public static long getSlowestDurationMillis(String levelId) {
        return (long) ProgressStorage.getNumber("levels." + levelId + ".slowestDuration");
    }
}
