/*
 * Runs DralatecDLC end to end against HighwayStandIn. setUp starts it, points HighwayConfig at its
 * base URL and, through DlcEndpoints, serves the package "pack" with two files from a temporary
 * folder. Each test calls initialize and then takes bus events, in posting order, from the queue
 * that the anonymous listener fills, so the first two nextEvent calls drain the init and status
 * events. The bus, KeyValueStorage and DralatecHighway are process-wide singletons. tearDown
 * therefore unregisters the listener, shuts down every Highway component and nulls
 * DralatecHighway's sInstance by reflection before stopping the server. Checks cover bus events,
 * files under the app's files dir, stored keys and the requests the server recorded.
 */
package com.dralatec.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import androidx.test.core.app.ApplicationProvider;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.dlc.events.DralatecDLCInitializedEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayComponent;
import com.dralatec.highway.HighwayConfig;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import standin.DlcEndpoints;
import standin.HighwayStandIn;

@RunWith(com.torvebex.AppTestRunner.class)
public class DralatecDLCTest {

    @Rule
    public TemporaryFolder mServerFolder = new TemporaryFolder();

    private final Context mContext = ApplicationProvider.getApplicationContext();
    private final HighwayStandIn mStandIn = new HighwayStandIn();
    /**
     * Filled by mListener and drained by nextEvent. A blocking queue lets a test wait for an event
     * that is posted after the call that caused it has returned.
     */
    private final LinkedBlockingQueue<Object> mEvents = new LinkedBlockingQueue<Object>();
    /**
     * Subscribes to the five DLC event types and queues each event unchanged. It only receives
     * events between the register in setUp and the unregister in tearDown.
     */
    private final Object mListener = new Object() {
        @Subscribe
        public void onInit(DralatecDLCInitializedEvent event) {
            mEvents.add(event);
        }

        @Subscribe
        public void onStatus(DLCPackagesStatusUpdateEvent event) {
            mEvents.add(event);
        }

        @Subscribe
        public void onStarted(DLCPackageSyncStartedEvent event) {
            mEvents.add(event);
        }

        @Subscribe
        public void onFinished(DLCPackageSyncFinishedEvent event) {
            mEvents.add(event);
        }

        @Subscribe
        public void onFailed(DLCPackageSyncFailedEvent event) {
            mEvents.add(event);
        }
    };
    private DlcEndpoints mDlcEndpoints;
    private DralatecDLC mDlc;

    @Before
    public void setUp() throws Exception {
        // Started before its base URL is read and before Highway is initialized, so Highway's
        // connect and later requests reach a running server.
        mStandIn.start();
        // Kept in a field so the failure test can wrap its answer in a new dlc/files endpoint.
        mDlcEndpoints = DlcEndpoints.addTo(mStandIn, mServerFolder.getRoot());
        HighwayConfig.getInstance().setServicesBaseUrl(mStandIn.getBaseUrl());
        DralatecHighway.getInstance().initialize(mContext, "game-key", "env-key");
        // "pack" holds a.txt at its root and b.txt in a subfolder, so file listing and path lookup
        // are tested on nested files too.
        serverFile("pack/a.txt", "alpha");
        serverFile("pack/img/b.txt", "beta");
        mDlc = new DralatecDLC();
        BusProvider.getInstance().register(mListener);
    }

    @After
    public void tearDown() throws Exception {
        BusProvider.getInstance().unregister(mListener);
        for (HighwayComponent component : DralatecHighway.getInstance().getHighwayComponents()) {
            component.shutdown();
        }
        // Nulling sInstance makes the next test's getInstance build a new DralatecHighway, instead
        // of reusing this one's components and state.
        Field instance = DralatecHighway.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mStandIn.stop();
    }

