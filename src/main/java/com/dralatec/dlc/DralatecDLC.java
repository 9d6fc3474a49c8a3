/*
 * Keeps remote content packages in sync with local storage by exchanging requests and replies with
 * the "dlc/files" service endpoint. Callers call initialize once, then check package status or
 * start a sync; results come back as bus events and as named events sent through DralatecHighway.
 * A status check starts one thread per package, and a CyclicBarrier action gathers their verdicts.
 * A sync downloads each listed file on its own thread into a "dralatec_sync" staging tree, then a
 * barrier action applies deletes, stores the package's lastUpdate and copies staging into
 * "dralatec". State shared across threads: mSyncInProgress and mPackageId, plus the stored
 * synced-package list and per-package update times.
 */
package com.dralatec.dlc;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.BaseDLCPackageSyncEvent;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.DralatecDLCInitializedEvent;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.net.NetUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main class of the DLC.
 * It enables you to download a Dralatec DLC package to your device (and to check for changes of it).
 */
public class DralatecDLC {
    private static final String TAG = "DRALATEC DralatecDLC"; //used for Log messages
    /**
     * Names of the events sent through DralatecHighway.sendEvent; each package event also carries
     * the package ID in its extra JSON.
     */
    private static final String EVENT_DLC_INITIALIZED = "dlc_init";
    private static final String EVENT_DLC_SYNC_STARTED = "dlc_sync_started";
    private static final String EVENT_DLC_SYNC_FINISHED = "dlc_sync_finished";
    private static final String EVENT_DLC_SYNC_FAILED = "dlc_sync_failed";

    /**
     * True from startSync until a finish or failure path clears it. It is volatile because
     * download and barrier threads clear it outside this object's monitor.
     */
    private volatile boolean mSyncInProgress;
    /**
     * Set only by initialize; every public operation except the path getters returns early while
     * it is false.
     */
    private boolean mInitialized;
    /**
     * Set by shutdown after a 403 reply and never cleared here, so once set, initialize, checks
     * and syncs all return early for the life of the instance.
     */
    private boolean mIsDisabled;
    /**
     * ID of the package of the current sync, set by startSync. Handlers, events and AfterDownloads
     * read it, and only one sync runs at a time, so it names the active package.
     */
    private String mPackageId;

    private static DralatecDLC mInstance = null;

    /**
     * Ctor.
     */
    public DralatecDLC() {
        mSyncInProgress = false;
        mInitialized = false;
        mIsDisabled = false;
        mPackageId = null;
    }

    /**
     * Get reference to DralatecDLC.
     * @return DralatecDLC instance
     */
    public static DralatecDLC getInstance() {
        // Creates the shared instance lazily on the first call; later calls return the same
        // object.
        if (mInstance == null) {
            mInstance = new DralatecDLC();
        }
        return mInstance;
    }

    /**
     * Initialize DLC functionality.
     */
    public synchronized void initialize() {
        // A second call only logs, so the initialized event and the first status check happen at
        // most once.
        if (mInitialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec DLC can't be initialized twice !");
            return;
        }

        if (isShutdown()) {
            return;
        }

        // Must be set before checkSyncedPackagesStatus, which returns early unless isInitialized
        // is true.
        mInitialized = true;
        BusProvider.getInstance().post(new DralatecDLCInitializedEvent());
        DralatecHighway.getInstance().sendEvent(EVENT_DLC_INITIALIZED, new JSONObject());

        // Starts a background status check of the packages already synced, whose result arrives
        // later as a DLCPackagesStatusUpdateEvent.
        checkSyncedPackagesStatus();
    }

    /**
     * Checks the status of a package.
     * The result of the check will come back through the DLCPackagesStatusUpdateEvent
     * @param packageId The ID of the package to check.
     */
    public synchronized void checkPackageStatus(String packageId) {
        // An empty ID or a not-ready instance returns without posting any status event.
        if (TextUtils.isEmpty(packageId) || !isInitialized() || isShutdown()) {
            return;
        }

        // A single-element array gives a barrier of one party, so the aggregator runs as soon as
        // this one checker finishes.
        startUpdatesCheck(new String[]{packageId});
    }

