package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.MetaDataSyncFailedEvent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.MetaDataSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the core of the DRALATEC meta-data sync flow.
 * It communicates with the DRALATEC Open Highways server, in order to perform the meta-data sync.
 *
 * Note: The meta-data sync is a pre-requisite for the state sync, so don't initiate this class
 * directly, instead initiate the core DRALATEC Sync service, using {@link DralatecSync}.
 *
 */
public class MetaDataSyncer {

    private static final String TAG = "DRALATEC MetaDataSyncer";

    private static final String META_DATA_SYNC_REL_URL = "hotlanes/meta";

    public static final String EVENT_META_SYNC_STARTED = "meta_sync_started";
    public static final String EVENT_META_SYNC_FINISHED = "meta_sync_finished";
    public static final String EVENT_META_SYNC_FAILED = "meta_sync_failed";

    private static MetaDataSyncer sInstance = null;

    private boolean mSyncingMetaData = false;
    private boolean mMetadataSynced = false;
    private boolean mIsDisabled = false;

    private JSONObject mLastServerData = null;

    /**
     * Lazy singleton: creation is guarded by the class lock, so concurrent first calls still build
     * only one instance.
     */
    public static MetaDataSyncer getInstance() {
        synchronized (MetaDataSyncer.class) {
            if (sInstance == null) {
                sInstance = new MetaDataSyncer();
            }
        }

        return sInstance;
    }

    private MetaDataSyncer() {
    }

    /**
     * Starts the syncing of the meta-data. It happens only if not already started.
     */
    public synchronized void start() {
        // The flag is set before the background task is queued, so a second start() while a
        // request is in flight is refused by isReady. The task clears it when it ends.
        DralatecUtils.LogDebug(TAG, "Starting meta-data sync...");
        if (isReady()) {
            mSyncingMetaData = true;
            fireMetaDataSyncStarted();
            HighwayUtils.asyncTaskExecute(new AsyncMetaDataSyncer());
        }
    }

