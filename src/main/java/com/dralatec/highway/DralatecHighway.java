package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.components.CoreHighwayComponent;
import com.dralatec.highway.components.LevelUpHighwayComponent;
import com.dralatec.highway.components.StoreHighwayComponent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start of the DRALATEC game services. Once initialized, it connects to Highway for this
 * device's UID and sends the events and meta-data of its components there.
 *
 * Highway's answers are JSON; an answer to highway/connect holds "uid", "uidType" (a
 * HighwayUidType value) and "socialConnect", and any Highway answer may hold a "needed" list
 * of the meta-data it still needs, which goes to every component.
 */
public class DralatecHighway {

    private static final String TAG = "DRALATEC DralatecHighway";

    private static final String CONNECT_REL_URL = "highway/connect";
    private static final String EVENTS_REL_URL = "highway/events";
    private static final String META_REL_URL = "highway/meta";

    private static final String DB_KEY_DEVICE_ID = "dralatec.highway.deviceId";
    private static final String DB_KEY_UID = "dralatec.highway.uid";
    private static final String DB_KEY_UID_TYPE = "dralatec.highway.uid.type";
    private static final String DB_KEY_SOCIAL_CONNECT = "dralatec.highway.social.connect";

    private static DralatecHighway sInstance = null;

    /**
     * Told whether Highway accepted the meta-data sent with sendMetaData.
     */
    public interface ISendMetaResponseHandler {
        void success();

        void error();
    }

    private boolean mInitialized = false;
    private String mGameKey;
    private String mEnvKey;
    private String mDeviceId;

    private String mDralatecUID = null;
    private HighwayUidType mUIDType = null;
    private boolean mSocialConnect = false;

    private List<HighwayComponent> mHighwayComponents = new ArrayList<HighwayComponent>();
    private CacheStorage mEventsCache = null;
    private boolean mProcessingEventsCache = false;
    private NetworkStateReceiver mNetworkStateReceiver = null;

    public static DralatecHighway getInstance() {
        // Creation happens under the class lock, so two threads can't each create an instance.
        synchronized (DralatecHighway.class) {
            if (sInstance == null) {
                sInstance = new DralatecHighway();
            }
        }

        return sInstance;
    }