    /**
     * Checks the status of synced packages.
     * The result of the check will come back through the DLCPackagesStatusUpdateEvent
     */
    public synchronized void checkSyncedPackagesStatus() {
        if (!isInitialized() || isShutdown()) {
            return;
        }

        // Null when nothing has been synced yet, because getUpdatedPackages maps a missing or
        // empty stored value to null.
        String[] updatedPackages = getUpdatedPackages();
        if (updatedPackages == null) {
            // With no stored packages, a status event with hasChanges false and null lists is
            // posted at once, with no network call.
            fireDLCPackagesStatus(false, null, null);
        } else {
            DralatecUtils.LogDebug(TAG, "Starting update check for packages: " + TextUtils.join(", ", updatedPackages));
            startUpdatesCheck(updatedPackages);
        }
    }

    /**
     * Sync a package
     *
     * @param packageId ID of the package to sync
     * @return false if there was a problem sending the sync request
     */
    public synchronized boolean startSync(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            DralatecUtils.LogError(TAG, "Unable to start operation, provided package ID is empty");
            return false;
        }
        
        if (!isInitialized() || isShutdown()) {
            return false;
        }

        // Only one sync may run at a time; a second call while one is active returns false and
        // leaves the active sync untouched.
        if (mSyncInProgress) {
            DralatecUtils.LogDebug(TAG, "DLC sync is in progress. Can't sync DLC.");
            return false;
        }

        // Set before the staging folder is cleared, so each early exit after this point must reset
        // it, as the failure branch below does.
        mSyncInProgress = true;
        mPackageId = packageId;

        // Removes any staging tree left by an earlier sync, so only files from this sync are later
        // copied into the live tree.
        if (!DLCUtils.deleteRecursiveFromFS("dralatec_sync")) {
            mSyncInProgress = false;
            return false;
        }

        DralatecUtils.LogDebug(TAG, "Starting DLC Sync ...");
        fireDLCSyncStarted();

