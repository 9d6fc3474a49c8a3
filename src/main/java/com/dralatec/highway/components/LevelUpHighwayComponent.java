/*
 * Reports LevelUp progress to Highway in three ways. Bus-event handlers send named events carrying
 * ids and stored statistics. When Highway lists "levelupModel" as needed, the stored model is
 * delivered once as meta-data. A snapshot of world, level and mission counts feeds conversion
 * stats. The meta path depends on call order: onLevelUpInitializedEvent sets a flag in shared
 * preferences, checkNeeded sets mIHaveNeeds, and retrieveComponentMeta hands over the model only
 * while the flag is set, clearing it as it does.
 */
package com.dralatec.highway.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.MissionStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.GateClosedEvent;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires LevelUp's DRALATEC's events to highway.
 */
public class LevelUpHighwayComponent extends AbstractHighwayComponent {

    private static final String TAG = "DRALATEC/LevelUpHighwayComponent";

    /**
     * Constants
     */
        /* events */
    private static final String EVENT_GATE_OPENED = "lu_gate_opened";
    private static final String EVENT_GATE_CLOSED = "lu_gate_closed";
    private static final String EVENT_LEVEL_ENDED = "lu_level_ended";
    private static final String EVENT_LEVEL_STARTED = "lu_level_started";
    private static final String EVENT_MISSION_COMPLETED = "lu_mission_completed";
    private static final String EVENT_MISSION_COMPLETION_REVOKED = "lu_mission_completion_revoked";
    private static final String EVENT_SCORE_LATEST_CHANGED = "lu_score_latest_changed";
    private static final String EVENT_SCORE_RECORD_CHANGED = "lu_score_record_changed";
    private static final String EVENT_WORLD_ASSIGNED_REWARD = "lu_world_assigned_reward";
    private static final String EVENT_WORLD_COMPLETED = "lu_world_completed";
    private static final String EVENT_LAST_COMPLETED_INNER_WORLD = "lu_last_completed_inner_world";
    private static final String EVENT_LEVEL_UP_INITIALIZED = "lu_init";

        /* needed models */
    private static final String META_LEVELUP_MODEL = "levelupModel";

        /* needed shared preferences */
    private static final String META_LEVELUP_INITIALIZED = "com.dralatec.HWMetaLevelUp";

    /**
     * Overwrites mIHaveNeeds on every call, so a later list without "levelupModel" drops a pending
     * need. The list must not be null.
     */
    @Override
    public void checkNeeded(List<String> needed) {
        // our needed is the levelupModel
        if (needed.contains(META_LEVELUP_MODEL)) {
            mIHaveNeeds = true;
        } else {
            mIHaveNeeds = false;
        }
    }

    @Override
    protected JSONObject retrieveComponentMeta() {
        JSONObject result = null;
        String model = KeyValueStorage.getValue("dralatec.levelup.model");

        SharedPreferences prefs;
        try {
            prefs = DralatecApp.getAppContext().
                    getSharedPreferences("store.prefs", Context.MODE_PRIVATE);

            // Returns null when the init flag is unset or no model is stored. trySendNeededMeta
            // then returns false, mIHaveNeeds stays true, and the next sendEvent tries again.
            if (!prefs.getBoolean(META_LEVELUP_INITIALIZED, false) || model == null) {
                return null;
            }
        } catch (Exception ex) {

            DralatecUtils.LogError(TAG, "Something happen when tried to get levelup " +
                    "initialization status for HW. error: " + ex.getMessage());
            return result;
        }

        // The flag is cleared before the send is issued. A retry after a failed send therefore
        // finds it false, gets null here, and sends nothing.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(META_LEVELUP_INITIALIZED, false);
        // commit writes synchronously, so the cleared flag is persisted before the payload is
        // built.
        prefsEditor.commit();

        result = new JSONObject();
        try {
            // If the stored model is not valid JSON, the error is logged and an empty object is
            // returned. Because that object is non-null, trySendNeededMeta still sends it.
            result.put(META_LEVELUP_MODEL, new JSONObject(model));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }
        return result;
    }