    @Test
    public void initializeReportsItselfAndTheSyncedPackagesStatus() throws Exception {
        // Nothing has been synced yet, so the status that follows the init event reports no
        // changes and a null PackagesToDownload.
        mDlc.initialize();

        assertTrue(nextEvent() instanceof DralatecDLCInitializedEvent);
        DLCPackagesStatusUpdateEvent status = (DLCPackagesStatusUpdateEvent) nextEvent();
        assertFalse(status.HasChanges);
        assertNull(status.PackagesToDownload);
        // dlc_init reaches highway/events asynchronously, so this polls the recorded requests for
        // up to 10 seconds. The assertion after it checks the exact name field.
        long end = System.currentTimeMillis() + 10000;
        while (!mStandIn.received("highway/events").toString().contains("\"dlc_init\"")
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(mStandIn.received("highway/events").toString().contains("\"name\":\"dlc_init\""));
    }

    @Test
    public void checkPackageStatusReportsChangesAndRemovesPackagesTheServerDropped() throws Exception {
        mDlc.initialize();
        nextEvent();
        nextEvent();
        // Package "gone" exists only locally. It is marked synced together with "pack" through the
        // comma-separated dlc_synced_packages value.
        File gone = localFile("dralatec/dlc/gone/x.txt", "old");
        KeyValueStorage.setValue("dlc_synced_packages", "gone,pack");

        // "pack" is on the server but was never downloaded, so the status has HasChanges true,
        // lists it to download and lists nothing to delete.
        mDlc.checkPackageStatus("pack");
        DLCPackagesStatusUpdateEvent status = (DLCPackagesStatusUpdateEvent) nextEvent();
        assertTrue(status.HasChanges);
        assertEquals(Collections.singletonList("pack"), status.PackagesToDownload);
        assertTrue(status.PackagesToDelete.isEmpty());

        // "gone" is missing on the server, so it is listed for deletion. Its folder is removed and
        // it is dropped from the synced list, leaving "pack".
        mDlc.checkPackageStatus("gone");
        status = (DLCPackagesStatusUpdateEvent) nextEvent();
        assertFalse(status.HasChanges);
        assertEquals(Collections.singletonList("gone"), status.PackagesToDelete);
        assertFalse(gone.getParentFile().exists());
        assertEquals("pack", KeyValueStorage.getValue("dlc_synced_packages"));
    }

    @Test
    public void startSyncDownloadsThePackageThenDeletesWhatTheServerDropped() throws Exception {
        mDlc.initialize();
        nextEvent();
        nextEvent();

        // A true result means a sync was started. Its Started and Finished events both carry the
        // package id.
        assertTrue(mDlc.startSync("pack"));
        assertEquals("pack", ((DLCPackageSyncStartedEvent) nextEvent()).PackageId);
        assertEquals("pack", ((DLCPackageSyncFinishedEvent) nextEvent()).PackageId);
        File files = mContext.getFilesDir();
        assertEquals(Arrays.asList(new File(files, "dralatec/dlc/pack/a.txt").getAbsolutePath(),
                new File(files, "dralatec/dlc/pack/img/b.txt").getAbsolutePath()), mDlc.getListOfFiles("pack"));
        assertEquals("beta", read(new File(mDlc.getPathToFile("pack", "img/b.txt"))));
        assertEquals("pack", KeyValueStorage.getValue("dlc_synced_packages"));
        String lastUpdate = KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage("pack"));

        // Nothing new: a.txt, changed here, is not downloaded again; b.txt left the package.
        localFile("dralatec/dlc/pack/a.txt", "kept");
        // Deleting b.txt from the server's folder takes it out of the package before the second
        // sync.
        new File(mServerFolder.getRoot(), "pack/img/b.txt").delete();
        assertTrue(mDlc.startSync("pack"));
        assertTrue(nextEvent() instanceof DLCPackageSyncStartedEvent);
        assertTrue(nextEvent() instanceof DLCPackageSyncFinishedEvent);
        // Index 1 is the second dlc/files request. Its package.lastUpdate equals the value stored
        // after the first sync, and a.txt still reading "kept" shows the server copy was not
        // fetched again.
        JSONObject sent = mStandIn.received("dlc/files").get(1).getJSONObject("package");
        assertEquals(Long.parseLong(lastUpdate), sent.getLong("lastUpdate"));
        // b.txt is gone locally too, because it left the package on the server.
        assertEquals(Collections.singletonList(new File(files, "dralatec/dlc/pack/a.txt").getAbsolutePath()),
                mDlc.getListOfFiles("pack"));
        assertEquals("kept", read(new File(mDlc.getPathToFile("pack", "a.txt"))));
    }

