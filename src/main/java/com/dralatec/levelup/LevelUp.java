package com.dralatec.levelup;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the LevelUp model that the LevelUp module stores in KeyValueStorage under
 * "dralatec.levelup.model". The model holds one "mainWorld"; every world (the main world too)
 * may hold "worlds" (its inner worlds and levels) and "missions" arrays:
 *
 * <pre>
 * {"mainWorld": {"itemId": "main", "className": "World",
 *     "worlds": [{"itemId": "world_1", "className": "World",
 *                 "worlds": [{"itemId": "level_1", "className": "Level"}],
 *                 "missions": [{"itemId": "mission_1", "className": "Mission"}]}],
 *     "missions": []}}
 * </pre>
 *
 * A level is a world whose "className" is "Level".
 */
public class LevelUp {

    private static final String TAG = "DRALATEC LevelUp";

    public static final String DB_KEY_MODEL = "dralatec.levelup.model";

    /**
     * The stored model, or null when none is stored or it is not valid JSON.
     */
    public static JSONObject getLevelUpModel() {
        // Null when the LevelUp module has not stored a model yet.
        String model = KeyValueStorage.getValue(DB_KEY_MODEL);
        if (model == null) {
            return null;
        }

        try {
            return new JSONObject(model);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't parse the stored LevelUp model: " + e.getMessage());
            return null;
        }
    }

    /**
     * Every world and level of the model (the main world included), by itemId.
     */
    public static HashMap<String, JSONObject> getWorlds(JSONObject model) {
        HashMap<String, JSONObject> worlds = new HashMap<String, JSONObject>();
        // The walk also collects missions; they go into a throwaway map.
        addWorlds(model.optJSONObject("mainWorld"), worlds, new HashMap<String, JSONObject>());
        return worlds;
    }

    /**
     * Every mission of every world of the model, by itemId.
     */
    public static HashMap<String, JSONObject> getMissions(JSONObject model) {
        HashMap<String, JSONObject> missions = new HashMap<String, JSONObject>();
        // Missions exist only inside worlds, so the whole world tree is walked. The worlds map is
        // thrown away.
        addWorlds(model.optJSONObject("mainWorld"), new HashMap<String, JSONObject>(), missions);
        return missions;
    }

    /**
     * Depth-first walk over a world, its missions, then its inner worlds and levels. A missing
     * "mainWorld" leaves both maps empty.
     */
    private static void addWorlds(JSONObject world, HashMap<String, JSONObject> worlds,
                                  HashMap<String, JSONObject> missions) {
        if (world == null) {
            return;
        }
        // A later world with the same itemId replaces the earlier one in the map.
        worlds.put(world.optString("itemId"), world);

        JSONArray worldMissions = world.optJSONArray("missions");
        // Entries that are not objects are skipped, as is a missing array.
        for (int i = 0; worldMissions != null && i < worldMissions.length(); i++) {
            JSONObject mission = worldMissions.optJSONObject(i);
            if (mission != null) {
                missions.put(mission.optString("itemId"), mission);
            }
        }

        JSONArray inner = world.optJSONArray("worlds");
        for (int i = 0; inner != null && i < inner.length(); i++) {
            // A null entry (not an object) returns at the top of the recursion.
            addWorlds(inner.optJSONObject(i), worlds, missions);
        }
    }
}