    /**
     * Starts the SDK: keeps the context, creates and starts the Highway components, follows the
     * network and connects to Highway in the background.
     *
     * @param context the game's context.
     * @param gameKey the game's key.
     * @param envKey the key of the game's environment.
     */
    public void initialize(Context context, String gameKey, String envKey) {
        // All setup up to mInitialized runs under this lock. A second call returns here and
        // changes nothing.
        synchronized (this) {
            if (mInitialized) {
                DralatecUtils.LogDebug(TAG, "Dralatec Highway can't be initialized twice !");
                return;
            }

            DralatecUtils.LogDebug(TAG, "Dralatec Highway is initializing...");

            // The context is set first, because the receiver registration below reads it back
            // through DralatecApp.
            DralatecApp.setContext(context);
            mGameKey = gameKey;
            mEnvKey = envKey;

            mDeviceId = KeyValueStorage.getValue(DB_KEY_DEVICE_ID);
            // The device id is made once and kept in storage, so it stays the same across
            // launches.
            if (TextUtils.isEmpty(mDeviceId)) {
                mDeviceId = UUID.randomUUID().toString();
                KeyValueStorage.setValue(DB_KEY_DEVICE_ID, mDeviceId);
            }
            // Restores an earlier connect's UID, so requests carry it before this launch's connect
            // answers.
            loadUID();

            // The counter lives at dralatec.cache.HighwayEvents.lastId, and events are stored
            // under dralatec.highway.event. plus the id.
            mEventsCache = new CacheStorage("HighwayEvents", "dralatec.highway.event.");

            setupHighwayComponents();
            // Set only after the components exist; until then generateDefaultHighwayJSON returns
            // null instead of using an incomplete list.
            mInitialized = true;
        }

        // onStart runs outside the lock and after mInitialized is set, so a component may already
        // send events or meta-data from it.
        for (HighwayComponent component : mHighwayComponents) {
            component.onStart();
        }

        mNetworkStateReceiver = new NetworkStateReceiver();
        DralatecApp.getAppContext().registerReceiver(mNetworkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // This runs in the background; until it answers, requests carry the stored UID or none.
        connect();
    }

    /**
     * Creates the core component, and one more for every DRALATEC module in the app.
     */
    private void setupHighwayComponents() {
        // The core component is always first, so it comes first in every loop over the components.
        mHighwayComponents.add(new CoreHighwayComponent());
        // A module counts as present when its marker class loads.
        if (HighwayUtils.isStoreComponentAvailable()) {
            mHighwayComponents.add(new StoreHighwayComponent());
        }
        if (HighwayUtils.isLevelUpComponentAvailable()) {
            mHighwayComponents.add(new LevelUpHighwayComponent());
        }
    }

    /**
     * Connects to Highway in the background (at the start and when the network comes back).
     * A success stores the UID Highway gave and posts HighwayUidChangedEvent with it.
     */
    public void connect() {
        HighwayUtils.asyncTaskExecute(new AsyncConnector());
    }

    /**
     * Sends an event to Highway; it waits while a component prevents events.
     */
    public void sendEvent(String eventName, JSONObject extraObj) {
        sendEvent(eventName, extraObj, true);
    }

    /**
     * Sends an event to Highway in the background.
     *
     * @param waitForComponents when true, the event is kept in the events cache and sent in order
     *                          with the other waiting events, once no component's
     *                          shouldPreventEvents() is true.
     */
    public void sendEvent(String eventName, JSONObject extraObj, boolean waitForComponents) {
        // Null means Highway isn't initialized yet; the event is then dropped, not kept for later.
        JSONObject postData = generateDefaultHighwayJSON();
        if (postData == null) {
            DralatecUtils.LogError(TAG, "Can't send event " + eventName + " before Dralatec Highway is initialized");
            return;
        }

        try {
            postData.put("name", eventName);
            // A missing extra becomes an empty object, so Highway always gets an "extra" member.
            postData.put("extra", extraObj != null ? extraObj : new JSONObject());

            if (waitForComponents) {
                // Waiting events go through the cache, so they leave in order and an event that
                // got no answer is sent again.
                synchronized (this) {
                    // Creating and storing under one lock keeps ids in the order events are stored
                    // across threads.
                    mEventsCache.putToCache(mEventsCache.createCachedObject(postData));
                    // If an event is already on its way, this returns; the next one is taken once
                    // that send is answered.
                    processEventsCache();
                }
                return;
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build event " + eventName + ": " + e.getLocalizedMessage());
            return;
        }

        // Direct events skip the cache. They go at once, even while a component prevents events,
        // and are not resent without an answer.
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), postData, null);
    }

    /**
     * Sends a component's meta-data to Highway in the background: a 200 calls success(),
     * anything else error().
     */
    public void sendMetaData(JSONObject metaData, ISendMetaResponseHandler handler) {
        HighwayUtils.asyncTaskExecute(new AsyncMetaDataSender(metaData, handler));
    }

    /**
     * @return the started Highway components.
     */
    public List<HighwayComponent> getHighwayComponents() {
        // Read-only view, so callers can't add or remove components.
        return Collections.unmodifiableList(mHighwayComponents);
    }

    /**
     * @return the UID the last connect gave, or null before any connect succeeded.
     */
    public synchronized String getDralatecUID() {
        return mDralatecUID;
    }

    public synchronized HighwayUidType getUIDType() {
        return mUIDType;
    }

    /**
     * @return whether the last connect was a social one.
     */
    public synchronized boolean isSocialConnect() {
        return mSocialConnect;
    }

    /**
     * See {@link HighwayUtils#generateDefaultHighwayJSON()}.
     */
    JSONObject generateDefaultHighwayJSON() {
        JSONObject json = new JSONObject();
        synchronized (this) {
            if (!mInitialized) {
                return null;
            }
            try {
                json.put("gameKey", mGameKey);
                json.put("envKey", mEnvKey);
                json.put("deviceId", mDeviceId);
                // Before the first connect there is no UID, and the member is left out rather than
                // sent as null.
                if (mDralatecUID != null) {
                    json.put("uid", mDralatecUID);
                }
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't build the Highway JSON: " + e.getLocalizedMessage());
                return null;
            }
        }

        // Runs outside the lock, so a component's addExtraInfoToHWJSON isn't run while this
        // object's monitor is held.
        for (HighwayComponent component : mHighwayComponents) {
            component.addExtraInfoToHWJSON(json);
        }
        return json;
    }

