package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/**
 * The LevelUp progress in KeyValueStorage, all under "dralatec.levelup.progress." (the model key
 * "dralatec.levelup.model" is outside it). Values are strings:
 * <pre>
 * worlds.&lt;worldId&gt;.completed         "true" once the world (or level) is completed
 * worlds.&lt;worldId&gt;.assignedReward    the reward id assigned to the world
 * levels.&lt;levelId&gt;.timesPlayed       number of times the level ended
 * levels.&lt;levelId&gt;.timesStarted      number of times the level started
 * levels.&lt;levelId&gt;.timesCompleted    number of times the level was completed
 * levels.&lt;levelId&gt;.fastestDuration   shortest play in milliseconds
 * levels.&lt;levelId&gt;.slowestDuration   longest play in milliseconds
 * missions.&lt;missionId&gt;.completed     "true" while the mission is completed
 * missions.&lt;missionId&gt;.timesCompleted number of times the mission was completed
 * scores.&lt;scoreId&gt;.latest            the latest score
 * scores.&lt;scoreId&gt;.record            the record score
 * </pre>
 * A missing number reads as 0.
 */
public class ProgressStorage {

    public static final String DB_KEY_PREFIX = "dralatec.levelup.progress.";

    /**
     * For example, "levels.level_1.timesPlayed" reads
     * "dralatec.levelup.progress.levels.level_1.timesPlayed".
     */
    static String getValue(String key) {
        return KeyValueStorage.getValue(DB_KEY_PREFIX + key);
    }

    static boolean isTrue(String key) {
        // Case-sensitive: "True" or "1" read as false.
        return "true".equals(getValue(key));
    }

    static double getNumber(String key) {
        String value = getValue(key);
        // A stored value that is not a number throws NumberFormatException. Only a missing value
        // falls back to 0.
        return value == null ? 0 : Double.parseDouble(value);
    }
}
