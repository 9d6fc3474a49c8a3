package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.components.CoreSyncComponent;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.components.LevelUpSyncComponent;
import com.dralatec.sync.components.StoreSyncComponent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.DralatecSyncInitializedEvent;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class is the highest level class of the DRALATEC Sync Service.
 * You should initiate this class only once.
 * Once you do, the meta-data sync and the state-sync would begin asynchronously in the background.
 *
 */
public class DralatecSync {

    private static final String TAG = "DRALATEC DralatecSync";

    public static final String EVENT_DRALATEC_SYNC_INITIALIZED = "sync_init";
    public static final String SYNC_DB_KEY_PREFIX = "dralatec.sync.";

    private static DralatecSync sInstance = null;

    private boolean mSyncInitialized = false;
    /**
     * Raised once per added component and lowered once per checkComponentsReady call; sync can
     * start only at exactly zero. A surplus call drives it negative and blocks sync.
     */
    private int mUnreadyComponentsCount = 0;

    private boolean mSyncMetaData = false;
    private boolean mSyncState = false;

    /**
     * A HashSet gives no defined order, so component processing order is unspecified.
     */
    private Set<ISyncComponent> mSyncComponents = new HashSet<ISyncComponent>();

    public static DralatecSync getInstance() {
        synchronized (DralatecSync.class) {
            if (sInstance == null) {
                sInstance = new DralatecSync();
            }
        }

        return sInstance;
    }

    /**
     * A conflict resolver is a rule used to decide the final local state every time there's a
     * difference between the local and the remote states. This is the entry of the conflict
     * resolver interface used by the state sync. You can use one of the standard resolvers:
     * {@link IStateConflictResolver#ResolveWithRemote} {@link IStateConflictResolver#ResolveWithLocal}
     * or implement your own custom resolver.
     */
    public IStateConflictResolver StateConflictResolver = IStateConflictResolver.ResolveWithRemote;

