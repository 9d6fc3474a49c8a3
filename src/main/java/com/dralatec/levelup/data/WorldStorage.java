package com.dralatec.levelup.data;

/**
 * A world's (or level's) completion and assigned reward, read from the LevelUp progress (see
 * ProgressStorage).
 */
public class WorldStorage {

    public static boolean isCompleted(String worldId) {
        // Works for level ids too, since levels are kept under "worlds.".
        return ProgressStorage.isTrue("worlds." + worldId + ".completed");
    }

    /**
     * The assigned reward's id, or null when none is assigned.
     */
    public static String getAssignedReward(String worldId) {
        // This is the raw stored string, with no check against the model.
        return ProgressStorage.getValue("worlds." + worldId + ".assignedReward");
    }
}
