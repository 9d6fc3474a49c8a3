package com.calralix.cloud.mb;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * An object of the reserved "user" class. The logged-in (current) user is stored as its JSON in
 * the client's shared preferences, under PREFERENCE_KEY_CURRENT_USER.
 */
public class NCMBUser extends NCMBObject {

    private static final String TAG = "com.calralix.cloud.mb.NCMBUser";

    /**
     * Changing either name makes an already stored current user unreadable.
     */
    static final String PREFERENCE_FILE_NAME = "NCMB";
    static final String PREFERENCE_KEY_CURRENT_USER = "currentUser";

    /**
     * The user endpoints by type; type 0 is the users class itself.
     */
    private static final String[] URL_PATHS = { "users" };

    NCMBUser() {
        super("user");
    }

    /**
     * type indexes URL_PATHS. Only 0 exists; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    String getBaseUrl(int type) {
        return CommonConstant.DOMAIN_URL + "/" + CommonConstant.API_VERSION + "/" + URL_PATHS[type];
    }

    private static SharedPreferences getPreferences() {
        // Needs NCMB.initialize to have run first, since it sets currentContext.
        return NCMB.currentContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored current user's session token, or null when no user is logged in.
     */
    static String getCurrentSessionToken() {
        String user = getPreferences().getString(PREFERENCE_KEY_CURRENT_USER, null);
        if (user == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(user);
            // isNull is true both for a missing key and for a JSON null, so neither becomes a
            // token or the text "null".
            return json.isNull("sessionToken") ? null : json.getString("sessionToken");
        } catch (JSONException e) {
            NCMB.logW(TAG, "the stored current user is not JSON");
            return null;
        }
    }

    /**
     * Forgets the current user (its token is no longer valid).
     */
    static void logOutEvent() {
        // commit writes synchronously, so the user is gone from storage when this returns.
        getPreferences().edit().remove(PREFERENCE_KEY_CURRENT_USER).commit();
    }
}