    @Test
    public void failedSyncsReportTheirErrorAndLeaveThePackageAsItWas() throws Exception {
        mDlc.initialize();
        nextEvent();
        nextEvent();
        // An empty id is refused at once: startSync returns false and no event is queued.
        assertFalse(mDlc.startSync(""));

        assertTrue(mDlc.startSync("nosuch"));
        nextEvent();
        assertEquals(DLCSyncErrorCodes.SERVER_ERROR, ((DLCPackageSyncFailedEvent) nextEvent()).ErrorCode);

        // The server lists b.txt, then loses it before it is downloaded.
        File a = localFile("dralatec/dlc/pack/a.txt", "old");
        // A stored last update of "5" that the failed sync must leave untouched.
        KeyValueStorage.setValue(DLCConfig.keyLastUpdatePackage("pack"), "5");
        // Replaces the dlc/files endpoint with one that answers as before and then deletes b.txt.
        // The listing then names a file that is gone when the download asks for it.
        mStandIn.addEndpoint("dlc/files", new HighwayStandIn.Endpoint() {
            @Override
            public int answer(JSONObject request, JSONObject response) throws Exception {
                int status = mDlcEndpoints.answer(request, response);
                new File(mServerFolder.getRoot(), "pack/img/b.txt").delete();
                return status;
            }
        });
        assertTrue(mDlc.startSync("pack"));
        nextEvent();
        // After DOWNLOAD_ERROR the package is as before: only the old a.txt with content "old",
        // and lastUpdate still "5".
        assertEquals(DLCSyncErrorCodes.DOWNLOAD_ERROR, ((DLCPackageSyncFailedEvent) nextEvent()).ErrorCode);
        assertEquals(Collections.singletonList(a.getAbsolutePath()), mDlc.getListOfFiles("pack"));
        assertEquals("old", read(a));
        assertEquals("5", KeyValueStorage.getValue(DLCConfig.keyLastUpdatePackage("pack")));
    }

    @Test
    public void forbiddenGameShutsDlcDown() throws Exception {
        mDlc.initialize();
        nextEvent();
        nextEvent();
        // From here the server refuses the game, so this sync fails with SERVER_ERROR.
        mStandIn.setRefuseGame(true);

        assertTrue(mDlc.startSync("pack"));
        nextEvent();
        assertEquals(DLCSyncErrorCodes.SERVER_ERROR, ((DLCPackageSyncFailedEvent) nextEvent()).ErrorCode);
        // Waits up to 10 seconds until the AsyncTask pool has no active task, so the work started
        // by the refused request is over before the checks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        // After the refusal startSync returns false, and checkSyncedPackagesStatus posts no event.
        assertFalse(mDlc.startSync("pack"));
        mDlc.checkSyncedPackagesStatus();
        assertTrue(mEvents.isEmpty());
    }

    /**
     * Returns null after 10 seconds without an event, so a missing event fails the cast or check
     * instead of blocking the test.
     */
    private Object nextEvent() throws InterruptedException {
        return mEvents.poll(10, TimeUnit.SECONDS);
    }

    private File serverFile(String path, String content) throws Exception {
        return write(new File(mServerFolder.getRoot(), path), content);
    }

    /**
     * Writes under the app's files dir, where the DLC keeps packages at dralatec/dlc/<package>.
     */
    private File localFile(String path, String content) throws Exception {
        return write(new File(mContext.getFilesDir(), path), content);
    }

    private static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