    /**
     * Returns null when there is no model or on any JSON error; generateConversionStats skips a
     * null state. Worlds include levels, which are told apart by className "Level". For example,
     * take one Level completed 3 times and played 5 times, plus one plain world that is not
     * completed. The result is completedWorlds 1, completedLevels 1, playedLevels 1,
     * timesCompletedLevels total 3, and timesPlayedLevels total 5.
     */
    @Override
    protected JSONObject getCurrentComponentState() {
        JSONObject result = null;

        JSONObject model = LevelUp.getLevelUpModel();
        if (model == null) {
            return result;
        }

        try {
            // get all worlds
            HashMap<String, JSONObject> worlds = LevelUp.getWorlds(model);
            int completedWorlds = 0;
            int completedLevels = 0;
            int playedLevels = 0;
            int totalLevelsTimesCompleted = 0;
            int totalLevelsTimesPlayed = 0;
            JSONObject levelsTimesCompleted = new JSONObject();
            JSONObject levelsTimesPlayed = new JSONObject();


            for (JSONObject world : worlds.values()) {
                DralatecUtils.LogError(TAG, "world: " + world.getString("itemId"));
                if (WorldStorage.isCompleted(world.getString("itemId"))) {
                    ++completedWorlds;

                    // Completion counts are recorded only for completed levels.
                    // levelsTimesCompleted therefore lists completed levels only, while
                    // levelsTimesPlayed lists every level, including those played 0 times.
                    if (world.getString("className").equals("Level")) {
                        ++completedLevels;
                        int timesCompleted = LevelStorage.getTimesCompleted(world.getString("itemId"));
                        totalLevelsTimesCompleted += timesCompleted;
                        levelsTimesCompleted.put(world.getString("itemId"), timesCompleted);
                    }
                }

                if (world.getString("className").equals("Level")) {
                    int timesPlayed = LevelStorage.getTimesPlayed(world.getString("itemId"));
                    // playedLevels counts levels with at least one play, but the total and the
                    // per-level map include zeros.
                    if (timesPlayed > 0) {
                        ++playedLevels;
                    }
                    totalLevelsTimesPlayed += timesPlayed;
                    levelsTimesPlayed.put(world.getString("itemId"), timesPlayed);
                }
            }

            HashMap<String, JSONObject> missions = LevelUp.getMissions(model);
            int completedMissions = 0;
            // Counts only missions that MissionStorage reports completed; the per-mission
            // completion counts are not added here.
            for (JSONObject mission : missions.values()) {
                if (MissionStorage.isCompleted(mission.getString("itemId"))) {
                    ++completedMissions;
                }
            }

            result = new JSONObject();
            JSONObject completedTimesObj = new JSONObject();
            completedTimesObj.put("total", totalLevelsTimesCompleted);
            completedTimesObj.put("levels", levelsTimesCompleted);
            JSONObject playedTimesObj = new JSONObject();
            playedTimesObj.put("total", totalLevelsTimesPlayed);
            playedTimesObj.put("levels", levelsTimesPlayed);
            result.put("completedWorlds", completedWorlds);
            result.put("completedLevels", completedLevels);
            result.put("playedLevels", playedLevels);
            result.put("timesCompletedLevels", completedTimesObj);
            result.put("timesPlayedLevels", playedTimesObj);
            result.put("completedMissions", completedMissions);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "couldn't parse model JSON. error: " + e.getLocalizedMessage());
            result = null;
        }

