package com.dralatec.highway;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ordered, persistent cache of JSON objects kept in KeyValueStorage.
 * Each cached object is a wrapper made by createCachedObject: it holds the data under
 * "postData" and its cache id under "cacheId". It is stored under keyPrefix + cache id, and the
 * ids grow with every created object, so the oldest object comes first.
 */
public class CacheStorage {

    private static final String TAG = "DRALATEC CacheStorage";

    private static final String CACHE_POST_DATA = "postData";
    private static final String CACHE_ID = "cacheId";

    private String mName;
    private String mKeyPrefix;
    private boolean mDisabled = false;

    /**
     * @param name the cache's name, which keeps its id counter apart from other caches.
     * @param keyPrefix the KeyValueStorage key prefix of the cached objects.
     */
    public CacheStorage(String name, String keyPrefix) {
        mName = name;
        mKeyPrefix = keyPrefix;
    }

    /**
     * Wraps the data and gives it the next cache id; it is not cached yet (see putToCache).
     */
    public synchronized JSONObject createCachedObject(JSONObject postData) throws JSONException {
        String counterKey = "dralatec.cache." + mName + ".lastId";
        String lastId = KeyValueStorage.getValue(counterKey);
        // No stored counter means this is the first object, so it gets id 1; otherwise it is one
        // more than the last, e.g. "41" gives 42. A stored value that isn't a number makes
        // parseLong throw NumberFormatException.
        long id = TextUtils.isEmpty(lastId) ? 1 : Long.parseLong(lastId) + 1;
        // The counter is saved at once, so an id is used up even if the object is never cached.
        KeyValueStorage.setValue(counterKey, String.valueOf(id));

        // The id is written as 19 digits, e.g. 42 becomes "0000000000000000042". A positive long
        // has at most 19 digits, so text order matches number order.
        JSONObject cachedObject = new JSONObject();
        cachedObject.put(CACHE_POST_DATA, postData);
        // Zero-padded, so the keys sort as the ids do.
        cachedObject.put(CACHE_ID, String.format(Locale.US, "%019d", id));
        return cachedObject;
    }

    public synchronized void putToCache(JSONObject cachedObject) {
        // While disabled, the object is only logged and dropped; it is not kept for later.
        if (mDisabled) {
            DralatecUtils.LogError(TAG, mName + " is disabled, not caching " + cachedObject);
            return;
        }
        // An object with the same cache id replaces the stored one.
        KeyValueStorage.setValue(mKeyPrefix + cachedObject.optString(CACHE_ID), cachedObject.toString());
    }

    /**
     * @return the oldest cached object, or null when the cache is empty.
     */
    public synchronized JSONObject getNextCachedObject() {
        List<String> keys = KeyValueStorage.getKeysStartingWith(mKeyPrefix);
        if (keys.isEmpty()) {
            return null;
        }
        // Sorting the zero-padded ids puts the lowest id, which is the oldest object, first.
        Collections.sort(keys);
        String key = keys.get(0);
        try {
            return new JSONObject(KeyValueStorage.getValue(key));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Dropping unreadable cached object " + key);
            // The unreadable value is deleted before retrying, so the recursion ends at the latest
            // when the cache runs out.
            KeyValueStorage.deleteKeyValue(key);
            return getNextCachedObject();
        }
    }

    public synchronized void removeFromCache(JSONObject cachedObject) {
        // Only the cacheId matters: any object with the same id removes the stored one.
        KeyValueStorage.deleteKeyValue(mKeyPrefix + cachedObject.optString(CACHE_ID));
    }

    public synchronized boolean isEmpty() {
        return KeyValueStorage.getKeysStartingWith(mKeyPrefix).isEmpty();
    }

    /**
     * Removes every cached object.
     */
    public synchronized void purge() {
        for (String key : KeyValueStorage.getKeysStartingWith(mKeyPrefix)) {
            KeyValueStorage.deleteKeyValue(key);
        }
    }

    /**
     * From now on nothing more is cached.
     */
    public synchronized void disable() {
        // Only putToCache checks this; objects already cached can still be read and removed.
        mDisabled = true;
    }

    public synchronized boolean isDisabled() {
        return mDisabled;
    }
}
