/*
 * Keeps the state held by the registered sync components in step with a server copy, through one
 * shared instance that posts live events, caches them while the state is unsynced, and runs a
 * connect-and-resolve round. sync() passes isReady, then startSyncStrategy either pushes the local
 * state through sendCurrentStateToServer or calls refreshState, which runs AsyncStateSyncer on a
 * background task. That task posts to the connect URL and either overrides the local state or,
 * when cached events remain and not every component is needed, compares a saved dump and the
 * current state with getStateDiff and the resolver. The flags mStateSynced, mSomeoneIsSyncing and
 * mIsProcessingCache decide which operations may start. A state dump saved in KeyValueStorage,
 * when the cache first fills or the network drops, records the local state the cached events were
 * based on. A 403 from the server calls shutdown, after which sendEvent, sync, resetState and
 * networkDisconnected return early.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.CacheStorage;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * StateSyncer keeps the local state of the sync components in sync with the state
 * stored on the server for the current Dralatec UID.
 *
 * Live events are sent to the server as they happen. While the state is not synced
 * (or other events are still waiting) they are cached, together with a dump of the
 * local state, and sent once the state is synced again.
 *
 * When cached events exist while connecting, the local state is compared against the
 * remote state. Differences are resolved through the StateConflictResolver set on
 * DralatecSync (remote, local or a custom state), or with the server state if no
 * resolver is set.
 *
 * A server response of 403 shuts State Sync down.
 */
public class StateSyncer {

    /** Constants **/
    private static final String TAG = "DRALATEC StateSyncer";
    /**
     * Base relative path for every state endpoint; the four URLs below append a suffix to it, so
     * connect resolves to "hotlanes/state/connect" before getFullServicesUrl or
     * postCustomServicesRequest adds the service host.
     */
    private static final String STATE_SYNC_REL_URL = "hotlanes/state";
    /**
     * AsyncStateSyncer posts only the default Highway JSON here and reads the "state" object and
     * "needed" array from the reply.
     */
    private static final String STATE_SYNC_CONNECT_URL = STATE_SYNC_REL_URL + "/connect";
    /**
     * AsyncLiveEventSender posts the "postData" part of a single cached-object event here, for
     * both direct and cached sends.
     */
    private static final String STATE_SYNC_LIVE_EVENT_URL = STATE_SYNC_REL_URL + "/live";
    /**
     * resetState posts here with no extra body fields; only on success are the components cleared
     * and their state re-sent.
     */
    private static final String STATE_SYNC_RESET_URL = STATE_SYNC_REL_URL + "/reset";
    /**
     * sendStateToServer posts here, copying each top-level key of the state object into the
     * request body.
     */
    private static final String STATE_SYNC_SEND_DATA_URL = STATE_SYNC_REL_URL + "/send";
    /**
     * Read with optJSONObject, so a reply without this key gives a null server state rather than
     * an exception.
     */
    private static final String SYNC_STATE_JSON = "state";
    /**
     * Each entry of this array that starts with "sync." names a state key; removeNeeded and
     * removeSentFromNeeded strip that prefix to match keys in a state object.
     */
    private static final String SYNC_NEEDED_JSON = "needed";
    /**
     * Holds the dump as a JSON string; isStateDumped treats any non-empty value as a stored dump,
     * and removeDump deletes it.
     */
    private static final String DB_KEY_STATE_DUMP = "dralatec.sync.state.dump";
    /**
     * The UID is stored as given; the type below is stored as the decimal string of its getValue()
     * and parsed back with Integer.parseInt in loadUID.
     */
    private static final String DB_KEY_DRALATEC_UID = "dralatec.sync.uid";
    private static final String DB_KEY_DRALATEC_UID_TYPE = "dralatec.sync.uid.type";
    /**
     * Only "true" is ever written here, but loadSocialUIDArrived counts any non-empty value as
     * set.
     */
    private static final String DB_KEY_SOCIAL_UID_ARRIVED = "dralatec.sync.social.uid.arrived";
    /** Singleton Instance **/
    private static StateSyncer sInstance = null;

    /** Members **/
    private boolean mIsDisabled = false;        // Used in case StateSync has been remotely disabled
    /**
     * Set before a sync or reset starts and cleared when it finishes, fails, the network drops or
     * shutdown runs; isReady refuses new work while it is true.
     */
    private boolean mSomeoneIsSyncing = false;  // True if the current device is syncing the state
    /**
     * Written through setStateSynced everywhere except shutdown, so setting it true also removes
     * the stored dump and marks the session as synced.
     */
    private boolean mStateSynced = false; // True if the current state is synced with the server
    /**
     * Cleared on network loss and shutdown; startSyncStrategy reads it to tell whether a sync
     * already happened before a social UID connected.
     */
    private boolean mSyncedInSession     = false; // True if the device has performed a sync in the current live-session
    /**
     * Guard for the processCache chain: set before a cached event is sent and cleared by
     * AsyncLiveEventSender after each outcome, or when the cache has nothing left.
     */
    private boolean mIsProcessingCache = false; // Will not allow multiple cache processes simultaneously
    /**
     * Pending live events; created once in the constructor, purged after full state sends and
     * disabled by shutdown.
     */
    private CacheStorage mLiveEventsCache = null;

    /**
     * Last UID written by saveUID or read by loadUID; it stays null until one of them stores a
     * non-empty value, and isUidChanged returns false while it is null.
     */
    private String          mSavedUID       = null;
    /**
     * Stays null when no UID is stored or the stored type string fails to parse.
     */
    private HighwayUidType mSavedUIDType   = null;
    /**
     * Once true it is persisted and never set back to false in this class, shutdown included.
     */
    private boolean mSocialUIDArrived   = false;

    /** The following constants are messages that the StateSyncer fires to the bus **/
    public static final String STATE_SYNC_STARTED = "state_sync_started";
    /**
     * Each name is sent through DralatecHighway.sendEvent by the matching fire method, alongside
     * the bus event object.
     */
    public static final String STATE_SYNC_FAILED = "state_sync_failed";
    public static final String STATE_SYNC_FINISHED = "state_sync_finished";
    public static final String STATE_RESET_STARTED = "state_reset_started";
    public static final String STATE_RESET_FAILED = "state_reset_failed";
    public static final String STATE_RESET_FINISHED = "state_reset_finished";

    // Getters
    public static StateSyncer getInstance() {
        // The null check runs inside the class lock, so two threads calling at once still create
        // only one instance.
        synchronized (StateSyncer.class) {
            if (sInstance == null) {
                sInstance = new StateSyncer();
            }
        }

        // Read outside the lock; after the first call sInstance is never reassigned here.
        return sInstance;
    }

    /** Initialization **/
    private StateSyncer() {

        // The cache must exist before loadUID and any sendEvent, since every send path reads it.
        mLiveEventsCache = new CacheStorage("SYNCLiveEvents", "sync.event.");
        // Loading the persisted UID lets the first sync after a restart detect that the UID
        // changed since the last run.
        loadUID();
        loadSocialUIDArrived();
    }

