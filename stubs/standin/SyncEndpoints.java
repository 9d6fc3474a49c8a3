package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game server's Sync endpoints (hotlanes/*), added to a HighwayStandIn. Not the
 * real server: it holds the game's models (meta-data) and one state per UID, in memory. A state
 * has one top-level key per sync component the game has (COMPONENTS).
 */
public class SyncEndpoints {

    /** The game's sync components, as the server knows them. */
    public static final List<String> COMPONENTS = Arrays.asList("core", "store", "levelup");

    private final Map<String, JSONObject> mModels = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> mStates = new HashMap<String, JSONObject>();

    public static SyncEndpoints addTo(HighwayStandIn server) {
        final SyncEndpoints sync = new SyncEndpoints();
        // Answers the models it holds that differ from those posted.
        server.addEndpoint("hotlanes/meta", new HighwayStandIn.Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) throws Exception {
                synchronized (sync) {
                    for (Map.Entry<String, JSONObject> model : sync.mModels.entrySet()) {
                        JSONObject posted = request.optJSONObject(model.getKey());
                        if (posted == null || !posted.toString().equals(model.getValue().toString())) {
                            response.put(model.getKey(), model.getValue());
                        }
                    }
                }
                return 200;
            }
        });
        // The state held for the UID, and the components it holds no state of as "sync.<name>".
        server.addEndpoint("hotlanes/state/connect", new HighwayStandIn.Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) throws Exception {
                JSONObject state = sync.getState(uidOf(request));
                JSONArray needed = new JSONArray();
                for (String name : COMPONENTS) {
                    if (!state.has(name)) {
                        needed.put("sync." + name);
                    }
                }
                response.put("state", state);
                response.put("needed", needed);
                return 200;
            }
        });
        // Merges the posted components' states into the state held for the UID.
        server.addEndpoint("hotlanes/state/send", new HighwayStandIn.Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) throws Exception {
                synchronized (sync) {
                    String uid = uidOf(request);
                    JSONObject state = sync.getState(uid);
                    Iterator<String> keys = request.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (COMPONENTS.contains(key)) {
                            state.put(key, request.get(key));
                        }
                    }
                    sync.mStates.put(uid, state);
                }
                return 200;
            }
        });
        // Live events are only recorded (see HighwayStandIn.received).
        server.addEndpoint("hotlanes/state/live", new HighwayStandIn.Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) {
                return 200;
            }
        });
        server.addEndpoint("hotlanes/state/reset", new HighwayStandIn.Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) throws Exception {
                synchronized (sync) {
                    sync.mStates.remove(uidOf(request));
                }
                return 200;
            }
        });
        return sync;
    }

    private static String uidOf(JSONObject request) throws Exception {
        return request.getString("uid");
    }

    public synchronized void putModel(String name, JSONObject model) {
        mModels.put(name, model);
    }

    /** A copy of the state held for the UID (empty if none). */
    public synchronized JSONObject getState(String uid) throws Exception {
        JSONObject state = mStates.get(uid);
        return new JSONObject(state != null ? state.toString() : "{}");
    }

    public synchronized void putState(String uid, JSONObject state) {
        mStates.put(uid, state);
    }
}
