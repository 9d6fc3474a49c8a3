package com.dralatec.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The persistent strings of the DRALATEC SDK, kept in one SharedPreferences file.
 */
public class KeyValueStorage {

    private static final String PREFS_NAME = "dralatec.kvstorage";

    private static SharedPreferences getPrefs() {
        // Needs DralatecApp.setContext to have run first; before that getAppContext is null.
        return DralatecApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the value stored under the key, or null when there is none.
     */
    public static String getValue(String key) {
        return getPrefs().getString(key, null);
    }

    /**
     * Stores the value under the key; a null value deletes the key.
     */
    public static void setValue(String key, String val) {
        // commit blocks until the write finishes, so a caller on the main thread waits on the
        // disk.
        getPrefs().edit().putString(key, val).commit();
    }

    public static void deleteKeyValue(String key) {
        getPrefs().edit().remove(key).commit();
    }

    /**
     * @return every stored key that starts with the prefix, in no particular order.
     */
    public static List<String> getKeysStartingWith(String prefix) {
        List<String> keys = new ArrayList<String>();
        // getAll reads every stored entry, so the cost grows with the whole file, not with the
        // matches. Entries of any value type match, since only keys are checked.
        for (String key : getPrefs().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
