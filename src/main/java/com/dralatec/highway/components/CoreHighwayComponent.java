/*
 * Forwards reward given and reward taken bus events to Highway as named events. Each payload
 * carries the reward's stored statistics, built by populateExtraObj. If populating fails partway,
 * the error is logged and the event is still sent with whatever keys were already set.
 */
package com.dralatec.highway.components;

import com.dralatec.DralatecUtils;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires core DRALATEC's events to highway.
 */
public class CoreHighwayComponent extends AbstractHighwayComponent {

    private static final String TAG = "DRALATEC/CoreHighwayComponent";

    /**
     * Constants
     */
    private static final String EVENT_REWARD_GIVEN = "co_reward_given";
    private static final String EVENT_REWARD_TAKEN = "co_reward_taken";

    /**
     * Runs only while this component is registered on the bus, that is between onStart and
     * shutdown.
     */
    @Subscribe
    public void onRewardGivenEvent(RewardGivenEvent rewardGivenEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            populateExtraObj(extraInfo, rewardGivenEvent.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_REWARD_GIVEN);
        }

        sendEvent(EVENT_REWARD_GIVEN, extraInfo);
    }

    @Subscribe
    public void onRewardTakenEvent(RewardTakenEvent rewardTakenEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            populateExtraObj(extraInfo, rewardTakenEvent.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_REWARD_TAKEN);
        }

        sendEvent(EVENT_REWARD_TAKEN, extraInfo);
    }

    /**
     * Every value except the id is read from RewardStorage at handling time, not taken from the
     * event. lastSeqIdxGiven is included only when above -1, so a stored -1 leaves the key absent
     * rather than negative.
     */
    private void populateExtraObj(JSONObject obj, String rewardId)
            throws JSONException {
        obj.put("rewardId", rewardId);
        obj.put("lastGivenTime", RewardStorage.getLastGivenTimeMillis(rewardId));
        obj.put("timesGiven", RewardStorage.getTimesGiven(rewardId));

        if (RewardStorage.getLastSeqIdxGiven(rewardId) > -1) {
            obj.put("lastSeqIdxGiven", RewardStorage.getLastSeqIdxGiven(rewardId));
        }
    }
}
