package com.dralatec.highway;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.net.NetUtils;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for talking to the Highway services.
 */
public class HighwayUtils {

    private static final String TAG = "DRALATEC HighwayUtils";

    /**
     * A class of each optional module, whose presence tells that the module is in the app.
     */
    private static final String STORE_MODULE_CLASS = "com.dralatec.store.StoreInventory";
    private static final String LEVELUP_MODULE_CLASS = "com.dralatec.levelup.LevelUp";

    /**
     * Receives the outcome of postCustomServicesRequest, on the background thread that sent it.
     */
    public interface ICustomRequestHandler {

        /**
         * Adds the request's own data to the default Highway JSON.
         */
        void addCustomJSONData(JSONObject jsonData) throws JSONException;

        /**
         * A 200 with a JSON body arrived.
         */
        void onSuccess(JSONObject response);

        /**
         * @param httpResponse the response, or null when none arrived.
         */
        void onFail(String errorMessage, HttpResponse httpResponse);
    }

    /**
     * In the background: the default Highway JSON plus the handler's data is POSTed to the
     * services URL relativeUrl. A 200 with a JSON body is a success, anything else a fail.
     */
    public static void postCustomServicesRequest(String relativeUrl, ICustomRequestHandler handler) {
        // The task gets no params, because it keeps the URL and the handler itself.
        asyncTaskExecute(new AsyncCustomRequest(relativeUrl, handler));
    }

    /**
     * @return the JSON that starts every request to the services: the game's keys, the device's
     * id, the UID (once Highway gave one) and each component's extra information; null before
     * DralatecHighway is initialized.
     */
    public static JSONObject generateDefaultHighwayJSON() {
        // The singleton is created if needed; this still returns null until initialize has run.
        return DralatecHighway.getInstance().generateDefaultHighwayJSON();
    }

    /**
     * Runs the task on the thread pool, so that tasks don't wait for one another.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void asyncTaskExecute(AsyncTask<Object, ?, ?> task, Object... params) {
        // executeOnExecutor needs API 11. On the shared THREAD_POOL_EXECUTOR, tasks may run at the
        // same time, so their callbacks must not assume an order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static boolean isStoreComponentAvailable() {
        return isClassAvailable(STORE_MODULE_CLASS);
    }

    public static boolean isLevelUpComponentAvailable() {
        return isClassAvailable(LEVELUP_MODULE_CLASS);
    }

    private static boolean isClassAvailable(String className) {
        try {
            // Only whether the class loads matters; forName also runs its static initializers.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Brings a cached event's postData up to date before it is sent again: the members of the
     * default Highway JSON (e.g. the current UID) replace the ones it was cached with.
     */
    public static void changeOldDataOnEvent(JSONObject cachedEvent) {
        JSONObject postData = cachedEvent.optJSONObject("postData");
        // Built fresh, so it holds the current UID and the current component info.
        JSONObject defaults = generateDefaultHighwayJSON();
        // Before initialization, or when there is no postData, the event is sent as it was cached.
        if (postData == null || defaults == null) {
            return;
        }
        try {
            Iterator<String> keys = defaults.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only the default members are overwritten; "name" and "extra" stay. For example,
                // a cached event without "uid" gains one once a connect gave a UID.
                postData.put(key, defaults.get(key));
            }
        } catch (JSONException e) {
            // A failure may leave postData partly updated; the event is still sent.
            DralatecUtils.LogError(TAG, "Couldn't update cached event: " + e.getLocalizedMessage());
        }
    }

    /**
     * @return the map as JSON; maps in it become JSON objects.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject jsonFromHash(Map<String, ?> hash) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : hash.entrySet()) {
            Object value = entry.getValue();
            try {
                // Only Map values become nested objects; other values, lists included, are put as
                // they are.
                json.put(entry.getKey(), value instanceof Map ? jsonFromHash((Map<String, ?>) value) : value);
            } catch (JSONException e) {
                // A failing entry, such as a NaN double that JSONObject rejects, is skipped while
                // the rest are still put.
                DralatecUtils.LogError(TAG, "Couldn't put value for key: " + entry.getKey());
            }
        }
        return json;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private static class AsyncCustomRequest extends AsyncTask<Object, Object, Object> {

        private String mRelativeUrl;
        private ICustomRequestHandler mHandler;

        AsyncCustomRequest(String relativeUrl, ICustomRequestHandler handler) {
            mRelativeUrl = relativeUrl;
            mHandler = handler;
        }

        @Override
        protected Object doInBackground(Object... params) {
            JSONObject postData = generateDefaultHighwayJSON();
            // Fails with no response when Highway isn't initialized; nothing is sent.
            if (postData == null) {
                mHandler.onFail("Highway is not initialized", null);
                return null;
            }
            try {
                // The handler adds its members after the defaults, so it can overwrite them.
                mHandler.addCustomJSONData(postData);
            } catch (JSONException e) {
                mHandler.onFail("Couldn't prepare request data: " + e.getLocalizedMessage(), null);
                return null;
            }

            HttpResponse response = NetUtils.post(postData,
                    HighwayConfig.getInstance().getFullServicesUrl(mRelativeUrl));
            if (response == null) {
                mHandler.onFail("No response from server", null);
                return null;
            }

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                // The response is passed on, so the handler can read its status or body.
                mHandler.onFail("Got status code " + statusCode, response);
                return null;
            }

            JSONObject responseJSON;
            try {
                // Catches every exception: an unreadable body and non-JSON text both end in
                // onFail.
                responseJSON = new JSONObject(EntityUtils.toString(response.getEntity()));
            } catch (Exception e) {
                mHandler.onFail("Response is not JSON: " + e.getLocalizedMessage(), response);
                return null;
            }
            // Each request calls exactly one of onSuccess and onFail.
            mHandler.onSuccess(responseJSON);
            return null;
        }
    }
}