    /**
     * Should initialize the DralatecSync instance.
     *
     * @param syncMetaData Should sync meta-data.
     * @param syncState Should sync state.
     */
    public synchronized void initialize(boolean syncMetaData, boolean syncState) {
        // A second call is ignored, even with different flags.
        if (mSyncInitialized) {
            DralatecUtils.LogDebug(TAG, "Dralatec Sync can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug(TAG, "Dralatec Sync is initializing...");

        mSyncMetaData = syncMetaData;
        mSyncState = syncState;

        // We start here listening on the Otto bus for any events
        BusProvider.getInstance().register(this);

        setupSyncComponents();

        mSyncInitialized = true;

        fireDralatecSyncInitialized();
    }

    /**
     * When initializing the DralatecSync instance, that instance creates components which are
     * later responsible for part of the syncing process itself.
     * Each component, once ready for meta-data sync calls this method - in the end, once all components
     * are ready, the Sync service can start the meta-data sync procedure.
     */
    public synchronized void checkComponentsReady() {
        // Each component must call this exactly once when ready. The work below runs only on the
        // call that brings the count to zero.
        mUnreadyComponentsCount--;

        // When all components are ready, start sync process
        if (allComponentsReady()) {
            // In case of meta-data sync enabled
            if (mSyncMetaData) {
                MetaDataSyncer.getInstance().start();
            }
            else {
                DralatecUtils.LogDebug(TAG, "Skipping meta-data sync (configuration)");
            }
            // In case of state sync enabled
            if (mSyncState) {
                // In case of meta-data sync disabled
                if (!mSyncMetaData) {
                    // Without meta-data sync there is nothing to wait for, so state sync starts
                    // right away.
                    StateSyncer.getInstance().sync();
                }
                else {
                    // If meta-data sync is enabled, we won't start the state sync until
                    // the meta-data sync has finished.
                    DralatecUtils.LogDebug(TAG, "Skipping state sync (waiting for meta-data to sync)");
                }
            }
            else {
                DralatecUtils.LogDebug(TAG, "Skipping state sync (configuration)");
            }
        }
    }

    /**
     * Does nothing if meta-data sync is off or already finished. MetaDataSyncer still checks that
     * it isn't busy or disabled.
     */
    public synchronized void finalizeMetaDataSync() {
        if (mSyncMetaData && !MetaDataSyncer.getInstance().isMetaDataSynced()) {
            MetaDataSyncer.getInstance().finalizeSync();
        }
        else {
            DralatecUtils.LogDebug(TAG, "Decided not to finalize meta-data sync, no need.");
        }
    }

    private synchronized boolean allComponentsReady() {
        return mUnreadyComponentsCount == 0;
    }

    /**
     * Use this method when an event occurs that you'd like to log in the Sync.
     * This method will post an event to the state syncer, in case state-sync is running.
     *
     * @param eventName The event's name.
     * @param extraObj Any extra data related to that event.
     */
    public synchronized void sendStateSyncEvent(String eventName, JSONObject extraObj) {
        if (mSyncState) {
            StateSyncer.getInstance().sendEvent(eventName, extraObj);
        }
    }

    /**
     * Use this method in case you'd like to reset the server state, from scratch.
     * If mSyncState is set to true, calling this method would reset state-sync state.
     */
    public synchronized void resetState() {
        if (mSyncState) {
            StateSyncer.getInstance().resetState();
        }
    }

    /**
     * Called after the meta-data sync is shut down. Meta-data sync is turned off and an attempt
     * to start the state sync is made.
     */
    public void onMetaDataSyncShutdown() {
        // With meta-data sync off, state sync no longer waits for it, so it is tried right away.
        mSyncMetaData = false;
        tryStartStateSync();
    }

    /**
     * Called after the state sync is shut down. State sync is turned off, all sync components
     * are shut down and the Otto listeners are removed.
     */
    public void onStateSyncShutdown() {
        mSyncState = false;
        for (ISyncComponent component : getSyncComponents()) {
            component.shutdown();
        }
        // After this the uid, network and meta-data handlers no longer fire, so nothing restarts
        // state sync.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * A HighwayUidChangedEvent event is posted when the DRALATEC OpenHighways Service changes a
     * device's user-id. An attempt to start the state sync process appears in here.
     *
     * @param event The event holding the new device's user-id.
     */
    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        // If we're not syncing meta-data or if meta-data sync has synced already,
        // we might need to start state sync.
        if (!mSyncMetaData || MetaDataSyncer.getInstance().isMetaDataSynced()) {
            // While meta-data is still pending, state sync is left to onMetaDataSyncFinished
            // instead.
            tryStartStateSync();
        }
    }

    /**
     * When the meta-data has been synced, we're ready to start the state sync.
     *
     * @param event The meta-data sync finished event.
     */
    @Subscribe
    public void onMetaDataSyncFinished(MetaDataSyncFinishedEvent event) {
        // This event is posted only after every component processed the meta-data without failure.
        tryStartStateSync();
    }

    /**
     * When the network is disconnected, the state sync is signaled.
     *
     * @param event The network disconnected event.
     */
    @Subscribe
    public void onNetworkDisconnected(HighwayNetworkDisconnectedEvent event) {
        if (mSyncState) {
            StateSyncer.getInstance().networkDisconnected();
        }
    }

    private synchronized void tryStartStateSync() {
        // Both conditions are required; a partly ready component set never starts state sync.
        if (mSyncState && allComponentsReady()) {
            DralatecUtils.LogDebug(TAG, "Decided to sync state.");
            StateSyncer.getInstance().sync();
        } else {
            DralatecUtils.LogDebug(TAG, "Decided not to sync state. mSyncState: "+mSyncState+" allComponentsReady: "+allComponentsReady());
        }
    }

    private void fireDralatecSyncInitialized() {
        DralatecUtils.LogDebug(TAG, "Dralatec Sync is initialized!");

        BusProvider.getInstance().post(new DralatecSyncInitializedEvent());
        DralatecHighway.getInstance().sendEvent(EVENT_DRALATEC_SYNC_INITIALIZED, new JSONObject());
    }

    /**
     * When initializing the DRALATEC Sync service, we create the core sync component, and then
     * create for every installed DRALATEC component (for which sync is supported) additional
     * components.
     */
    private void setupSyncComponents() {
        DralatecUtils.LogDebug(TAG, "Adding valid Sync components");

        addComponent(new CoreSyncComponent());
        if (HighwayUtils.isStoreComponentAvailable()) {
            addComponent(new StoreSyncComponent());
        }
        if (HighwayUtils.isLevelUpComponentAvailable()) {
            addComponent(new LevelUpSyncComponent());
        }

        // Every component is added before any is initialized, so the counter holds its full value
        // before any component can report ready.
        for (ISyncComponent component: mSyncComponents) {
            component.initialize();
        }
    }

    public Collection<ISyncComponent> getSyncComponents() {
        // Read-only view backed by the set. Callers cannot add or remove components.
        return Collections.unmodifiableCollection(mSyncComponents);
    }

    /**
     * The counter must match the set size. Adding a component equal to one already present would
     * raise the count without adding it, and sync would never start.
     */
    private void addComponent(ISyncComponent syncComponent) {
        mSyncComponents.add(syncComponent);
        ++mUnreadyComponentsCount;
    }

    public synchronized boolean isStateSyncAvailable() {
        return mSyncState;
    }

    public synchronized boolean isMetaDataSyncAvailable() {
        return mSyncMetaData;
    }
}
