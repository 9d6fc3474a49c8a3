package com.dralatec.sync.components;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.sync.DralatecSync;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What all sync components share. A component's state is one top-level key of the state, its
 * component name, holding its KeyValueStorage entries (keys without the component's prefix); the
 * server's "needed" names it "sync.&lt;name&gt;"; its meta-data is its model (a JSON string in
 * KeyValueStorage) under its name.
 */
public abstract class AbstractSyncComponent implements ISyncComponent {

    private static final String TAG = "DRALATEC AbstractSyncComponent";

    /**
     * Prefix of a component's name in the server's list of needed components, e.g. "sync.store"
     * for "store".
     */
    private static final String NEEDED_PREFIX = "sync.";

    private String mName;
    /**
     * Null when the component has no model. Such a component then has no meta-data to sync or
     * send.
     */
    private String mModelKey;
    /**
     * Stripped from KeyValueStorage keys when the state is built, and put back when the state is
     * reset.
     */
    private String mStateKeyPrefix;

    /**
     * Only initialize sets this true and only shutdown sets it false. It decides whether meta-data
     * may sync.
     */
    private boolean mReady = false;

    /**
     * @param name The component's name.
     * @param modelKey The KeyValueStorage key of the component's model, or null if it has none.
     * @param stateKeyPrefix The prefix of the component's KeyValueStorage state entries.
     */
    protected AbstractSyncComponent(String name, String modelKey, String stateKeyPrefix) {
        mName = name;
        mModelKey = modelKey;
        mStateKeyPrefix = stateKeyPrefix;
    }

    /**
     * The data lives in KeyValueStorage, so the component is ready right away.
     */
    @Override
    public void initialize() {
        // Set before the report, so isReadyToMetaDataSync already returns true when DralatecSync
        // is told.
        mReady = true;
        DralatecSync.getInstance().checkComponentsReady();
    }

    @Override
    public void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down sync component " + mName);
        mReady = false;
    }

    @Override
    public String getComponentName() {
        return mName;
    }

    @Override
    public boolean isReadyToMetaDataSync() {
        return mReady;
    }

    @Override
    public boolean hasMetaDataToSync(JSONObject serverData) {
        // A component without a model never syncs meta-data, whatever the server sends.
        return mModelKey != null && serverData.has(mName);
    }

    @Override
    public void addMetaDataSyncInfo(JSONObject postData) throws JSONException {
        // Nothing is added when there is no model key or no model stored yet. A stored model that
        // isn't valid JSON throws JSONException.
        String model = mModelKey != null ? KeyValueStorage.getValue(mModelKey) : null;
        if (model != null) {
            postData.put(mName, new JSONObject(model));
        }
    }

    @Override
    public ProcessResult tryProcessMetaData(JSONObject serverData) {
        if (!hasMetaDataToSync(serverData)) {
            return ProcessResult.FINISHED_NOT_UPDATED;
        }
        // An entry that is present but not an object (e.g. a string or JSON null) counts as a
        // failure, not as "nothing to do".
        JSONObject model = serverData.optJSONObject(mName);
        if (model == null) {
            DralatecUtils.LogError(TAG, "The server sent no model for " + mName);
            return ProcessResult.FAILED;
        }
        // The model is stored without comparing it to the old one, so this always reports an
        // update.
        KeyValueStorage.setValue(mModelKey, model.toString());
        return ProcessResult.FINISHED_UPDATED;
    }

    @Override
    public void onPostMetaDataSync() {
        DralatecUtils.LogDebug(TAG, "Meta-data of " + mName + " updated");
    }

    @Override
    public void applyStateToJSON(JSONObject state) {
        JSONObject localState = new JSONObject();
        try {
            // Keys appear without the prefix: with prefix "p." the entry "p.a" is put under "a".
            for (String key : KeyValueStorage.getKeysStartingWith(mStateKeyPrefix)) {
                localState.put(key.substring(mStateKeyPrefix.length()), KeyValueStorage.getValue(key));
            }
            // Replaces any earlier value under the component's name. On a JSON error nothing is
            // put and the error is only logged.
            state.put(mName, localState);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't add the state of " + mName + ": " + e.getLocalizedMessage());
        }
    }

    @Override
    public void tryApplyNeededToJSON(JSONArray needed, JSONObject result) {
        if (isComponentNeeded(needed)) {
            applyStateToJSON(result);
        }
    }

    @Override
    public boolean isComponentNeeded(JSONArray needed) {
        // A null list means no component is needed.
        if (needed != null) {
            for (int idx = 0; idx < needed.length(); idx++) {
                // The match is exact and case-sensitive. A bare name without "sync." does not
                // count.
                if ((NEEDED_PREFIX + mName).equals(needed.optString(idx))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Local entries missing from the component's part of the state are deleted, the others are
     * set. Without such a part the local state is left as it is.
     */
    @Override
    public ProcessResult tryResetState(JSONObject state) {
        try {
            // A missing or non-object entry leaves the local state untouched rather than clearing
            // it.
            JSONObject newState = state.optJSONObject(mName);
            if (newState == null) {
                return ProcessResult.FINISHED_NOT_UPDATED;
            }

            boolean updated = false;
            // Deletions run first, over the keys stored before any new value is set.
            for (String key : KeyValueStorage.getKeysStartingWith(mStateKeyPrefix)) {
                if (!newState.has(key.substring(mStateKeyPrefix.length()))) {
                    KeyValueStorage.deleteKeyValue(key);
                    updated = true;
                }
            }
            Iterator<String> keys = newState.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A value getString can't read ends the whole reset as FAILED, possibly after some
                // keys were already deleted or set.
                String value = newState.getString(key);
                // Unchanged values are not written, so a state equal to the local one reports
                // FINISHED_NOT_UPDATED.
                if (!value.equals(KeyValueStorage.getValue(mStateKeyPrefix + key))) {
                    KeyValueStorage.setValue(mStateKeyPrefix + key, value);
                    updated = true;
                }
            }
            return updated ? ProcessResult.FINISHED_UPDATED : ProcessResult.FINISHED_NOT_UPDATED;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Couldn't reset the state of " + mName + ": " + e.getLocalizedMessage());
            return ProcessResult.FAILED;
        }
    }

    @Override
    public void clearState() {
        // Only keys with the state prefix are deleted.
        for (String key : KeyValueStorage.getKeysStartingWith(mStateKeyPrefix)) {
            KeyValueStorage.deleteKeyValue(key);
        }
    }
}