    public synchronized void sync() {
        DralatecUtils.LogDebug(TAG, "Starting sync of StateSyncer");
        // When isReady fails nothing else happens: no started event is fired and the flags stay as
        // they were.
        if (isReady()) {
            // Marking the state unsynced first makes sendEvent cache new events and makes
            // processCache return early until the sync sets the state synced again.
            setStateSynced(false);
            // Set before the strategy runs so a concurrent sync or resetState is rejected by
            // isReady.
            mSomeoneIsSyncing = true;

            // The strategy may return while a background AsyncStateSyncer still holds
            // mSomeoneIsSyncing; that task or its resolver callback clears it.
            startSyncStrategy();
        }
    }

    /**
     * Will attempt to send a sync-event to the State Sync server. If it can't be
     * sent right away, the event is cached.
     *
     * @param eventName - event-name to pass to server
     * @param eventExtra - event-data to pass to server
     */
    public void sendEvent(final String eventName, final JSONObject eventExtra) {

        // sendEvent is not synchronized; it only reads the flags, and this check stops events
        // entirely after shutdown.
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to send state sync event, since " +
                    "state sync is disabled");
            return;
        }

        DralatecUtils.LogDebug(TAG, "Trying to send event: " + eventName + " with extra info: "
                + eventExtra);

        // Building the JSON and writing the cache happen on a new thread, so the caller never
        // waits on storage or the network.
        Thread sendEventThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The returned object is the cache wrapper from createCachedObject;
                // AsyncLiveEventSender later reads its "postData" key.
                JSONObject eventJSON = buildEventJSON(eventName, eventExtra);
                if (eventJSON == null) {
                    DralatecUtils.LogError(TAG, "(sendEvent) Couldn't build event " +
                            "dictionary. Stopping send!");
                    return;
                }

                // A direct send needs an empty cache, a synced state and a UID; a direct send
                // while older events are queued would reach the server ahead of them, so such
                // events are cached behind the others instead.
                if (mLiveEventsCache.isEmpty() &&
                        mStateSynced &&
                        !TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {

                    // Nothing is queued and the state is synced, so the event is sent directly.
                    HighwayUtils.asyncTaskExecute(new AsyncLiveEventSender(), eventJSON, false);
                } else {
                    // If we are queuing the event we don't bother sending the event so, we
                    // just put the event in the cache.
                    putToCache(eventJSON, true);
                }
            }
        });
        // The thread is not joined, so sendEvent returns before the event is sent or cached.
        sendEventThread.start();
    }

    public synchronized void resetState() {

        // Unlike sync, a reset also needs a synced state, so it cannot start while a sync round is
        // still open or after the network dropped.
        if (isReady() && mStateSynced) {
            mSomeoneIsSyncing = true;
        } else {
            DralatecUtils.LogDebug(TAG, "Unable to reset state, since either not ready or " +
                    "state is not synced");
            return;
        }

        // The started event fires before the request, so listeners see it even when the reset
        // fails.
        fireStateResetStarted();

        // addCustomJSONData adds nothing, so the reset request carries only the default fields the
        // helper builds.
        HighwayUtils
                .postCustomServicesRequest(STATE_SYNC_RESET_URL, new HighwayUtils.ICustomRequestHandler() {
                    @Override
                    public void addCustomJSONData(JSONObject jsonData) throws JSONException {
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // Components are cleared before the send so the state pushed to the server
                        // is whatever the cleared components report.
                        clearCurrentState();
                        // One runnable serves both outcomes, so the finished event fires whether
                        // or not the state send succeeds; the helper also purges the cache, marks
                        // the state synced and clears mSomeoneIsSyncing.
                        sendCurrentStateToServer(new Runnable() {
                            @Override
                            public void run() {
                                fireStateResetFinished();
                            }
                        });
                    }

                    @Override
                    public void onFail(String errorMessage, HttpResponse httpResponse) {
                        // The failure event fires first, then a 403 shuts State Sync down, then
                        // the busy flag is released so a later reset or sync can start.
                        fireStateResetFailed(StateSyncErrorCode.SERVER_ERROR, errorMessage);

                        handleForbidden(httpResponse);

                        mSomeoneIsSyncing = false;
                    }
                });
    }

    public void networkDisconnected() {

        DralatecUtils.LogDebug(TAG, "Network was disconnected");
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable process network disconnection, " +
                    "since state sync is disabled");
            return;
        }

        // Dropping the session flag means the next successful sync counts as the first one of a
        // new session for the social-UID branch in startSyncStrategy.
        mSyncedInSession = false;
        mSomeoneIsSyncing = false;
        // setStateSynced(false) keeps any existing dump, and saveDump below writes one only if
        // none exists, so after two disconnects without a sync the dump still holds the state from
        // the first.
        setStateSynced(false);
        // The dump taken here is the baseline handleServerClientConflicts later compares with the
        // server state.
        saveDump();
    }

    /* Private Helper Functions */

    private synchronized boolean isReady() {

        // Checks run in a fixed order, so a disabled syncer is reported as disabled even while a
        // sync is running or the UID is empty.
        boolean ready = false;

        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since sync it's disabled");
        } else if (mSomeoneIsSyncing) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since sync already running");
        } else if (TextUtils.isEmpty(DralatecHighway.getInstance().getDralatecUID())) {
            DralatecUtils.LogDebug(TAG, "Unable to start operation without a UID, " +
                    "waiting for connection");
        } else {
            // True only when not disabled, not already syncing and DralatecHighway holds a
            // non-empty UID.
            ready = true;
        }

        return ready;
    }

    private synchronized void startSyncStrategy() {

        // Fired before any branch, so every path below, including the device-only one, starts with
        // the same started event.
        fireStateSyncStarted();

        // Strategy check for uid changing case
        if (isUidChanged()) {

            // The old type must be read before saveUID overwrites mSavedUIDType with the current
            // one.
            HighwayUidType oldType = mSavedUIDType;
            // Then update the uid cache
            saveUID();


            // On a switch to a device-only UID the remote state is never fetched; the local state
            // is pushed and the sync finishes with empty updated and failed lists.
            if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.DEVICE_ONLY) {

                // If we've got a DEVICE-UID while we had a UID, we just send the server
                // the state to resolve, no need to do anything about it.

                DralatecUtils.LogDebug(TAG, "Got a device uid while having a UID already");
                sendCurrentStateToServer(new Runnable() {
                    @Override
                    public void run() {
                        fireStateSyncFinishedNoneUpdated();
                    }
                });
            } else {

                // A switch from one social UID to another clears the components first, so the
                // refresh that follows starts from empty local state rather than the previous
                // account's.
                if (oldType == HighwayUidType.SOCIAL &&
                        DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL) {
                    clearCurrentState();
                }

                // refreshState only starts the background task; mSomeoneIsSyncing stays true until
                // that task or its resolver callback clears it.
                refreshState();
            }

        } else {

            // If this is our first time caching our uid
            if (TextUtils.isEmpty(mSavedUID)) {
                // The first UID ever seen is saved here without counting as a change, because
                // isUidChanged returns false while mSavedUID is null.
                saveUID();
            }

            // If a social uid connected after a sync was already done in this session,
            // the local state is cleared and sent to the server.
            if (hasSocialUIDArrived() &&
                    mSyncedInSession &&
                    DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL &&
                    DralatecHighway.getInstance().isSocialConnect()) {
                // The arrival flag is only set at the end of this method, so the first sync with a
                // social UID takes the refresh branch and only later social syncs in a session
                // that already synced reach this clear-and-push path.
                clearCurrentState();

                sendCurrentStateToServer(new Runnable() {
                    @Override
                    public void run() {
                        fireStateSyncFinishedAllUpdated();
                    }
                });
            } else {
                refreshState();
            }
        }

        // Runs after whichever branch was taken, even while a background refresh is still in
        // flight.
        if (DralatecHighway.getInstance().getUIDType() == HighwayUidType.SOCIAL) {
            flagSocialUIDArrived();
        }
    }

    private void clearCurrentState() {
        DralatecUtils.LogDebug(TAG, "Clearing local state!");
        // Clears every registered component in turn, synchronously, before the caller reads or
        // sends the state.
        for(ISyncComponent comp : DralatecSync.getInstance().getSyncComponents()) {
            comp.clearState();
        }
    }

    /**
     * Sends without callbacks, so the outcome of the request is only logged.
     */
    private void sendCurrentStateToServer() {
        sendCurrentStateToServer(null, null);
    }

    /**
     * Passing one runnable for both outcomes makes it run whether the send succeeds or fails.
     */
    private void sendCurrentStateToServer(Runnable onSuccessOrFail) {
        sendCurrentStateToServer(onSuccessOrFail, onSuccessOrFail);
    }

    private void sendCurrentStateToServer(final Runnable onSuccess, final Runnable onFail) {
        DralatecUtils.LogDebug(TAG, "Preparing current state for sending to server");
        // The state is captured now, so later component changes are not part of this send.
        final JSONObject currentState = getCurrentState();

        DralatecUtils.LogDebug(TAG,
                "Overriding state on server and clearing events " + currentState);
        // When the components report an empty object, sendStateToServer makes no request and
        // neither callback runs.
        sendStateToServer(currentState, onSuccess, onFail);

        // The lines below do not depend on the request's outcome: queued events are dropped rather
        // than replayed on top of the state just sent, the state is marked synced and the busy
        // flag is released.
        mLiveEventsCache.purge();
        // Setting synced true also deletes the stored dump and marks the session as synced.
        setStateSynced(true);
        mSomeoneIsSyncing = false;
    }

    private void refreshState() {

        // The task takes no parameters; its doInBackground runs syncState.
        HighwayUtils.asyncTaskExecute(new AsyncStateSyncer());
    }

    /**
     * Saves UID and its type to the key-value storage
     */
    private void saveUID() {
        // Both UID and type are read from DralatecHighway at call time and written to the
        // in-memory fields and to storage together.
        mSavedUID = DralatecHighway.getInstance().getDralatecUID();
        KeyValueStorage.setValue(DB_KEY_DRALATEC_UID, mSavedUID);

        mSavedUIDType = DralatecHighway.getInstance().getUIDType();
        // Stored as the decimal string of the type's numeric value, the same form loadUID passes
        // to Integer.parseInt.
        String uidTypeStr = String.valueOf(mSavedUIDType.getValue());
        KeyValueStorage.setValue(DB_KEY_DRALATEC_UID_TYPE, uidTypeStr);
    }

    /**
     * Loads UID and its type from the key-value storage
     */
    private void loadUID() {

        String savedUid = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID);
        // Without a stored UID the method returns before reading the type, leaving mSavedUID and
        // mSavedUIDType null.
        if (!TextUtils.isEmpty(savedUid)) {
            mSavedUID = savedUid;
        } else {
            return;
        }

        String uidTypeStr = KeyValueStorage.getValue(DB_KEY_DRALATEC_UID_TYPE);
        if (!TextUtils.isEmpty(uidTypeStr)) {
            try {
                // NumberFormatException is a subclass of IllegalArgumentException, so a malformed
                // stored number is caught here too and leaves the type null.
                mSavedUIDType = HighwayUidType.valueOf(Integer.parseInt(uidTypeStr));
            } catch (IllegalArgumentException ex) {
                mSavedUIDType = null;
                DralatecUtils.LogDebug(TAG, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Saves a dump of the current state to the key-value storage, unless one exists
     */
    private void saveDump() {
        DralatecUtils.LogDebug(TAG, "Saving dump");

        // Only the first dump is kept: while one is stored, later calls leave it untouched until
        // setStateSynced(true) or removeDump deletes it.
        if (!isStateDumped()) {
            // The dump is the full merged state of all components at the moment the cache first
            // fills or the network drops.
            JSONObject stateDump = getCurrentState();

            DralatecUtils.LogDebug(TAG, "Saving state dump " + stateDump.toString());
            KeyValueStorage.setValue(DB_KEY_STATE_DUMP, stateDump.toString());
        }
    }

    /**
     * Moves each "sync."-prefixed needed key out of fromState into a new object and changes
     * fromState itself: needed ["sync.coins", "other"] with fromState {coins:5, lives:3} gives
     * {coins:5} and leaves fromState as {lives:3}, while "other" is ignored.
     */
    private JSONObject removeNeeded(JSONObject fromState, JSONArray neededByServer) {

        JSONObject remainderJSON = new JSONObject();

        for(int idx = 0; idx < neededByServer.length(); idx++) {
            try {
                String syncNeeded = neededByServer.getString(idx);
                if (syncNeeded.startsWith("sync.")) {
                    String neededKey = syncNeeded.replace("sync.", "");
                    // JSONObject.remove returns null for a key that is absent, so needed keys
                    // missing from the state add nothing to the remainder.
                    Object removedObject = fromState.remove(neededKey);
                    if (removedObject != null) {
                        remainderJSON.put(neededKey, removedObject);
                    }
                }
            } catch (JSONException ex) {
                // An entry that cannot be read as a string is logged and skipped; the remaining
                // entries are still processed.
                DralatecUtils.LogDebug(TAG, "Unable to parse needed from server: " +
                        ex.getLocalizedMessage());
            }
        }

        return remainderJSON;
    }

    /**
     * Gets current state from components
     *
     * @return JSONObject - the current state of sync components in the game
     */
    private JSONObject getCurrentState() {
        DralatecUtils.LogDebug(TAG, "Fetching current state");
        // One shared object is passed to each component in turn, so the result combines whatever
        // keys every component writes.
        JSONObject currentState = new JSONObject();

        for(ISyncComponent comp : DralatecSync.getInstance().getSyncComponents()) {
            comp.applyStateToJSON(currentState);
        }

        return currentState;
    }

    /**
     * Removes dump from key-value store and returns
     */
    private JSONObject removeDump() {
        JSONObject stateDump = null;

        // Returns null when no dump is stored or it fails to parse as JSON.
        String dumpStr = KeyValueStorage.getValue(DB_KEY_STATE_DUMP);
        if (!TextUtils.isEmpty(dumpStr)) {
            try {
                stateDump = new JSONObject(dumpStr);
                DralatecUtils.LogDebug(TAG, "State dump loaded " + stateDump.toString());
            } catch (JSONException e) {
                DralatecUtils.LogDebug(TAG, "Unable to load dump from storage: " +
                        e.getLocalizedMessage());
            }
        }

        DralatecUtils.LogDebug(TAG, "Clearing state dump");
        // The stored key is deleted in every case, even when parsing failed, so a dump is consumed
        // at most once.
        KeyValueStorage.deleteKeyValue(DB_KEY_STATE_DUMP);

        return stateDump;
    }

    private boolean isStateDumped() {
        String dumpStr = KeyValueStorage.getValue(DB_KEY_STATE_DUMP);
        return !TextUtils.isEmpty(dumpStr);
    }

    /**
     * Returns false while no UID has been saved. getDralatecUID must be non-null; sync reaches here
     * only after isReady found it non-empty.
     */
    private boolean isUidChanged() {
        // With saved "A" and current "B" this returns true; with saved null it returns false
        // whatever the current UID is.
        return mSavedUID != null && !DralatecHighway.getInstance().getDralatecUID().equals(mSavedUID);
    }

    /**
     * Puts event to cache so it can be sent later when internet is back.
     *
     * @param eventJSON the event-object to save in cache
     */
    private void putToCache(JSONObject eventJSON, boolean wakeUp) {

        DralatecUtils.LogDebug(TAG, "Putting event to cache");

        // After shutdown the cache is disabled, so the event is discarded and only logged, never
        // stored.
        if (mLiveEventsCache.isDisabled()) { // We don't want this disaster case to happen!

            DralatecUtils.LogDebug(TAG, "Live events cache are disabled, dumping event "
                    + eventJSON.toString());

        } else {

            // The dump is taken before the first event enters an empty cache, fixing the baseline
            // that later conflict checks compare with.
            if (mLiveEventsCache.isEmpty()) {
                saveDump();
            }

            mLiveEventsCache.putToCache(eventJSON);
            // AsyncLiveEventSender passes false after a failed direct send, so a failing send does
            // not immediately start another round of cache processing.
            if (wakeUp) {
                processCache();
            }
        }
    }

    /**
     * Sends the next cached event, unless another cache processing is running or the
     * state is not synced. Each successful send continues with the next cached event.
     */
    private synchronized void processCache() {

        // Returns early while another chain holds the guard or while the state is unsynced, so
        // cached events wait until a sync marks the state synced and calls processCache.
        if (mIsProcessingCache || !mStateSynced) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to process cache. " +
                    "Someone else is doing it already.");
            return;
        }

        // The guard is taken before reading the cache so a second call entering now returns early.
        mIsProcessingCache = true;

        // The event stays in the cache until AsyncLiveEventSender gets a 200 and removes it.
        JSONObject eventJSON = mLiveEventsCache.getNextCachedObject();

        if (eventJSON != null) {
            DralatecUtils.LogDebug(TAG, "Processing cached event: " + eventJSON);

            HighwayUtils.changeOldDataOnEvent(eventJSON);
            // fromCache true makes a successful send remove this event and call processCache for
            // the next one, so the cache drains one event at a time.
            HighwayUtils.asyncTaskExecute(new AsyncLiveEventSender(), eventJSON, true);
        } else {
            // An empty cache releases the guard and ends the chain.
            mIsProcessingCache = false;
        }
    }

    /**
     * Building the final event JSONObject to send over to Dralatec server
     *
     * @param eventName the name of the event
     * @param eventExtra extra data regarding the event
     * @return postData JSONObject with all the data
     */
    private JSONObject buildEventJSON(String eventName, JSONObject eventExtra) {
        // A null extra becomes an empty object, so every event carries an "extra" field.
        if (eventExtra == null) {
            eventExtra = new JSONObject();
            DralatecUtils.LogDebug(TAG, "No extra info for event: " + eventName);
        }

        JSONObject postData;
        try {
            // If the default Highway JSON cannot be built the method returns null and sendEvent
            // stops without caching anything.
            postData = HighwayUtils.generateDefaultHighwayJSON();
            if (postData == null) {
                DralatecUtils.LogError(TAG, "Couldn't build event postData.");
                return null;
            }
            postData.put("name", eventName);
            postData.put("extra", eventExtra);

            // The post body is wrapped by the cache, and the wrapper's "postData" key is what the
            // live-event sender posts.
            return mLiveEventsCache.createCachedObject(postData);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
        }

        // Reached only when a put or the wrapping threw JSONException.
        return null;
    }

    private JSONArray removeSentFromNeeded(JSONArray neededByServer, JSONObject sentJSON) {

        // With nothing sent the array comes back unchanged; otherwise a new array keeps only
        // "sync." entries whose key was not sent, so needed ["sync.coins", "sync.lives", "x"] with
        // sent {coins} becomes ["sync.lives"].
        if (sentJSON.length() > 0) {
            JSONArray result = new JSONArray();
            for(int idx = 0; idx < neededByServer.length(); idx++) {
                try {
                    String syncNeeded = neededByServer.getString(idx);
                    if (syncNeeded.startsWith("sync.")) {
                        String neededKey = syncNeeded.replace("sync.", "");
                        if (!sentJSON.has(neededKey)) {
                            result.put(syncNeeded);
                        }
                    }
                } catch (JSONException ex) {
                    DralatecUtils.LogDebug(TAG, "(removeSentFromNeeded) Unable to parse needed: " +
                            ex.getLocalizedMessage());
                }
            }
            neededByServer = result;
        }
        return neededByServer;
    }

    /**
     * Sends all the needed for the server from all sync components
     * @param neededByServer a list of needed that server picked for sending
     */
    private void sendNeededToServer(JSONArray neededByServer) {
        // Each component adds its own part of the needed list; an empty result is not posted at
        // all, since sendStateToServer skips empty objects.
        JSONObject neededSyncPostJSON = getNeededToSend(neededByServer);
        sendStateToServer(neededSyncPostJSON);
    }

    private JSONObject getNeededToSend(JSONArray neededByServer) {

        JSONObject result = new JSONObject();

        for(ISyncComponent comp : DralatecSync.getInstance().getSyncComponents()) {
            // The components decide from the needed array which of their values to write into the
            // shared result object.
            comp.tryApplyNeededToJSON(neededByServer, result);
        }

        return result;
    }

    private void sendStateToServer(final JSONObject stateSyncPostJSON) {
        // No callbacks, so success or failure is only logged and a 403 still shuts State Sync
        // down.
        sendStateToServer(stateSyncPostJSON, null, null);
    }

    private void sendStateToServer(final JSONObject stateSyncPostJSON,
                                   final Runnable onSuccess,
                                   final Runnable onFail) {

        // An empty object makes no request, so neither callback runs in that case.
        if (stateSyncPostJSON.length() > 0) {
            HighwayUtils.postCustomServicesRequest(STATE_SYNC_SEND_DATA_URL, new HighwayUtils.ICustomRequestHandler() {
                @Override
                public void addCustomJSONData(JSONObject postData) throws JSONException {
                    // Each top-level state key is copied into the request body beside the default
                    // fields; JSONObject.put replaces an existing key of the same name.
                    Iterator<String> jsonIter = stateSyncPostJSON.keys();
                    while (jsonIter.hasNext()) {
                        String key = jsonIter.next();
                        postData.put(key, stateSyncPostJSON.get(key));
                    }
                }

                @Override
                public void onSuccess(JSONObject json) {
                    DralatecUtils.LogDebug(TAG, "Succeeded in sending state to server!");
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }

                @Override
                public void onFail(String msg, HttpResponse httpResponse) {
                    DralatecUtils.LogError(TAG, "Failed to send state to server, reason: " + msg);

                    // A 403 shuts State Sync down before the caller's failure runnable runs.
                    handleForbidden(httpResponse);

                    if (onFail!=null) {
                        onFail.run();
                    }
                }
            });
        }
    }

    private boolean handleForbidden(HttpResponse httpResponse) {
        boolean res = false;

        int status;
        // A null response maps to -1, which never matches 403, so network failures without a
        // response never shut State Sync down.
        if (httpResponse != null) {
            status = httpResponse.getStatusLine().getStatusCode();
        } else {
            status = -1;
        }
        // Only a 403 returns true; AsyncLiveEventSender uses that result to skip re-caching an
        // event after shutdown.
        if (status == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(TAG, "This application is not allowed to State Sync, shutting down State Sync!");
            res = true;
            shutdown();
        }

        return res;
    }

    private void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down State Sync!");
        // The flags are written directly rather than through setStateSynced; the stored dump is
        // removed separately below.
        mSomeoneIsSyncing = false;
        mStateSynced = false;
        mSyncedInSession = false;
        mIsProcessingCache = false;
        mIsDisabled = true;

        // Purging before disabling empties the cache, and once disabled putToCache discards every
        // new event.
        mLiveEventsCache.purge();
        mLiveEventsCache.disable();
        // The returned dump is ignored; the call is made only to delete the stored dump.
        removeDump();

        // DralatecSync is notified last, after every local flag and store has been reset.
        DralatecSync.getInstance().onStateSyncShutdown();
    }

    private void fireStateResetStarted() {
        DralatecUtils.LogDebug(TAG, "State reset started!");

        /* DON'T QUEUE - start */
        BusProvider.getInstance().post(new StateResetStartedEvent());
        // Sent through DralatecHighway.sendEvent, not this class's sendEvent, so these events are
        // never put into the live-event cache.
        DralatecHighway.getInstance().sendEvent(STATE_RESET_STARTED, new JSONObject());
        /* DON'T QUEUE - end */
    }

    private void fireStateResetFailed(StateSyncErrorCode errorCode, String reason) {
        DralatecUtils.LogError(TAG, "State reset failed (" + errorCode + "): " + reason);

        /* DON'T QUEUE - start */
        BusProvider.getInstance().post(new StateResetFailedEvent(errorCode, reason));

        JSONObject extraObj = new JSONObject();
        try {
            // If the error code cannot be added, the event is still sent with an empty extra
            // object.
            extraObj.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + STATE_RESET_FAILED);
        }
        DralatecHighway.getInstance().sendEvent(STATE_RESET_FAILED, extraObj);
        /* DON'T QUEUE - end */
    }

    private void fireStateResetFinished() {
        DralatecUtils.LogDebug(TAG, "State reset successfully!");

        /* DON'T QUEUE - start */
        BusProvider.getInstance().post(new StateResetFinishedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_RESET_FINISHED, new JSONObject());
        /* DON'T QUEUE - end */
    }

    private void fireStateSyncStarted() {
        DralatecUtils.LogDebug(TAG, "State sync started!");

        /* DON'T QUEUE - start */
        BusProvider.getInstance().post(new StateSyncStartedEvent());
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_STARTED, new JSONObject());
        /* DON'T QUEUE - end */
    }

    private void fireStateSyncFinishedNoneUpdated() {
        // Both lists are empty, telling listeners no component was updated or failed.
        fireStateSyncFinished(new ArrayList<String>(), new ArrayList<String>());
    }

    private void fireStateSyncFinishedAllUpdated() {
        // Every registered component is listed as updated, used after the local state was replaced
        // wholesale.
        List<String> updatedComponents = new ArrayList<String>();
        for(ISyncComponent comp : DralatecSync.getInstance().getSyncComponents()) {
            updatedComponents.add(comp.getComponentName());
        }
        fireStateSyncFinished(updatedComponents, new ArrayList<String>());
    }

    private void fireStateSyncFinished(List<String> updatedComponents, List<String> failedComponents) {
        DralatecUtils.LogDebug(TAG, "State synced successfully!");

        /* DON'T QUEUE - start */
        BusProvider.getInstance().post(
                new StateSyncFinishedEvent(updatedComponents, failedComponents));
        // The Highway event carries an empty extra object; the component lists reach listeners
        // only through the bus event.
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_FINISHED, new JSONObject());
        /* DON'T QUEUE - end */
    }

    private void fireStateSyncFailed(StateSyncErrorCode errorCode, String reason) {
        DralatecUtils.LogError(TAG, "State sync failed (" + errorCode + "): " + reason);

        /* DON'T QUEUE - start */
        BusProvider.getInstance().post(new StateSyncFailedEvent(errorCode, reason));

        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + STATE_SYNC_FAILED);
        }
        DralatecHighway.getInstance().sendEvent(STATE_SYNC_FAILED, extraObj);
        /* DON'T QUEUE - end */
    }

    private void setStateSynced(boolean synced) {

        // Only true has side effects: it marks the session synced and deletes the stored dump,
        // while false leaves the dump and session flag as they are.
        this.mStateSynced = synced;
        if (mStateSynced) {

            if (!mSyncedInSession) {
                mSyncedInSession = true;
            }

            removeDump();
        }
    }

    private synchronized void flagSocialUIDArrived() {
        // Storage is written only on the first change, so repeated social syncs do not rewrite the
        // key.
        if (!mSocialUIDArrived) {
            mSocialUIDArrived = true;
            KeyValueStorage.setValue(DB_KEY_SOCIAL_UID_ARRIVED, "true");
        }
    }

    private void loadSocialUIDArrived() {
        String savedArrived = KeyValueStorage.getValue(DB_KEY_SOCIAL_UID_ARRIVED);
        // Called once from the constructor, so the flag survives restarts once set.
        mSocialUIDArrived = !TextUtils.isEmpty(savedArrived);
    }

    public synchronized boolean hasSocialUIDArrived() {
        return mSocialUIDArrived;
    }

    /**
     * This class is used for sendEvent and for processCache and let's us send cached events
     * after internet is re-connected.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncLiveEventSender extends AsyncTask<Object, Object, Object> {

        /**
         * Outcomes: 200 removes a cached event and continues the chain; a 403 shuts down; any
         * other status, a null response or an exception re-caches a direct event or releases the
         * guard for a cached one.
         */
        private void sendLiveEvent(final JSONObject eventJSON, final boolean fromCache) {
            try {
                // Only the "postData" part of the wrapper is posted; a wrapper without it throws
                // JSONException, which the catch below treats as a failed send.
                HttpResponse resp = NetUtils.post(eventJSON.getJSONObject("postData"),
                        HighwayConfig.getInstance().getFullServicesUrl(STATE_SYNC_LIVE_EVENT_URL));

                if (resp != null) {
                    // Only 200 counts as success; any other status, including other 2xx codes,
                    // goes to the failure branch.
                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");
                        // A direct send was never cached, so on success there is nothing to remove
                        // and no chain to continue.
                        if (fromCache) {
                            // Order matters: the event is removed, then the guard released, so
                            // processCache does not return early and picks the next event.
                            mLiveEventsCache.removeFromCache(eventJSON);
                            mIsProcessingCache = false;
                            processCache();
                        }
                    } else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent. Got response: "
                                + resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());

                        // After a 403 the event is not re-cached, since shutdown has already
                        // disabled and purged the cache.
                        if (!handleForbidden(resp)) {
                            if (fromCache) {
                                // The cached event stays in the cache and the chain stops until
                                // the next processCache call.
                                mIsProcessingCache = false;
                            } else {
                                // A failed direct event joins the cache without waking processing.
                                putToCache(eventJSON, false);
                            }
                        }
                    }
                } else {
                    // No response: handled below as a failed send.
                    throw new java.io.IOException("No response for sendEvent");
                }
            } catch (Exception ex) {
                if (fromCache) {
                    mIsProcessingCache = false;
                } else {
                    putToCache(eventJSON, false);
                }

                DralatecUtils.LogError(TAG, ex.toString());
            }
        }

        @Override
        protected String doInBackground(Object... args) {

            // args[0] is the event wrapper and args[1] the boxed fromCache flag, matching the two
            // asyncTaskExecute calls that start this task.
            sendLiveEvent((JSONObject) args[0], (Boolean) args[1]);
            return null;
        }
    }

    /**
     * Connects to the server to get the remote state and the needed components, then
     * either overrides the local state or, when cached events exist, resolves conflicts.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncStateSyncer extends AsyncTask<Object, Object, Object> {

        private void syncState() {

            // True when conflict handling takes over; that path, or the resolver callback it
            // starts, is then responsible for clearing mSomeoneIsSyncing.
            boolean resolvingConflicts = false;

            // Without a network no request is made; the failure is reported and the busy flag
            // released at once.
            if (!NetworkStateReceiver.isNetworkAvailable()) {
                fireStateSyncFailed(StateSyncErrorCode.SERVER_ERROR,
                        "Unable to perform state sync since network is unavailable");
                mSomeoneIsSyncing = false;
                return;
            }

            try {
                // The connect request carries only the default Highway fields.
                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                HttpResponse response = NetUtils.post(postData,
                        HighwayConfig.getInstance().getFullServicesUrl(STATE_SYNC_CONNECT_URL));

                // Only 200 is accepted; any other status or a null response reports a server error
                // below.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity responseEntity = response.getEntity();
                    String result = EntityUtils.toString(responseEntity);
                    DralatecUtils.LogDebug(TAG, "(AsyncStateSyncer) Got a success response from server with data: " + result);

                    // A body that is not a JSON object throws JSONException, which the catch
                    // reports as a general error.
                    JSONObject stateSyncConnectJSON = new JSONObject(result);
                    JSONObject serverState = stateSyncConnectJSON.optJSONObject(SYNC_STATE_JSON);
                    JSONArray neededState = stateSyncConnectJSON.optJSONArray(SYNC_NEEDED_JSON);
                    // Conflict handling is skipped when every component is needed or no events are
                    // cached; the server state then overrides the local one and the needed values
                    // are sent.
                    if (allComponentsNeeded(neededState) || mLiveEventsCache.isEmpty()) {
                        sendReceiveState(serverState, neededState);
                        if (!mLiveEventsCache.isEmpty()) {
                            // Cached events are dropped because the local state was just replaced
                            // by the server's.
                            mLiveEventsCache.purge();
                        }
                        // Marking synced also deletes the stored dump, so the next unsynced period
                        // starts a fresh baseline.
                        setStateSynced(true);
                    } else {
                        DralatecUtils.LogDebug(TAG, "There are conflicts between local state and remote state, trying to resolve");
                        handleServerClientConflicts(serverState, neededState);
                        resolvingConflicts = true;
                    }
                } else {
                    int statusCode = -1;
                    if (response!=null) {
                        statusCode = response.getStatusLine().getStatusCode();
                    }
                    fireStateSyncFailed(StateSyncErrorCode.SERVER_ERROR, "Got a server error or status code different than 200 or no response: " + statusCode);
                    // The failure event fires before a 403 shuts State Sync down.
                    handleForbidden(response);
                }
            } catch (Exception ex) {
                fireStateSyncFailed(StateSyncErrorCode.GENERAL_ERROR, "Unable to sync state " + ex.getLocalizedMessage());
            } finally {
                // Runs on every path, including exceptions, unless conflict handling took
                // ownership of the busy flag.
                if (!resolvingConflicts) {
                    mSomeoneIsSyncing = false;
                }
            }
        }

        private boolean allComponentsNeeded(JSONArray neededByServer) {

            // Starts true, so an empty component list counts as all needed; the loop stops at the
            // first component the server does not need.
            boolean allNeeded = true;

            for(ISyncComponent comp : DralatecSync.getInstance().getSyncComponents()) {
                if (!comp.isComponentNeeded(neededByServer)) {
                    allNeeded = false;
                    break;
                }
            }

            return allNeeded;
        }

        private void sendReceiveState(JSONObject overrideState, JSONArray neededByServer) {
            // The needed values are read from the components before the override, so the server
            // receives the pre-override local values.
            sendNeededToServer(neededByServer);
            overrideLocalState(overrideState);
        }

        private void overrideLocalState(JSONObject overrideState) {
            DralatecUtils.LogDebug(TAG, "Resetting local state with state " + overrideState);

            List<String> updatedComponents = new ArrayList<String>();
            List<String> failedComponents = new ArrayList<String>();

            for(ISyncComponent comp : DralatecSync.getInstance().getSyncComponents()) {
                // Each component applies its part of the override and reports a result; results
                // other than FAILED and FINISHED_UPDATED put the component in neither list.
                ISyncComponent.ProcessResult processResult = comp.tryResetState(overrideState);
                if (processResult == ISyncComponent.ProcessResult.FAILED) {
                    failedComponents.add(comp.getComponentName());
                } else {
                    if (processResult == ISyncComponent.ProcessResult.FINISHED_UPDATED) {
                        updatedComponents.add(comp.getComponentName());
                    }
                }
            }

            // Only when every component failed is a failure reported; with three components and
            // two failed, a finished event lists the two failures, and with no components at all 0
            // equals 0 and a failure is reported.
            if (failedComponents.size() == DralatecSync.getInstance().getSyncComponents().size()) {
                fireStateSyncFailed(
                        StateSyncErrorCode.UPDATE_STATE_ERROR,
                        "Unable to update state for: " + failedComponents.toString());
            } else {
                fireStateSyncFinished(updatedComponents, failedComponents);
            }
        }

        private void handleServerClientConflicts(JSONObject serverState, JSONArray neededByServer) {
            // The dump is deleted from storage here, whatever the comparison below finds.
            JSONObject stateDump = removeDump();
            if (stateDump != null) {

                // removeNeeded changes stateDump, so the needed keys are moved into the remainder
                // and left out of the comparison with the server state.
                JSONObject neededRemainderJSON = removeNeeded(stateDump, neededByServer);

                // getStateDiff returns null both when nothing differs and when it fails, and the
                // check below treats both the same as an empty diff.
                JSONObject dumpDiff = getStateDiff(serverState, stateDump);
                if (dumpDiff == null || dumpDiff.length() == 0) {
                    // local dump is same as on server, send client's state
                    // if necessary
                    DralatecUtils.LogDebug(TAG, "State has not changed since last live, sending my cache");
                    // Setting synced first lets the processCache calls below pass their check.
                    setStateSynced(true);

                    // The dumped values of needed keys are sent first and the cache is replayed
                    // only after that send succeeds; the sent keys are then dropped from the
                    // needed list so they are not sent twice.
                    if (neededRemainderJSON.length() > 0) {
                        sendStateToServer(neededRemainderJSON, new Runnable() {
                            @Override
                            public void run() {
                                processCache();
                            }
                        }, null);
                        neededByServer = removeSentFromNeeded(neededByServer, neededRemainderJSON);
                    } else {
                        // With no needed dump values the cached events are replayed at once.
                        processCache();
                    }
                    // The remaining needed keys are read from the current components.
                    sendNeededToServer(neededByServer);
                    fireStateSyncFinishedNoneUpdated();
                    mSomeoneIsSyncing = false;
                } else {

                    DralatecUtils.LogDebug(TAG, "State has changed since last live, will resolve against current state " + dumpDiff.toString());
                    // The dump differs from the server state, so the current local state is
                    // compared instead.
                    resolveConflictAgainstCurrentState(serverState, neededByServer);
                }
            } else {

                DralatecUtils.LogDebug(TAG, "That's weird no dump but have cached events, will resolve against current state");
                // Cached events without a dump fall back to comparing the current state with the
                // server.
                resolveConflictAgainstCurrentState(serverState, neededByServer);
            }
        }

        private void resolveConflictAgainstCurrentState(final JSONObject serverState,
                                                        final JSONArray neededByServer) {

            DralatecUtils.LogDebug(TAG, "Trying to find conflicts with current state");
            // Snapshot of the local state that the resolver sees and that the LOCAL strategy
            // sends.
            final JSONObject currentState = getCurrentState();

            // without the processed needed
            removeNeeded(currentState, neededByServer);

            JSONObject stateDiff = getStateDiff(serverState, currentState);
            if (stateDiff == null || stateDiff.length() <= 0) {

                // WOW! the same state?
                DralatecUtils.LogDebug(TAG, "WOW! the state on the server is exactly the same as the local one");
                // An equal state still sends the needed values and drops the cached events.
                sendNeededToServer(neededByServer);
                mLiveEventsCache.purge();
                fireStateSyncFinishedNoneUpdated();

            } else {

                DralatecUtils.LogDebug(TAG, "Remote state is different than the local state, resolving via resolver " + stateDiff.toString());

                // The resolver field is read from DralatecSync at this point; with none set, the
                // server state wins.
                if (DralatecSync.getInstance().StateConflictResolver != null) {
                    DralatecSync.getInstance().StateConflictResolver.resolveConflict(serverState,
                            currentState, stateDiff,
                            new IStateConflictResolver.IStateConflictResolverCallback() {
                                @Override
                                public void onResolve(IStateConflictResolver.ConflictResolveStrategy strategy, JSONObject resolvedState) {
                                    // REMOTE takes the same path as having no resolver: needed
                                    // values are sent and the server state overrides the local
                                    // one.
                                    if (strategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
                                        DralatecUtils.LogDebug(TAG, "Conflict resolved with server state");
                                        sendReceiveState(serverState, neededByServer);
                                        mLiveEventsCache.purge();
                                    } else if (strategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
                                        DralatecUtils.LogDebug(TAG, "Conflict resolved with local state");
                                        sendStateToServer(currentState);
                                        mLiveEventsCache.purge();
                                        fireStateSyncFinishedNoneUpdated();
                                    } else {
                                        DralatecUtils.LogDebug(TAG, "Conflict resolved with custom state");
                                        sendStateToServer(resolvedState);
                                        mLiveEventsCache.purge();
                                        overrideLocalState(resolvedState);
                                    }

                                    // The callback finishes the sync for every strategy, however
                                    // late the resolver calls it.
                                    setStateSynced(true);
                                    mSomeoneIsSyncing = false;
                                }
                            });
                    // The resolver callback finishes the sync
                    return;
                } else {
                    DralatecUtils.LogDebug(TAG, "No resolver was found using server state");
                    sendReceiveState(serverState, neededByServer);
                    mLiveEventsCache.purge();
                }
            }

            // Reached by the equal-state path and the no-resolver path; the resolver path returns
            // before this.
            setStateSynced(true);
            mSomeoneIsSyncing = false;
        }

        /**
         * Recursively maps each differing key to a nested diff or a {"remote", "local"} pair; keys
         * present only locally are not reported, so remote {a:1} and local {a:2, b:3} give
         * {a:{remote:1, local:2}}.
         */
        private JSONObject getStateDiff(JSONObject remote, JSONObject local) {

            JSONObject result = new JSONObject();

            try {
                // The union of both key sets is walked, so keys missing on one side are also
                // examined.
                HashSet<String> mergedKeys = new HashSet<String>();
                mergedKeys.addAll(getKeysJSON(remote));
                mergedKeys.addAll(getKeysJSON(local));

                for(String key : mergedKeys) {
                    Object remoteValue = remote.opt(key);
                    Object localValue = local.opt(key);

                    // A key on one side only falls to the else branch, which reports only values
                    // missing locally.
                    if (remoteValue != null && localValue != null) {
                        if (remoteValue instanceof JSONObject &&
                                localValue instanceof JSONObject) {
                            JSONObject diffValues = getStateDiff((JSONObject)remoteValue, (JSONObject)localValue);
                            if (diffValues != null) {
                                result.put(key, diffValues);
                            }
                        } else if (remoteValue instanceof JSONArray &&
                                localValue instanceof JSONArray) {
                            JSONArray remoteArr = ((JSONArray) remoteValue);
                            JSONArray localArr = ((JSONArray) localValue);

                            JSONArray arrDiff = getJSONArrayDiff(remoteArr, localArr);
                            if (arrDiff != null) {
                                result.put(key, arrDiff);
                            }

                        } else if (remoteValue.getClass() != localValue.getClass()) {
                            if (remoteValue instanceof Double ||
                                localValue instanceof Double) {

                                try {
                                    Double remoteDouble = Double.parseDouble(remoteValue.toString());
                                    Double localDouble = Double.parseDouble(localValue.toString());

                                    if (!remoteDouble.equals(localDouble)) {
                                        result.put(key, createMergeObject(remoteDouble, localDouble));
                                    }
                                } catch(NumberFormatException ex) {
                                    DralatecUtils.LogDebug(TAG, "Unable to handle different types " +
                                            remoteValue + " (" + remoteValue.getClass().getName() + ") " + localValue +
                                            "(" + localValue.getClass().getName() + ")");

                                    // A value that cannot be parsed as a number, such as "abc"
                                    // against a Double, is always reported as a difference.
                                    result.put(key, createMergeObject(remoteValue, localValue));
                                }
                            } else if (remoteValue instanceof Long ||
                                    localValue instanceof Long) {

                                try {
                                    Long remoteLong = Long.parseLong(remoteValue.toString());
                                    Long localLong = Long.parseLong(localValue.toString());

                                    if (!remoteLong.equals(localLong)) {
                                        result.put(key, createMergeObject(remoteLong, localLong));
                                    }
                                } catch(NumberFormatException ex) {
                                    DralatecUtils.LogDebug(TAG, "Unable to handle different types " +
                                            remoteValue + " (" + remoteValue.getClass().getName() + ") " + localValue +
                                            "(" + localValue.getClass().getName() + ")");

                                    result.put(key, createMergeObject(remoteValue, localValue));
                                }
                            } else if (remoteValue instanceof Float ||
                                    localValue instanceof Float) {

                                try {
                                    Float remoteFloat = Float.parseFloat(remoteValue.toString());
                                    Float localFloat = Float.parseFloat(localValue.toString());

                                    if (!remoteFloat.equals(localFloat)) {
                                        result.put(key, createMergeObject(remoteFloat, localFloat));
                                    }
                                } catch(NumberFormatException ex) {
                                    DralatecUtils.LogDebug(TAG, "Unable to handle different types " +
                                            remoteValue + " (" + remoteValue.getClass().getName() + ") " + localValue +
                                            "(" + localValue.getClass().getName() + ")");

                                    result.put(key, createMergeObject(remoteValue, localValue));
                                }

                            } else {
                                DralatecUtils.LogDebug(TAG, "Unable to handle different types " +
                                        remoteValue + " (" + remoteValue.getClass().getName() + ") " + localValue +
                                        "(" + localValue.getClass().getName() + ")");

                                result.put(key, createMergeObject(remoteValue, localValue));
                            }

                        } else if (!remoteValue.equals(localValue)) {
                            result.put(key, createMergeObject(remoteValue, localValue));
                        }
                    } else {
                        if (localValue == null && remoteValue != null) { // If local value is null we're inserting a value
                            // JSONObject.put with a null value removes the key, so the merge
                            // object here carries only "remote".
                            result.put(key, createMergeObject(remoteValue, null));

                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure abandons the whole diff and returns null, which callers test the
                // same way as an empty diff.
                DralatecUtils.LogError(TAG, "Problem while creating diff state, stopping");
                return null;
            }

            // Returning null for no differences lets the recursive calls above leave out nested
            // keys that did not change.
            if (result.length() == 0) {
                result = null;
            }

            return result;
        }

        /**
         * Compares arrays index by index and appends only the differing positions, so remote
         * [1,2,3] against local [1,5] gives [{remote:2, local:5}, {remote:3}] and output positions
         * no longer line up with input indices.
         */
        private JSONArray getJSONArrayDiff(JSONArray remoteArr, JSONArray localArr) throws JSONException {

            JSONArray resultArr = new JSONArray();

            // Walks to the longer length; positions past the shorter array read as null on that
            // side.
            int maxLength = Math.max(remoteArr.length(), localArr.length());
            for(int idx=0; idx<maxLength; idx++) {
                Object remoteItem = null;
                if (remoteArr.length() > idx) {
                    remoteItem = remoteArr.get(idx);
                }
                Object localItem = null;
                if (localArr.length() > idx) {
                    localItem = localArr.get(idx);
                }

                if (remoteItem != null && localItem != null) {
                    if (remoteItem instanceof JSONObject && localItem instanceof JSONObject) {
                        JSONObject diffValues = getStateDiff((JSONObject)remoteItem, (JSONObject)localItem);
                        if (diffValues != null) {
                            resultArr.put(diffValues);
                        }
                    } else if (remoteItem instanceof JSONArray && localItem instanceof JSONArray) {
                        JSONArray remoteInnerArr = ((JSONArray) remoteItem);
                        JSONArray localInnerArr = ((JSONArray) localItem);

                        JSONArray arrDiff = getJSONArrayDiff(remoteInnerArr, localInnerArr);
                        if (arrDiff != null) {
                            resultArr.put(arrDiff);
                        }
                    } else if (!remoteItem.equals(localItem)) {
                        resultArr.put(createMergeObject(remoteItem, localItem));
                    }
                } else {
                    // Extra local items are not reported; extra remote items become merge objects
                    // with no "local" key.
                    if (localItem == null && remoteItem != null) { // If local value is null we're inserting a value
                        resultArr.put(createMergeObject(remoteItem, null));

                    }
                }
            }

            // Null means no differing positions, so the caller adds nothing for this array.
            if (resultArr.length() == 0) {
                resultArr = null;
            }

            return resultArr;
        }

        private JSONObject createMergeObject(Object remoteValue, Object localValue)
                throws JSONException {

            JSONObject result = new JSONObject();
            // The two keys are fixed names that callers and resolvers read; a null localValue
            // removes the "local" key.
            result.put("remote", remoteValue);
            result.put("local", localValue);

            return result;
        }

        private Collection<String> getKeysJSON(JSONObject jsonObject) {
            // Copies the top-level keys into a list so they can be merged into a set.
            List<String> keys = new ArrayList<String>();
            Iterator<String> keysIter =  jsonObject.keys();
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                keys.add(key);
            }
            return keys;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs the whole connect round on the task's background thread; the return value is
            // not used.
            syncState();
            return null;
        }
    }
}