        /* POST /dlc/files */
        HighwayUtils.postCustomServicesRequest("dlc/files", new FilesRequestHandler());
        return true;
    }

    /**
     * Get path to file.
     * @param packageId ID of package
     * @param filename Filename
     * @return path to file
     */
    public String getPathToFile(String packageId, String filename) {
        // Resolves under "dralatec/dlc/<packageId>" and does not check initialization or shutdown.
        return DLCUtils.getPathsFS(getPackageRelativePath(packageId), filename);
    }

    /**
     * Get list of files of package.
     * @param packageId ID of package.
     * @return list of files of package
     */
    public List<String> getListOfFiles(String packageId) {
        return DLCUtils.getListPathsFS(getPackageRelativePath(packageId));
    }

    /**
     * Starts one checker thread per package, all sharing one barrier whose party count equals the
     * array length and whose action is the shared aggregator. For three packages, three threads
     * run, and the aggregator runs once, on the thread that reaches await third. CyclicBarrier
     * requires at least one party.
     */
    private void startUpdatesCheck(String[] packageList) {
        AfterPackagesChecked afterPackagesChecked = new AfterPackagesChecked();
        CyclicBarrier cb = new CyclicBarrier(packageList.length, afterPackagesChecked);
        for (int i=0; i<packageList.length; i++) {
            String packageId = packageList[i];
            DralatecUtils.LogDebug(TAG, "Starting checker thread for: " + packageId);
            AsyncChangesChecker async = new AsyncChangesChecker(cb, packageId, afterPackagesChecked);
            new Thread(async, "ChangesChecker " + i).start();
        }
    }

    /**
     * Only a 403 status disables DLC; a null response maps to -1 and, like any other status,
     * leaves DLC running.
     */
    private void handleForbidden(HttpResponse response) {
        int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;
        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, shutting down DLC!");
            shutdown();
        }
    }

    /**
     * Logs an error as a side effect whenever DLC is disabled, so each blocked call leaves a log
     * line.
     */
    private synchronized boolean isShutdown() {
        boolean res = mIsDisabled;
        if (mIsDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC it's disabled");
        }
        return res;
    }

    /**
     * Like isShutdown, it logs when the check fails, here when initialize has not run.
     */
    private synchronized boolean isInitialized() {
        boolean res = mInitialized;
        if (!mInitialized) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since DLC is not initialized");
        }
        return res;
    }

    private void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down DLC!");
        mIsDisabled = true;
    }

    /**
     * Removes deleted packages from the stored list before posting, so a later synced-package
     * check does not query them again. A null delete list rewrites the list unchanged.
     */
    private synchronized void fireDLCPackagesStatus(boolean hasChanges,
                                       List<String> packagesToDownload,
                                       List<String> packagesToDelete) {
        updateStoredPackages(null, packagesToDelete);
        BusProvider.getInstance().post(new DLCPackagesStatusUpdateEvent(hasChanges, packagesToDownload, packagesToDelete));
    }

    /**
     * Rebuilds the stored list by keeping stored IDs not in packagesToDelete, then appending new
     * IDs not already present. For example, stored "a,b", delete [b] and add [c] give "a,c". An
     * empty result is stored as an empty string, which getUpdatedPackages reads back as null.
     */
    private void updateStoredPackages(List<String> packagesToAdd, List<String> packagesToDelete) {
        String[] updatedPackages = getUpdatedPackages();
        List<String> newMainPackages = new ArrayList<String>();

        if (updatedPackages != null) {
            for (String packageId : updatedPackages) {
                if (packagesToDelete == null || !packagesToDelete.contains(packageId)) {
                    newMainPackages.add(packageId);
                }
            }
        }

        if (packagesToAdd != null) {
            for (String packageId : packagesToAdd) {
                if (!newMainPackages.contains(packageId)) {
                    newMainPackages.add(packageId);
                }
            }
        }
        String newPackages = TextUtils.join(",", newMainPackages);
        KeyValueStorage.setValue("dlc_synced_packages", newPackages);
    }

    private String[] getUpdatedPackages() {
        String updatedPackages = KeyValueStorage.getValue("dlc_synced_packages");
        String[] packages = null;
        // Splitting on commas mirrors the join in updateStoredPackages.
        if (!TextUtils.isEmpty(updatedPackages)) {
            packages = updatedPackages.split(",");
        }
        return packages;
    }

    /**
     * A package has changes when its "download" or its "delete" array is non-empty; a missing key
     * counts as zero entries. A key holding a non-array makes getJSONArray throw JSONException,
     * which the checker's run catches.
     */
    private boolean packageHasChanges(JSONObject dlcPackageJSON) throws JSONException {
        JSONArray assetsArr;
        int downloadLength = 0;
        int deleteLength = 0;

        if (dlcPackageJSON.has("download")) {
            assetsArr = dlcPackageJSON.getJSONArray("download");
            downloadLength = assetsArr.length();
        }

        if (dlcPackageJSON.has("delete")) {
            assetsArr = dlcPackageJSON.getJSONArray("delete");
            deleteLength = assetsArr.length();
        }

        return (downloadLength > 0) || (deleteLength > 0);
    }

    /**
     * Asks the service about one package by posting its local file list and last update time, then
     * reports the verdict to the shared aggregator.
     */
    private class AsyncChangesChecker implements Runnable {

        private static final String TAG = "DRALATEC AsyncChangesChecker";

        private CyclicBarrier mBarrier;
        private AfterPackagesChecked mAfterChecked;

        private String mPackageId;

        public AsyncChangesChecker(CyclicBarrier cb, String packageId, AfterPackagesChecked afterPackagesChecked) {
            mBarrier = cb;
            mAfterChecked = afterPackagesChecked;
            mPackageId = packageId;
        }

        @Override
        public void run() {
            // A 200 reply marks the package updated only when packageHasChanges finds entries. A
            // 404 marks it deleted, and a 403 flags shutdown. Any other status, or an exception,
            // reports nothing for this package.
            HttpResponse response;
            boolean hasChanges = false;
            boolean deleted = false;
            boolean shouldShutdown = false;

            try {
            /* POST /dlc/files */
                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                // When no default JSON is available, no request is made, but the finally block
                // still reaches the barrier.
                if (postData != null) {
                    addDLCPackageInfo(mPackageId, postData);
                    response = NetUtils.post(postData, HighwayConfig.getInstance().getFullServicesUrl("dlc/files"));

                    if (response != null) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode == HttpStatus.SC_OK) {
                            HttpEntity entity = response.getEntity();
                            String result = EntityUtils.toString(entity);

                            DralatecUtils.LogDebug(TAG, "Got a success response from server with data: " + result);

                            JSONObject dlcPackageJSON = new JSONObject(result);
                            hasChanges = packageHasChanges(dlcPackageJSON);

                        }
                        else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                            deleted = true;
                        }
                        else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                            DralatecUtils.LogError(TAG, "This application is not allowed use DLC, DLC will shutdown!");
                            shouldShutdown = true;
                        }
                    }
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, e.toString());
            } finally {
                // Running the report and the await in finally means every thread reaches the
                // barrier even after an exception. Without that, the other checkers would wait
                // forever and no status event would post.
                if (hasChanges) {
                    mAfterChecked.packageUpdated(mPackageId);
                } else if (deleted) {
                    // For a package the service no longer knows, the local folder is removed
                    // before the package is reported as deleted.
                    DLCUtils.deleteRecursiveFromFS(getPackageRelativePath(mPackageId));
                    mAfterChecked.packageDeleted(mPackageId);
                } else if (shouldShutdown) {
                    mAfterChecked.flagShutdown();
                }

                try {
                    // The last thread to arrive runs AfterPackagesChecked.run on its own thread
                    // before all threads are released.
                    mBarrier.await();
                } catch (InterruptedException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (BrokenBarrierException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Collects per-package verdicts from the checker threads. Its mutators are synchronized
     * because several threads call them, and the barrier action reads the lists after all of them
     * have arrived.
     */
    private class AfterPackagesChecked implements Runnable {
        private static final String TAG = "DRALATEC AfterPackagesChecked";

        private List<String> updatedPackages;
        private List<String> deletedPackages;
        private boolean shouldShutdown = false;

        public AfterPackagesChecked() {
            updatedPackages = new ArrayList<String>();
            deletedPackages = new ArrayList<String>();
        }

        public void run() {
            // A single 403 from any package disables DLC and suppresses the status event for the
            // whole batch.
            if (shouldShutdown) {
                shutdown();
            } else {
                // hasChanges reflects only updated packages. For example, one deleted and none
                // updated gives hasChanges false with that ID in the delete list.
                fireDLCPackagesStatus(!updatedPackages.isEmpty(),
                        updatedPackages,
                        deletedPackages);
            }
        }

        public synchronized void packageUpdated(String packageId) {
            DralatecUtils.LogDebug(TAG, "Package " + packageId + " has updates");
            updatedPackages.add(packageId);
        }

        public synchronized void packageDeleted(String packageId) {
            DralatecUtils.LogDebug(TAG, "Package " + packageId + " was deleted");
            deletedPackages.add(packageId);
        }

        public synchronized void flagShutdown() {
            shouldShutdown = true;
        }
    }


    /**
     * Staging paths are derived from this by replacing the first "dralatec" with "dralatec_sync".
     */
    private String getPackageRelativePath(String packageId) {
        return "dralatec/dlc/" + packageId;
    }

    /**
     * Canonicalizes both paths and requires the result to lie strictly below the root. For root
     * /data/files, "dralatec/a" passes, while "../x" resolves outside the root and throws. The
     * root itself also fails, because a separator is appended before the prefix test.
     */
    private File getFileInFolder(File rootPath, String relativePath) throws IOException {
        File base = rootPath.getCanonicalFile();
        File file = new File(base, relativePath).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Path is outside of the files folder: " + relativePath);
        }
        return file;
    }

    /**
     * Handles the reply to startSync's request and either finishes the sync at once or hands
     * completion to AfterDownloads.
     */
    private class FilesRequestHandler implements HighwayUtils.ICustomRequestHandler {

        @Override
        public void onSuccess(JSONObject responseJSON) {
            try {
                // True means download threads were started and AfterDownloads will end the sync,
                // so this handler must neither clear mSyncInProgress nor fire the finished event.
                boolean keepSync = false;
                DralatecUtils.LogDebug(TAG, "(FilesRequestHandler) Got a success response from server with data: " + responseJSON.toString());

                if (responseJSON.has("download")) {
                    JSONArray downloadArr = responseJSON.getJSONArray("download");

                    try {
                        // Any failure while preparing downloads is reported as DOWNLOAD_ERROR, and
                        // no deletes are applied.
                        keepSync = syncDownloadPackage(responseJSON, downloadArr);
                    } catch (Exception e) {
                        failDLCSync(DLCSyncErrorCodes.DOWNLOAD_ERROR, "So... assets sync had an error. Stopping here.");
                        return;
                    }
                }

                // When there is nothing to download (key absent or array empty), deletes are
                // applied here directly and lastUpdate is stored only if the reply has it.
                if (!keepSync) {
                    boolean deleteSuccess = syncDeletePackage(responseJSON);

                    if (!deleteSuccess) {
                        failDLCSync(DLCSyncErrorCodes.DELETE_ERROR, "Failed to sync delete. Leaving last update time as is.");
                        return;
                    }

                    DralatecUtils.LogDebug(TAG, "Sync of delete completed (without waiting for downloads). Updating last update time");
                    if (responseJSON.has("lastUpdate")) {
                        long assetsLastUpdate = responseJSON.getLong("lastUpdate");
                        // Stored as a decimal string under a per-package key; addDLCPackageInfo
                        // parses it back into the next request.
                        KeyValueStorage.setValue(DLCConfig.keyLastUpdatePackage(mPackageId), "" + assetsLastUpdate);
                    }
                }

                if (keepSync) {
                    return;
                }
            } catch (Exception e) {
                failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, "General failure when syncing package. " + e.toString());
                return;
            }

            // Reached only on the no-download path; the download path clears the flag in
            // AfterDownloads.
            mSyncInProgress = false;
            fireSyncFinished();
        }

        @Override
        public void onFail(String errorMessage, HttpResponse response) {
            // A non-200 response is a SERVER_ERROR, and a null response or a 200 is a
            // GENERAL_ERROR carrying the handler's message.
            if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                int status = response.getStatusLine().getStatusCode();
                failDLCSync(DLCSyncErrorCodes.SERVER_ERROR,
                        "Got a server error or status code different than 200 or no response: " + status);

                // Runs after failDLCSync, so the failed event posts before a 403 disables DLC.
                handleForbidden(response);
            }
            else {
                failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, errorMessage);
            }
        }

        @Override
        public void addCustomJSONData(JSONObject postObject) throws JSONException {
            addDLCPackageInfo(mPackageId, postObject);
        }

        /**
         * Adds the synced package to the stored list, so later synced-package checks include it.
         */
        private void fireSyncFinished() {
            List<String> successPackages = new ArrayList<String>();
            successPackages.add(mPackageId);
            updateStoredPackages(successPackages, null);

            DLCPackageSyncFinishedEvent finishedEvent = new DLCPackageSyncFinishedEvent(mPackageId);
            BusProvider.getInstance().post(finishedEvent);
            sendBaseDLCPackageEvent(finishedEvent, EVENT_DLC_SYNC_FINISHED, null);
        }

        /**
         * Deletes each listed path in order and returns false at the first failed deletion or
         * unreadable entry; deletions already made stay done. With no "delete" key, it returns
         * true.
         */
        private boolean syncDeletePackage(JSONObject dlcPackageJSON) {
            boolean success = false;

            try {
            /* assets delete */
                if (dlcPackageJSON.has("delete")) {
                    JSONArray deleteArr;
                    try {
                        deleteArr = dlcPackageJSON.getJSONArray("delete");
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "There was an error while trying to delete on sync. error: " + e.getMessage());
                        return success;
                    }

                    if (deleteArr != null) {
                        for (int i=0; i<deleteArr.length(); i++) {
                            try {
                                String url = deleteArr.getString(i);

                                if (!DLCUtils.deleteFileFromFS(url)) {
                                    return success;
                                }
                            } catch (JSONException e) {
                                DralatecUtils.LogError(TAG, "There was an error while trying to delete one file. error: " + e.getMessage());
                                return success;
                            }
                        }
                    }
                }
                // Reached when there is no "delete" key or when every listed deletion succeeded.
                success = true;
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "Failed to delete files.");
            }

            return success;
        }

        /**
         * Returns true once download threads are running and false for an empty array.
         * "lastUpdate" is required only when there is something to download; getLong throws if it
         * is missing.
         */
        private boolean syncDownloadPackage(JSONObject dlcPackageJSON, JSONArray downloadArr) throws Exception {
            boolean keepsync = true;

            try {
                if (downloadArr.length() > 0) {
                    long assetsLastUpdate = dlcPackageJSON.getLong("lastUpdate");

                    File rootPath = DralatecApp.getAppContext().getFilesDir();

                    for (int i=0; i<downloadArr.length(); i++) {
                        // Moves the target into staging by replacing the first "dralatec" with
                        // "dralatec_sync", so "dralatec/dlc/p1/a.png" becomes
                        // "dralatec_sync/dlc/p1/a.png" before the folder check.
                        String localUrl = downloadArr.getJSONObject(i).getString("localUrl").replaceFirst("dralatec",
                                "dralatec_sync");
                        File targetFile = getFileInFolder(rootPath, localUrl);
                        // The parent directory is the absolute path up to the last separator.
                        String dirPath = targetFile.getAbsolutePath().substring(0,
                                targetFile.getAbsolutePath().lastIndexOf(File.separator));

                        // create directory
                        File filePath = new File(dirPath);
                        // All targets are created before any thread starts, so one rejected path
                        // aborts the sync before any download begins.
                        filePath.mkdirs();

                        // create file
                        targetFile.createNewFile();
                    }

                    // One AfterDownloads is shared by all downloaders, so a single failed file
                    // marks the whole batch failed.
                    AfterDownloads afterDownloads = new AfterDownloads(assetsLastUpdate, dlcPackageJSON);

            /* 1. init barrier
             * 2. start download threads */
                    CyclicBarrier cb = new CyclicBarrier(downloadArr.length(), afterDownloads);
                    for (int i=0; i<downloadArr.length(); i++) {
                        AsyncFileDownloader async = new AsyncFileDownloader(cb,
                                downloadArr.getJSONObject(i),
                                afterDownloads);
                        new Thread(async, "Downloader " + i).start();
                    }
                }
                else {
                    keepsync = false;
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "An error occurred while trying to prepare sync of assets (after response). error: "
                        + e.getMessage());
                // Rethrown so onSuccess reports DOWNLOAD_ERROR and clears the in-progress flag.
                throw e;
            }

            return keepsync;
        }

        /**
         * Runs as the barrier action after the last download thread arrives, and finishes the sync
         * or reports why it failed.
         */
        private class AfterDownloads implements Runnable {

            private String TAG = "DRALATEC AfterDownloads";

            private boolean mDownloadSuccess;
            private long mLastUpdate;
            private JSONObject mDlcPackageJSON;

            public AfterDownloads(long assetsLastUpdate, JSONObject dlcPackageJSON) {
                // Starts true; any downloader calling iFailed sets it false. CyclicBarrier ensures
                // that writes made before await are visible to the barrier action.
                mDownloadSuccess = true;
                mLastUpdate = assetsLastUpdate;
                mDlcPackageJSON = dlcPackageJSON;
            }

            public void run() {
                boolean success = false;

                try {
                    DLCSyncErrorCodes errorCode = DLCSyncErrorCodes.GENERAL_ERROR;
                    String errorMessage = null;

                    if (mDownloadSuccess) {
                        DralatecUtils.LogDebug(TAG, "Successfully downloaded assets. Syncing delete.");
                        boolean deleteSuccess = syncDeletePackage(mDlcPackageJSON);
                        if (deleteSuccess) {
                            DralatecUtils.LogDebug(TAG, "Sync of delete completed (after download). Updating last update time.");

                            // Deletes run and lastUpdate is stored before the staging tree is
                            // copied into "dralatec".
                            KeyValueStorage.setValue(DLCConfig.keyLastUpdatePackage(mPackageId), "" + mLastUpdate);
                            DLCUtils.copyOnFS("dralatec_sync", "dralatec", true);

                            success = true;
                        } else {
                            errorCode = DLCSyncErrorCodes.DELETE_ERROR;
                            errorMessage = "Failed to sync delete. Leaving last update time as is.";
                        }
                    }
                    else {
                        errorCode = DLCSyncErrorCodes.DOWNLOAD_ERROR;
                        errorMessage = "Not all downloads finished. Leaving last update time as is.";
                    }

                    // Staging is removed whether the sync succeeded or failed; a failure here is
                    // only logged.
                    if (!DLCUtils.deleteRecursiveFromFS("dralatec_sync")) {
                        DralatecUtils.LogDebug(TAG, "Unable to delete temp dlc sync folder");
                    }

                    // Cleared before the events fire, so a listener reacting to a finished or
                    // failed event can start another sync.
                    mSyncInProgress = false;
                    if (success) {
                        fireSyncFinished();
                    } else {
                        fireDLCSyncFailed(errorCode, errorMessage);
                    }
                } catch (Exception e) {
                    // An exception while finishing still clears the in-progress flag through
                    // failDLCSync.
                    failDLCSync(DLCSyncErrorCodes.GENERAL_ERROR, "Unable to finalize sync: " + e.getLocalizedMessage());
                }
            }

            /**
             * There is no way back to true, so one failure among any number of files fails the
             * batch.
             */
            public void iFailed() {
                mDownloadSuccess = false;
            }
        }

        /**
         * Fetches one file with an HTTP GET and streams it into its staging path, then waits at
         * the shared barrier.
         */
        private class AsyncFileDownloader implements Runnable {

            private static final String TAG = "DRALATEC AsyncFilesDownloader";

            private CyclicBarrier mBarrier;
            private JSONObject mUrlObject;
            private AfterDownloads mAfterDownloads;

            public AsyncFileDownloader(CyclicBarrier cb, JSONObject urlObject, AfterDownloads afterDownloads) {
                mBarrier = cb;
                mUrlObject = urlObject;
                mAfterDownloads = afterDownloads;
            }

            public void run() {
                // Stays true unless the whole body is written. A non-200 reply returns early, but
                // the finally block still reports the failure and awaits.
                boolean failed = true;
                try {
                    String downloadUrl = mUrlObject.getString("downloadUrl");
                    String localUrl = mUrlObject.getString("localUrl");

                    localUrl = localUrl.replaceFirst("dralatec", "dralatec_sync");

                    DralatecUtils.LogDebug(TAG, "Downloading " + localUrl + " ...");
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet getRequest = new HttpGet(downloadUrl);
                    HttpResponse response = httpclient.execute(getRequest);
                    if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        InputStream InStream = response.getEntity().getContent();
                        try {
                            File rootPath = DralatecApp.getAppContext().getFilesDir();
                            File file = getFileInFolder(rootPath, localUrl);
                            FileOutputStream ofile = new FileOutputStream(file);
                            try {
                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the stream.
                                byte[] buffer = new byte[1024];
                                int len1 = 0;
                                while ((len1 = InStream.read(buffer)) > 0) {
                                    ofile.write(buffer, 0, len1);
                                }
                            } finally {
                                ofile.close();
                            }
                        } finally {
                            // Closing the response's stream also releases its connection.
                            InStream.close();
                        }
                        DralatecUtils.LogDebug(TAG, "Finished downloading " + localUrl);
                        failed = false;
                    } else {
                        int status = -1;
                        if (response != null) status = response.getStatusLine().getStatusCode();
                        DralatecUtils.LogError(TAG, "Got a server error or status code different than 200 or no response: " + status);
                        return;
                    }

                } catch (FileNotFoundException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (ClientProtocolException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (IOException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, e.toString());
                } finally {
                    // Whatever happens above, this block reports a failure and awaits, so the
                    // barrier counts every file.
                    try {
                        if (failed) {
                            mAfterDownloads.iFailed();
                        }
                        mBarrier.await();
                    } catch (InterruptedException e) {
                        DralatecUtils.LogError(TAG, e.toString());
                    } catch (BrokenBarrierException e) {
                        DralatecUtils.LogError(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Clears the in-progress flag before posting, so listeners see a state that allows a new sync.
     */
    private void failDLCSync(DLCSyncErrorCodes errorCode, String errorMessage) {
        mSyncInProgress = false;
        fireDLCSyncFailed(errorCode, errorMessage);
    }

    private void fireDLCSyncStarted() {
        // Uses mPackageId, which startSync has already set for this sync.
        DLCPackageSyncStartedEvent startedEvent = new DLCPackageSyncStartedEvent(mPackageId);
        BusProvider.getInstance().post(startedEvent);

        sendBaseDLCPackageEvent(startedEvent, EVENT_DLC_SYNC_STARTED, null);
    }

    private void fireDLCSyncFailed(DLCSyncErrorCodes errorCode, String errorMessage) {
        DLCPackageSyncFailedEvent failedEvent
                = new DLCPackageSyncFailedEvent(mPackageId, errorCode, errorMessage);

        DralatecUtils.LogError(TAG, errorMessage);
        BusProvider.getInstance().post(failedEvent);

        // Adds the error code as "errorCode"; if that fails, the event is still sent without it.
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_DLC_SYNC_FAILED);
        }

        sendBaseDLCPackageEvent(failedEvent, EVENT_DLC_SYNC_FAILED, extraObj);
    }

    /**
     * Adds "packageId" to the extra JSON, creating it when null; if that put fails, no event is
     * sent.
     */
    private void sendBaseDLCPackageEvent(BaseDLCPackageSyncEvent event, String eventName, JSONObject extraObj) {
        if (extraObj == null) {
            extraObj = new JSONObject();
        }

        try {
            extraObj.put("packageId", event.PackageId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + eventName);
            return;
        }

        DralatecHighway.getInstance().sendEvent(eventName, extraObj);
    }

    /**
     * Writes {"id","files","lastUpdate"} under "package" in the target JSON. A package never
     * synced sends lastUpdate -1. Long.parseLong throws on a non-numeric stored value.
     */
    private void addDLCPackageInfo(String packageId, JSONObject targetJSON) throws JSONException {
        JSONObject packageJSON = new JSONObject();
        packageJSON.put("id", packageId);
        List<String> assetsList =
                DLCUtils.getListPathsInLocalFS(getPackageRelativePath(packageId));

        JSONArray assetsListJSON = new JSONArray();
        for (String asset : assetsList) {
            assetsListJSON.put(asset);
        }
        packageJSON.put("files", assetsListJSON);

        String lastUpdateValue = KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage(packageId));
        long lastUpdate = -1L;
        if (!TextUtils.isEmpty(lastUpdateValue)) {
            lastUpdate = Long.parseLong(lastUpdateValue);
        }
        packageJSON.put("lastUpdate", lastUpdate);

        targetJSON.put("package", packageJSON);
    }
}