    private boolean isEventsPrevented() {
        for (HighwayComponent component : mHighwayComponents) {
            // One component is enough to hold back every waiting event.
            if (component.shouldPreventEvents()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the oldest waiting event, unless one is on its way or a component prevents events.
     * Each answered event is removed and the next one follows; an event that got no answer stays
     * first in the cache until the next call.
     */
    private synchronized void processEventsCache() {
        // Only one cached event is on its way at a time, which keeps events in their cached order.
        if (mProcessingEventsCache || isEventsPrevented()) {
            return;
        }

        JSONObject cachedEvent = mEventsCache.getNextCachedObject();
        if (cachedEvent != null) {
            mProcessingEventsCache = true;
            // The cached postData may hold an older UID or older component info, so it is
            // refreshed before each try.
            HighwayUtils.changeOldDataOnEvent(cachedEvent);
            // The cached event goes along, so the sender can remove it once answered.
            HighwayUtils.asyncTaskExecute(new AsyncEventSender(), cachedEvent.optJSONObject("postData"), cachedEvent);
        }
    }

    private synchronized void cachedEventSent(JSONObject cachedEvent, boolean answered) {
        // Cleared even without an answer, so a later call (a new event, a connect or a meta-data
        // answer) can try the same event again.
        mProcessingEventsCache = false;
        if (answered) {
            // The answered event is removed before the next one is taken; otherwise the same one
            // would be sent again.
            mEventsCache.removeFromCache(cachedEvent);
            processEventsCache();
        }
    }

    /**
     * Hands a "needed" list in a Highway answer to every component, which then sends the
     * meta-data it has.
     */
    private void handleNeeded(JSONObject answer) {
        JSONArray neededArr = answer.optJSONArray("needed");
        if (neededArr == null) {
            return;
        }

        List<String> needed = new ArrayList<String>();
        for (int i = 0; i < neededArr.length(); i++) {
            needed.add(neededArr.optString(i));
        }
        // Every component sees the full list before any component sends.
        for (HighwayComponent component : mHighwayComponents) {
            component.checkNeeded(needed);
        }
        for (HighwayComponent component : mHighwayComponents) {
            component.trySendNeededMeta();
        }
    }

    /**
     * @return the JSON body of a 200 answer, or null.
     */
    private JSONObject readAnswer(HttpResponse response, String relUrl) {
        // A null response means no answer arrived.
        if (response == null) {
            return null;
        }
        int statusCode = response.getStatusLine().getStatusCode();
        // Any status but 200 gives null, even if the body holds JSON.
        if (statusCode != HttpStatus.SC_OK) {
            DralatecUtils.LogError(TAG, relUrl + " answered with status code " + statusCode);
            return null;
        }
        try {
            return new JSONObject(EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, relUrl + " answered with no JSON: " + e.getLocalizedMessage());
            return null;
        }
    }

    private synchronized void loadUID() {
        mDralatecUID = KeyValueStorage.getValue(DB_KEY_UID);
        String uidType = KeyValueStorage.getValue(DB_KEY_UID_TYPE);
        // With no stored type, mUIDType stays null. A stored value that isn't a number, or has no
        // matching type, makes this throw.
        mUIDType = uidType == null ? null : HighwayUidType.valueOf(Integer.parseInt(uidType));
        // Anything but the exact text "true" reads as false, including nothing stored.
        mSocialConnect = "true".equals(KeyValueStorage.getValue(DB_KEY_SOCIAL_CONNECT));
    }

    /**
     * Memory and storage change together under the lock, so the getters never see a UID with
     * another connect's type. uidType must not be null, because its value is stored.
     */
    private synchronized void saveUID(String uid, HighwayUidType uidType, boolean socialConnect) {
        mDralatecUID = uid;
        mUIDType = uidType;
        mSocialConnect = socialConnect;
        KeyValueStorage.setValue(DB_KEY_UID, uid);
        KeyValueStorage.setValue(DB_KEY_UID_TYPE, String.valueOf(uidType.getValue()));
        KeyValueStorage.setValue(DB_KEY_SOCIAL_CONNECT, String.valueOf(socialConnect));
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncConnector extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            JSONObject postData = generateDefaultHighwayJSON();
            JSONObject answer = readAnswer(NetUtils.post(postData,
                    HighwayConfig.getInstance().getFullServicesUrl(CONNECT_REL_URL)), CONNECT_REL_URL);
            // A missing or empty uid counts as a failed connect, and nothing stored changes.
            String uid = answer != null ? answer.optString("uid", null) : null;
            if (TextUtils.isEmpty(uid)) {
                DralatecUtils.LogError(TAG, "Couldn't connect to Highway");
                return null;
            }

            // A missing uidType means DEVICE_ONLY (0); an unknown number makes valueOf throw
            // IllegalArgumentException.
            HighwayUidType uidType = HighwayUidType.valueOf(answer.optInt("uidType", HighwayUidType.DEVICE_ONLY.getValue()));
            saveUID(uid, uidType, answer.optBoolean("socialConnect", false));
            DralatecUtils.LogDebug(TAG, "Connected to Highway with UID " + uid);

            // Posted after saving, so subscribers calling getDralatecUID see the new UID.
            BusProvider.getInstance().post(new HighwayUidChangedEvent(uid));
            // Needs are handed out first, so a component that now prevents events does so before
            // the waiting events are tried.
            handleNeeded(answer);
            // Waiting events are retried, and changeOldDataOnEvent gives them the new UID.
            processEventsCache();
            return null;
        }
    }

    /**
     * Posts an event's postData to Highway. params: the postData, and the cached event it came
     * from (null when it was sent directly).
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncEventSender extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            JSONObject postData = (JSONObject) params[0];
            // params[1] must be passed, as null for direct events; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            JSONObject cachedEvent = (JSONObject) params[1];

            HttpResponse response = NetUtils.post(postData,
                    HighwayConfig.getInstance().getFullServicesUrl(EVENTS_REL_URL));
            if (response == null) {
                DralatecUtils.LogError(TAG, "Event " + postData.optString("name") + " got no answer");
            }
            JSONObject answer = readAnswer(response, EVENTS_REL_URL);
            if (answer != null) {
                handleNeeded(answer);
            }
            // The answer's needs decide whether the waiting events may follow.
            if (cachedEvent != null) {
                // Any response counts as answered, whatever its status code; only a missing
                // response keeps the event for another try.
                cachedEventSent(cachedEvent, response != null);
            } else {
                // A direct event's answer may lift a prevention, so the waiting events are tried
                // too.
                processEventsCache();
            }
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncMetaDataSender extends AsyncTask<Object, Object, Object> {

        private JSONObject mMetaData;
        private ISendMetaResponseHandler mHandler;

        AsyncMetaDataSender(JSONObject metaData, ISendMetaResponseHandler handler) {
            mMetaData = metaData;
            mHandler = handler;
        }

        @Override
        protected Object doInBackground(Object... params) {
            JSONObject postData = generateDefaultHighwayJSON();
            HttpResponse response = null;
            if (postData != null) {
                try {
                    postData.put("meta", mMetaData);
                    response = NetUtils.post(postData,
                            HighwayConfig.getInstance().getFullServicesUrl(META_REL_URL));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't build meta-data request: " + e.getLocalizedMessage());
                }
            }

            // A 200 is enough for success(), which is called before the body is read or the needs
            // are handled.
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                mHandler.success();
                // A 200 whose body isn't JSON has still counted as a success above.
                JSONObject answer = readAnswer(response, META_REL_URL);
                if (answer != null) {
                    handleNeeded(answer);
                }
                // The component may no longer prevent the waiting events.
                processEventsCache();
            } else {
                // Also reached when Highway isn't initialized or the request couldn't be built; in
                // both cases nothing was sent.
                mHandler.error();
            }
            return null;
        }
    }
}