        return result;
    }

    /**
     * Sends only the gate id. A failed put still sends the event, with an empty payload.
     */
    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent gateOpenedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", gateOpenedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GATE_OPENED);
        }

        sendEvent(EVENT_GATE_OPENED, extraInfo);
    }

    /**
     * Same payload shape as the opened event, an id only, sent under the closed event name.
     */
    @Subscribe
    public void onGateClosedEvent(GateClosedEvent gateClosedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", gateClosedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GATE_OPENED);
        }

        sendEvent(EVENT_GATE_CLOSED, extraInfo);
    }

    /**
     * Apart from the id, each value is read from storage at handling time. isCompleted comes from
     * WorldStorage because levels are stored as worlds.
     */
    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent levelEndedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", levelEndedEvent.LevelId);
            extraInfo.put("isCompleted", WorldStorage.isCompleted(levelEndedEvent.LevelId));
            extraInfo.put("timesPlayed", LevelStorage.getTimesPlayed(levelEndedEvent.LevelId));
            extraInfo.put("timesStarted", LevelStorage.getTimesStarted(levelEndedEvent.LevelId));
            extraInfo.put("fastestDuration", LevelStorage.getFastestDurationMillis(levelEndedEvent.LevelId));
            extraInfo.put("slowestDuration", LevelStorage.getSlowestDurationMillis(levelEndedEvent.LevelId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LEVEL_ENDED);
        }

        sendEvent(EVENT_LEVEL_ENDED, extraInfo);
    }

    /**
     * Same statistics as the ended event except isCompleted.
     */
    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent levelStartedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", levelStartedEvent.LevelId);
            extraInfo.put("timesPlayed", LevelStorage.getTimesPlayed(levelStartedEvent.LevelId));
            extraInfo.put("timesStarted", LevelStorage.getTimesStarted(levelStartedEvent.LevelId));
            extraInfo.put("fastestDuration", LevelStorage.getFastestDurationMillis(levelStartedEvent.LevelId));
            extraInfo.put("slowestDuration", LevelStorage.getSlowestDurationMillis(levelStartedEvent.LevelId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LEVEL_STARTED);
        }

        sendEvent(EVENT_LEVEL_STARTED, extraInfo);
    }

    /**
     * isCompleted and timesCompleted are read from MissionStorage when the event is handled, not
     * carried by the event.
     */
    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent missionCompletedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", missionCompletedEvent.MissionId);
            extraInfo.put("isCompleted", MissionStorage.isCompleted(missionCompletedEvent.MissionId));
            extraInfo.put("timesCompleted", MissionStorage.getTimesCompleted(missionCompletedEvent.MissionId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MISSION_COMPLETED);
        }

        sendEvent(EVENT_MISSION_COMPLETED, extraInfo);
    }

    /**
     * Sends the same fields as the completed event, read from storage at handling time.
     */
    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent missionCompletionRevokedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", missionCompletionRevokedEvent.MissionId);
            extraInfo.put("isCompleted", MissionStorage.isCompleted(missionCompletionRevokedEvent.MissionId));
            extraInfo.put("timesCompleted", MissionStorage.getTimesCompleted(missionCompletionRevokedEvent.MissionId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MISSION_COMPLETION_REVOKED);
        }

        sendEvent(EVENT_MISSION_COMPLETION_REVOKED, extraInfo);
    }

    /**
     * The score value is fetched from ScoreStorage by id; the event itself supplies only the id.
     */
    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent latestScoreChangedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", latestScoreChangedEvent.ScoreId);
            extraInfo.put("latestScore", ScoreStorage.getLatestScore(latestScoreChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SCORE_LATEST_CHANGED);
        }

        sendEvent(EVENT_SCORE_LATEST_CHANGED, extraInfo);
    }

    /**
     * Same pattern as the latest-score handler, but it reads the record score.
     */
    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent scoreRecordChangedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", scoreRecordChangedEvent.ScoreId);
            extraInfo.put("recordScore", ScoreStorage.getRecordScore(scoreRecordChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_SCORE_RECORD_CHANGED);
        }

        sendEvent(EVENT_SCORE_RECORD_CHANGED, extraInfo);
    }

    /**
     * Uses "worldId" instead of "id" as its key. The reward id is looked up from WorldStorage
     * rather than taken from the event.
     */
    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent worldAssignedRewardEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("worldId", worldAssignedRewardEvent.WorldId);
            extraInfo.put("rewardId", WorldStorage.getAssignedReward(worldAssignedRewardEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_WORLD_ASSIGNED_REWARD);
        }

        sendEvent(EVENT_WORLD_ASSIGNED_REWARD, extraInfo);
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent worldCompletedEvent) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", worldCompletedEvent.WorldId);
            extraInfo.put("isCompleted", WorldStorage.isCompleted(worldCompletedEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_WORLD_COMPLETED);
        }

        sendEvent(EVENT_WORLD_COMPLETED, extraInfo);
    }

    /**
     * Both ids come straight from the event, with no storage read.
     */
    @Subscribe
    public void onLastCompletedInnerWorldChanged
            (LastCompletedInnerWorldChanged lastCompletedInnerWorldChanged) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", lastCompletedInnerWorldChanged.WorldId);
            extraInfo.put("lastCompletedInnerWorld", lastCompletedInnerWorldChanged.InnerWorldId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_LAST_COMPLETED_INNER_WORLD);
        }

        sendEvent(EVENT_LAST_COMPLETED_INNER_WORLD, extraInfo);
    }

    /**
     * The flag is committed before sendEvent. If mIHaveNeeds is already true, sendEvent's meta
     * attempt finds the flag set and sends the model ahead of this event.
     */
    @Subscribe
    public void onLevelUpInitializedEvent(LevelUpInitializedEvent levelUpInitializedEvent) {
        DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean(META_LEVELUP_INITIALIZED, true).commit();
        sendEvent(EVENT_LEVEL_UP_INITIALIZED, new JSONObject());
    }
}
