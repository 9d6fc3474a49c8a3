package com.dralatec.data;

import android.text.TextUtils;

/**
 * Reads what is stored about the rewards given, from KeyValueStorage:
 * <ul>
 * <li>dralatec.reward.&lt;rewardId&gt;.timesGiven - how many times the reward was given</li>
 * <li>dralatec.reward.&lt;rewardId&gt;.lastGiven - when it was last given (millis)</li>
 * <li>dralatec.reward.&lt;rewardId&gt;.lastSeqIdxGiven - the last index given of a sequence reward</li>
 * </ul>
 */
public class RewardStorage {

    public static final String DB_REWARD_KEY_PREFIX = "dralatec.reward.";

    private static String keyRewardTimesGiven(String rewardId) {
        // For example, rewardId "r1" gives dralatec.reward.r1.timesGiven. All of a reward's keys
        // share DB_REWARD_KEY_PREFIX, so getKeysStartingWith finds them.
        return DB_REWARD_KEY_PREFIX + rewardId + ".timesGiven";
    }

    private static String keyRewardLastGiven(String rewardId) {
        return DB_REWARD_KEY_PREFIX + rewardId + ".lastGiven";
    }

    private static String keyRewardIdxSeqGiven(String rewardId) {
        return DB_REWARD_KEY_PREFIX + rewardId + ".lastSeqIdxGiven";
    }

    /**
     * @return when the reward was last given, or 0 when never.
     */
    public static long getLastGivenTimeMillis(String rewardId) {
        String val = KeyValueStorage.getValue(keyRewardLastGiven(rewardId));
        // Only null and empty text read as never. Stored text that is not a number makes
        // Long.parseLong throw NumberFormatException.
        return TextUtils.isEmpty(val) ? 0 : Long.parseLong(val);
    }

    /**
     * @return how many times the reward was given, 0 when never.
     */
    public static int getTimesGiven(String rewardId) {
        String val = KeyValueStorage.getValue(keyRewardTimesGiven(rewardId));
        // Stored text that is not a number makes Integer.parseInt throw NumberFormatException.
        return TextUtils.isEmpty(val) ? 0 : Integer.parseInt(val);
    }

    /**
     * @return the last sequence index given, or -1 when none.
     */
    public static int getLastSeqIdxGiven(String rewardId) {
        String val = KeyValueStorage.getValue(keyRewardIdxSeqGiven(rewardId));
        // The default is -1 rather than 0 because 0 is a valid sequence index.
        return TextUtils.isEmpty(val) ? -1 : Integer.parseInt(val);
    }
}