    /**
     * Disabled wins over everything and is never reset here. finalizeSync also goes through this
     * check, so it does nothing while a request is running.
     */
    private boolean isReady() {
        boolean ready = false;
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since it's disabled");
        }
        else if (mSyncingMetaData) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since meta-data is syncing");
        }
        else {
            ready = true;
        }
        return ready;
    }

    /**
     * Attempt finalizing the meta-data sync procedure.
     */
    public synchronized void finalizeSync() {
        DralatecUtils.LogDebug(TAG, "Finalizing meta-data sync...");
        if (isReady()) {
            tryFinalizeMetaDataSync();
        }
    }

    /**
     * @return Whether or not the DRALATEC Sync service has finished the meta-data sync procedure.
     */
    public synchronized boolean isMetaDataSynced() {
        return mMetadataSynced;
    }

    /**
     * This method is used internally to check whether we need to finalize the meta-data sync or not.
     * The sync finalization waits until all components are ready.
     */
    private synchronized void tryFinalizeMetaDataSync() {
        DralatecUtils.LogDebug(TAG, "Trying to finalize meta-data sync...");
        // Server data is kept from a successful reply until finalization succeeds. On a component
        // failure it stays set, so a later finalizeSync can retry.
        if (mLastServerData != null) {
            Collection<ISyncComponent> syncComponents = DralatecSync.getInstance().getSyncComponents();

            boolean allReady = true;
            for (ISyncComponent component : syncComponents) {
                // A component blocks finalization only if it isn't ready and the reply holds data
                // for it. Components with nothing to sync never block.
                if (!component.isReadyToMetaDataSync() &&
                        component.hasMetaDataToSync(mLastServerData)) {
                    allReady = false;
                    break;
                }
            }

            if (!allReady) {
                DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since not all components are ready");
                return;
            }

            List<String> updatedComponents = new ArrayList<String>();
            // Components are processed in the set's iteration order. On the first FAILED the loop
            // stops, but components already updated stay updated and have already run
            // onPostMetaDataSync.
            for (ISyncComponent component : syncComponents) {
                ISyncComponent.ProcessResult processResult = component.tryProcessMetaData(mLastServerData);
                if (processResult == ISyncComponent.ProcessResult.FAILED) {
                    fireMetaDataSyncFailed(MetaDataSyncErrorCode.UPDATE_MODEL_ERROR, "Unable to update meta data for "
                            + component.getComponentName());
                    return;
                }
                // Only FINISHED_UPDATED results are reported and get onPostMetaDataSync; any other
                // non-failed result just passes.
                if (processResult == ISyncComponent.ProcessResult.FINISHED_UPDATED) {
                    updatedComponents.add(component.getComponentName());
                    component.onPostMetaDataSync();
                }
            }

            // Set before the finished event is posted, so subscribers already see
            // isMetaDataSynced() as true.
            mMetadataSynced = true;
            mLastServerData = null;

            fireMetaDataSyncFinished(updatedComponents);
        }
        else {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since there is no data from the server");
        }
    }

    /**
     * Shuts down the DRALATEC meta-data syncer, used when we're told the service is not available
     * for this game. Sets the mIsDisabled flag to true so no further sync operations run.
     */
    private void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down meta data sync!");

        mSyncingMetaData = false;
        mMetadataSynced = false;
        mIsDisabled = true;

        DralatecSync.getInstance().onMetaDataSyncShutdown();
    }

    /**
     * Posts a meta-data sync started event and sends an event with the DRALATEC Open Highways.
     */
    private void fireMetaDataSyncStarted() {
        DralatecUtils.LogDebug(TAG, "Meta data sync started!");

        BusProvider.getInstance().post(new MetaDataSyncStartedEvent());
        DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_STARTED, new JSONObject());
    }

    /**
     * Posts a meta-data sync finished event and sends an event with the DRALATEC Open Highways.
     *
     * @param updatedComponents The list of all update components. Notice that it might be empty if
     *                          we didn't receive any data to sync for this game.
     */
    private void fireMetaDataSyncFinished(List<String> updatedComponents) {
        DralatecUtils.LogDebug(TAG, "Meta data synced successfully!");

        BusProvider.getInstance().post(new MetaDataSyncFinishedEvent(updatedComponents));
        DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_FINISHED, new JSONObject());
    }

    /**
     * Posts a meta-data sync failed event and sends an event with the DRALATEC Open Highways.
     *
     * @param errorCode The error code of that failure.
     * @param message A detail message describing the error.
     */
    private void fireMetaDataSyncFailed(MetaDataSyncErrorCode errorCode, String message) {
        DralatecUtils.LogError(TAG, "Meta data sync failed (" + errorCode + "): " + message);

        BusProvider.getInstance().post(new MetaDataSyncFailedEvent(errorCode, message));

        // If filling in the extra info fails, the event is still sent, just without the error
        // code.
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_META_SYNC_FAILED);
        }

        DralatecHighway.getInstance().sendEvent(EVENT_META_SYNC_FAILED, extraObj);
    }

    /**
     * The AsyncTask that's implemented for sending the meta-data sync request.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncMetaDataSyncer extends AsyncTask<Object, Object, Object> {

        /**
         * Runs on a background thread, so the finalization it may trigger also runs off the main
         * thread.
         */
        @Override
        protected Object doInBackground(Object... params) {
            syncMetaData();
            return null;
        }

        private void syncMetaData() {
            // This early return is outside the try, so the finally block doesn't run and the flag
            // has to be cleared by hand.
            if (!NetworkStateReceiver.isNetworkAvailable()) {
                fireMetaDataSyncFailed(MetaDataSyncErrorCode.SERVER_ERROR, "Unable to perform sync since network is unavailable");
                mSyncingMetaData = false;
                return;
            }
            
            try {
                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                Collection<ISyncComponent> components = DralatecSync.getInstance().getSyncComponents();
                for (ISyncComponent component : components) {
                    component.addMetaDataSyncInfo(postData);
                }

                HttpResponse response = NetUtils.post(postData, HighwayConfig.getInstance().getFullServicesUrl(META_DATA_SYNC_REL_URL));
                // Only a non-null 200 response counts as success; a missing response or any other
                // status is a server error.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);
                    DralatecUtils.LogDebug(TAG, "(AsyncMetaDataSyncer) Got a success response from server with data: " + result);
                    // A body that isn't valid JSON throws here and is reported as GENERAL_ERROR by
                    // the catch below.
                    mLastServerData = new JSONObject(result);

                    tryFinalizeMetaDataSync();
                }
                else {
                    // -1 in the message means no response arrived at all.
                    int statusCode = -1;
                    if (response != null) {
                        statusCode = response.getStatusLine().getStatusCode();
                    }

                    fireMetaDataSyncFailed(MetaDataSyncErrorCode.SERVER_ERROR,
                            "Got a server error or status code different than 200 or no response: " + statusCode);
                    // 403: this application isn't allowed to sync
                    if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        DralatecUtils.LogError(TAG, "This application is not allowed to meta data sync, shutting down meta data sync!");
                        shutdown();
                    }
                }
            } catch (Exception ex) {
                // Exceptions thrown by components while collecting info or processing data also
                // end up here.
                fireMetaDataSyncFailed(MetaDataSyncErrorCode.GENERAL_ERROR, "Unable to sync meta data " + ex.getLocalizedMessage());
            } finally {
                // Cleared on every path through the try, including failures, so a later start() is
                // accepted.
                mSyncingMetaData = false;
            }
        }
    }
}
