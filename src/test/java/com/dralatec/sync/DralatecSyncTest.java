/*
 * Exercises DralatecSync end to end under Robolectric, against a local HighwayStandIn server that
 * has SyncEndpoints added. Before each test, the SDK singletons are reset by reflection and the
 * server is started. Highway is then initialized against it, and the test waits for a UID before
 * registering a Recorder on the Otto bus. After each test, the bus registrations, Highway
 * components and server are torn down. Tests drive Sync through initialize, sendStateSyncEvent,
 * resetState, posted disconnect events and connect. They then poll with await until the recorder,
 * the server's received bodies, its stored state or KeyValueStorage reach the expected values.
 * Private StateSyncer flags are read by reflection to tell when a sync has settled.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayComponent;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.sync.components.ISyncComponent;
import com.dralatec.sync.events.DralatecSyncInitializedEvent;
import com.dralatec.sync.events.MetaDataSyncFailedEvent;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.squareup.otto.Subscribe;
import com.torvebex.AppTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.HighwayStandIn;
import standin.SyncEndpoints;

@RunWith(AppTestRunner.class)
public class DralatecSyncTest {

    /** Collects the Sync events posted on the bus. */
    public static class Recorder {
        /**
         * Events are kept in the order the bus delivered them, and the list is only appended to.
         */
        final List<Object> events = new ArrayList<Object>();

        /**
         * add and of are synchronized on the same Recorder, so of never walks the list while a
         * delivery on another thread appends to it.
         */
        private synchronized void add(Object event) { events.add(event); }
        @Subscribe public void on(DralatecSyncInitializedEvent e) { add(e); }
        @Subscribe public void on(MetaDataSyncFinishedEvent e) { add(e); }
        @Subscribe public void on(MetaDataSyncFailedEvent e) { add(e); }
        @Subscribe public void on(StateSyncFinishedEvent e) { add(e); }
        @Subscribe public void on(StateResetStartedEvent e) { add(e); }
        @Subscribe public void on(StateResetFinishedEvent e) { add(e); }

        /**
         * Returns a new list of the recorded events that are instances of type, in posting order.
         * of(Object.class) returns every event, which the reset test uses to compare positions.
         */
        synchronized <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<T>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }
    }

    private HighwayStandIn server;
    private SyncEndpoints sync;
    private Recorder recorder = new Recorder();
    private String uid;

    @Before
    public void startGame() throws Exception {
        // The SDK's singletons outlive a test; each test starts from new ones.
        for (Class<?> type : new Class<?>[] {DralatecHighway.class, DralatecSync.class,
                MetaDataSyncer.class, StateSyncer.class}) {
            // Each listed class must declare a static field named sInstance, or getDeclaredField
            // throws NoSuchFieldException and setup fails. setAccessible is needed because the
            // field is read from outside its class.
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new HighwayStandIn();
        sync = SyncEndpoints.addTo(server);
        // The server is started before its base URL is read and handed to HighwayConfig. Both
        // happen before initialize, so Highway's first requests go to this server.
        server.start();
        HighwayConfig.getInstance().setServicesBaseUrl(server.getBaseUrl());
        DralatecHighway.getInstance().initialize(RuntimeEnvironment.getApplication(), "game-key", "env-key");
        // The UID may not be ready right after initialize, so await polls until it is non-null.
        // The stored uid keys every sync.getState lookup and the live-event check.
        uid = await(new Callable<String>() {
            public String call() {
                return DralatecHighway.getInstance().getDralatecUID();
            }
        });
        // Registered last, after the old singletons were dropped and before any Sync call, so each
        // test's recorder starts with an empty list.
        BusProvider.getInstance().register(recorder);
    }

    @After
    public void stopGame() {
        BusProvider.getInstance().unregister(recorder);
        try {
            // Otto's Bus.unregister throws IllegalArgumentException for an object that is not
            // registered. The catch lets teardown go on to shut down the components and stop the
            // server.
            BusProvider.getInstance().unregister(DralatecSync.getInstance());
        } catch (IllegalArgumentException notRegistered) {
            // state sync was shut down
        }
        for (HighwayComponent component : DralatecHighway.getInstance().getHighwayComponents()) {
            component.shutdown();
        }
        server.stop();
    }

    /** Polls (idling the main looper) until the value is non-null and not false. */
    private static <T> T await(Callable<T> value) throws Exception {
        // Deadline of 20000 ms; with a 20 ms sleep per round that allows at most about 1000 polls.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T result = value.call();
            // A Callable<Boolean> returns TRUE to finish or FALSE to keep polling; any other
            // non-null value is returned as is. For example, awaitEvent's callable returns null
            // until enough events exist, then the event itself.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            // Idling the main looper runs the tasks queued on it, so SDK work posted to the main
            // thread can progress while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On timeout the test fails through AssertionError; await never returns null.
        throw new AssertionError("timed out");
    }

    /** Waits for the count-th event of the type. */
    private <T> T awaitEvent(final Class<T> type, final int count) throws Exception {
        return await(new Callable<T>() {
            public T call() {
                List<T> found = recorder.of(type);
                // count is 1-based: count 2 waits for at least two events of the type and returns
                // found.get(1).
                return found.size() >= count ? found.get(count - 1) : null;
            }
        });
    }

    private List<JSONObject> awaitReceived(final String relPath, final int count) throws Exception {
        return await(new Callable<List<JSONObject>>() {
            public List<JSONObject> call() {
                // Once the list holds at least count bodies, the whole list is returned so callers
                // can index into it, as get(1) does for the second live request.
                List<JSONObject> bodies = server.received(relPath);
                return bodies.size() >= count ? bodies : null;
            }
        });
    }

    private JSONObject awaitServerState(final String expected) throws Exception {
        return await(new Callable<JSONObject>() {
            public JSONObject call() throws Exception {
                JSONObject state = sync.getState(uid);
                JSONObject want = new JSONObject(expected);
                Iterator<String> names = want.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    // Each expected value's JSON text must equal the server's text for that name.
                    // A missing name gives opt null and String.valueOf gives "null", so polling
                    // continues. For example, want {"core":{},"store":{},"levelup":{}} against a
                    // state lacking levelup fails here.
                    if (!want.get(name).toString().equals(String.valueOf(state.opt(name)))) {
                        return null;
                    }
                }
                // Equal key counts also reject a server state with extra top-level components, so
                // the match is exact at the top level.
                return state.length() == want.length() ? state : null;
            }
        });
    }

    /**
     * State sync only: waits for the first sync to finish, the state to be marked synced and the
     * server to hold every component's state (else the next sync purges cached events).
     */
    private void syncState() throws Exception {
        DralatecSync.getInstance().initialize(false, true);
        awaitEvent(StateSyncFinishedEvent.class, 1);
        awaitSynced();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // One top-level entry per name in SyncEndpoints.COMPONENTS must be on the server.
                // The states these tests expect hold core, store and levelup.
                return sync.getState(uid).length() == SyncEndpoints.COMPONENTS.size();
            }
        });
    }

    private void awaitSynced() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both are private StateSyncer fields, so a rename breaks these helpers with
                // NoSuchFieldException.
                Field synced = StateSyncer.class.getDeclaredField("mStateSynced");
                Field syncing = StateSyncer.class.getDeclaredField("mSomeoneIsSyncing");
                synced.setAccessible(true);
                syncing.setAccessible(true);
                // Settled means synced with no sync running. Callers wait for this before going
                // offline or resetting, so the next step starts after a finished sync.
                return synced.getBoolean(StateSyncer.getInstance()) && !syncing.getBoolean(StateSyncer.getInstance());
            }
        });
    }

    private void awaitCachedEvents(final boolean cached) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Cached events are KeyValueStorage keys starting with sync.event.. With cached
                // true the poll ends once at least one exists; with false it ends once none
                // remain.
                return KeyValueStorage.getKeysStartingWith("sync.event.").isEmpty() != cached;
            }
        });
    }

    @Test
    public void metaDataSyncStoresTheServersModelsThenStartsStateSync() throws Exception {
        // The local store model (empty currencies) differs from the server's (gold), while the
        // local levelup model equals the server's, so only store should be reported as updated.
        KeyValueStorage.setValue("meta.storeinfo", "{\"currencies\":[]}");
        KeyValueStorage.setValue("dralatec.levelup.model", "{\"mainWorld\":{\"itemId\":\"main\"}}");
        sync.putModel("store", new JSONObject("{\"currencies\":[{\"itemId\":\"gold\"}]}"));
        sync.putModel("levelup", new JSONObject("{\"mainWorld\":{\"itemId\":\"main\"}}"));

        // Both flags are true here, while the state-only helper passes false for the first.
        DralatecSync.getInstance().initialize(true, true);

        MetaDataSyncFinishedEvent finished = awaitEvent(MetaDataSyncFinishedEvent.class, 1);
        assertEquals(Arrays.asList("store"), finished.UpdatedComponents);
        assertEquals("{\"currencies\":[{\"itemId\":\"gold\"}]}", KeyValueStorage.getValue("meta.storeinfo"));
        // Exactly one initialized event has been posted by the time meta-data sync has finished.
        assertEquals(1, recorder.of(DralatecSyncInitializedEvent.class).size());
        JSONObject posted = awaitReceived("hotlanes/meta", 1).get(0);
        // The body sent to hotlanes/meta carries the local store model as it was before the
        // server's replaced it.
        assertEquals("{\"currencies\":[]}", posted.getJSONObject("store").toString());
        awaitEvent(StateSyncFinishedEvent.class, 1);
        // A single connect request shows state sync was started once.
        assertEquals(1, server.received("hotlanes/state/connect").size());
        // Waits until Highway's event path has received an event named
        // DralatecSync.EVENT_DRALATEC_SYNC_INITIALIZED.
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (JSONObject body : server.received("highway/events")) {
                    if (DralatecSync.EVENT_DRALATEC_SYNC_INITIALIZED.equals(body.optString("name"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void serverStateReplacesTheLocalOneAndNeededComponentsAreUploaded() throws Exception {
        // Local state before sync has one key under each component's prefix. The server holds core
        // and store but no levelup.
        KeyValueStorage.setValue("dralatec.reward.daily.timesGiven", "1");
        KeyValueStorage.setValue("dralatec.store.currency.gold.balance", "10");
        KeyValueStorage.setValue("dralatec.levelup.progress.levels.l1.timesPlayed", "2");
        sync.putState(uid, new JSONObject("{\"core\":{\"weekly.timesGiven\":\"3\"},"
                + "\"store\":{\"currency.gold.balance\":\"50\"}}"));

        syncState();

        StateSyncFinishedEvent finished = recorder.of(StateSyncFinishedEvent.class).get(0);
        // Only the components present on the server are reported as updated; the HashSets make the
        // check ignore order.
        assertEquals(new HashSet<String>(Arrays.asList("core", "store")), new HashSet<String>(finished.UpdatedComponents));
        assertTrue(finished.FailedComponents.isEmpty());
        // core is replaced as a whole: the local daily key disappears and the server's
        // weekly.timesGiven lands under the dralatec.reward. prefix. store takes the server's 50,
        // and levelup keeps its local 2.
        assertNull(KeyValueStorage.getValue("dralatec.reward.daily.timesGiven"));
        assertEquals("3", KeyValueStorage.getValue("dralatec.reward.weekly.timesGiven"));
        assertEquals("50", KeyValueStorage.getValue("dralatec.store.currency.gold.balance"));
        assertEquals("2", KeyValueStorage.getValue("dralatec.levelup.progress.levels.l1.timesPlayed"));
        // The upload holds levelup, which the server lacked, and omits core, which came from the
        // server.
        JSONObject uploaded = awaitReceived("hotlanes/state/send", 1).get(0);
        assertFalse(uploaded.has("core"));
        assertEquals("2", uploaded.getJSONObject("levelup").getString("levels.l1.timesPlayed"));
    }

    @Test
    public void liveEventsGoOutWhileSyncedAndAreCachedUntilTheNextSync() throws Exception {
        syncState();
        DralatecSync.getInstance().sendStateSyncEvent("level_won", new JSONObject("{\"level\":1}"));
        // A live event body carries the name, the extra object as passed and the player's uid.
        JSONObject live = awaitReceived("hotlanes/state/live", 1).get(0);
        assertEquals("level_won", live.optString("name"));
        assertEquals(1, live.getJSONObject("extra").getInt("level"));
        assertEquals(uid, live.getString("uid"));

        // Posting the disconnect event directly takes Sync offline without touching the server.
        // The next event is then cached in KeyValueStorage and a state dump is stored.
        BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        DralatecSync.getInstance().sendStateSyncEvent("level_lost", null);
        awaitCachedEvents(true);
        assertNotNull(KeyValueStorage.getValue("dralatec.sync.state.dump"));
        DralatecSync.getInstance().resetState(); // not synced: refused
        // The refusal shows as no StateResetStartedEvent, and the live count stays at the one
        // request sent while online.
        assertTrue(recorder.of(StateResetStartedEvent.class).isEmpty());
        assertEquals(1, server.received("hotlanes/state/live").size());

        // Reconnecting syncs again and flushes the cached event as the second live request.
        // Afterwards both the cache keys and the dump are cleared.
        DralatecHighway.getInstance().connect();
        assertEquals("level_lost", awaitReceived("hotlanes/state/live", 2).get(1).optString("name"));
        awaitCachedEvents(false);
        assertNull(KeyValueStorage.getValue("dralatec.sync.state.dump"));
    }

    @Test
    public void liveEventThatGotNoAnswerIsSentAfterTheNextSync() throws Exception {
        syncState();
        // With the server stopped, the live request gets no answer and the event ends up cached.
        server.stop();
        DralatecSync.getInstance().sendStateSyncEvent("unanswered", null);
        awaitCachedEvents(true);

        server.start();
        // The base URL is read again from the restarted server before connect.
        HighwayConfig.getInstance().setServicesBaseUrl(server.getBaseUrl());
        DralatecHighway.getInstance().connect();
        // The cached event is the first live request this server records.
        assertEquals("unanswered", awaitReceived("hotlanes/state/live", 1).get(0).optString("name"));
        awaitCachedEvents(false);
    }

    @Test
    public void conflictsAfterCachedEventsGoThroughTheResolver() throws Exception {
        // daily.timesGiven starts at 1 locally. Each round below changes it on the server while an
        // event is cached, and the resolver decides which side wins.
        KeyValueStorage.setValue("dralatec.reward.daily.timesGiven", "1");
        syncState();

        // The server's state changed while events were cached: the default resolver takes it.
        changeServerStateWhileOffline("{\"core\":{\"daily.timesGiven\":\"4\"},\"store\":{},\"levelup\":{}}");
        // This is the second StateSyncFinishedEvent, since syncState produced the first. With the
        // default resolver the server's 4 replaces the local 1.
        assertEquals(Arrays.asList("core"), awaitEvent(StateSyncFinishedEvent.class, 2).UpdatedComponents);
        assertEquals("4", KeyValueStorage.getValue("dralatec.reward.daily.timesGiven"));

        // With ResolveWithLocal, the server's 9 is overwritten by the local 4 and the local value
        // stays 4.
        DralatecSync.getInstance().StateConflictResolver = IStateConflictResolver.ResolveWithLocal;
        changeServerStateWhileOffline("{\"core\":{\"daily.timesGiven\":\"9\"},\"store\":{},\"levelup\":{}}");
        awaitEvent(StateSyncFinishedEvent.class, 3);
        awaitServerState("{\"core\":{\"daily.timesGiven\":\"4\"},\"store\":{},\"levelup\":{}}");
        assertEquals("4", KeyValueStorage.getValue("dralatec.reward.daily.timesGiven"));

        // A custom resolver answers CUSTOM with its own state, so core becomes 6 both locally and
        // on the server. This overrides the server's 5 and the local 4.
        DralatecSync.getInstance().StateConflictResolver = new IStateConflictResolver() {
            public void resolveConflict(JSONObject remoteState, JSONObject localState, JSONObject diffState,
                                        IStateConflictResolverCallback callback) {
                try {
                    callback.onResolve(ConflictResolveStrategy.CUSTOM, new JSONObject("{\"core\":{\"daily.timesGiven\":\"6\"}}"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        changeServerStateWhileOffline("{\"core\":{\"daily.timesGiven\":\"5\"},\"store\":{},\"levelup\":{}}");
        assertEquals(Arrays.asList("core"), awaitEvent(StateSyncFinishedEvent.class, 4).UpdatedComponents);
        assertEquals("6", KeyValueStorage.getValue("dralatec.reward.daily.timesGiven"));
        awaitServerState("{\"core\":{\"daily.timesGiven\":\"6\"},\"store\":{},\"levelup\":{}}");
    }

    /** Goes offline, caches an event, changes the server's state and connects again. */
    private void changeServerStateWhileOffline(String serverState) throws Exception {
        // Waits for the previous sync to settle first, so the disconnect and cached event belong
        // to this round. The server state changes only after the event is cached; connect then
        // starts the sync that meets the conflict.
        awaitSynced();
        BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        DralatecSync.getInstance().sendStateSyncEvent("offline_play", null);
        awaitCachedEvents(true);
        sync.putState(uid, new JSONObject(serverState));
        DralatecHighway.getInstance().connect();
    }

    @Test
    public void resetStateClearsAndUploadsTheLocalState() throws Exception {
        // The first sync uploads the gold balance of 10, which the server-state check confirms
        // before the reset.
        KeyValueStorage.setValue("dralatec.store.currency.gold.balance", "10");
        syncState();
        awaitServerState("{\"core\":{},\"store\":{\"currency.gold.balance\":\"10\"},\"levelup\":{}}");

        DralatecSync.getInstance().resetState();

        awaitEvent(StateResetFinishedEvent.class, 1);
        List<Object> events = recorder.of(Object.class);
        // Positions in the full event list show the started event was posted before the finished
        // one.
        assertTrue(events.indexOf(recorder.of(StateResetStartedEvent.class).get(0))
                < events.indexOf(recorder.of(StateResetFinishedEvent.class).get(0)));
        // One reset request is sent. The local balance is cleared, and every component on the
        // server ends empty.
        assertEquals(1, server.received("hotlanes/state/reset").size());
        assertNull(KeyValueStorage.getValue("dralatec.store.currency.gold.balance"));
        awaitServerState("{\"core\":{},\"store\":{},\"levelup\":{}}");
    }

    @Test
    public void networkLossAndForbiddenAnswers() throws Exception {
        // A 403 on meta-data sync shuts only meta-data sync down.
        server.addEndpoint("hotlanes/meta", new HighwayStandIn.Endpoint() {
            // Every meta-data request is answered with 403.
            public int answer(JSONObject request, JSONObject response) {
                return 403;
            }
        });
        DralatecSync.getInstance().initialize(true, true);
        // The 403 surfaces as SERVER_ERROR on the failed event. State sync still finishes, and
        // meta-data sync then reports unavailable.
        assertEquals(MetaDataSyncErrorCode.SERVER_ERROR, awaitEvent(MetaDataSyncFailedEvent.class, 1).ErrorCode);
        awaitEvent(StateSyncFinishedEvent.class, 1);
        assertFalse(DralatecSync.getInstance().isMetaDataSyncAvailable());
        awaitSynced();

        // A disconnect while synced writes the state dump; connect then runs the second state
        // sync.
        BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        assertNotNull(KeyValueStorage.getValue("dralatec.sync.state.dump"));
        DralatecHighway.getInstance().connect();
        awaitEvent(StateSyncFinishedEvent.class, 2);
        awaitSynced();

        // A 403 shuts state sync down: components shut down, events are no longer sent.
        server.setRefuseGame(true);
        // With refusal switched on, sending a live event leads state sync to become unavailable,
        // which the poll waits for.
        DralatecSync.getInstance().sendStateSyncEvent("refused", null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !DralatecSync.getInstance().isStateSyncAvailable();
            }
        });
        // After the shutdown, every sync component reports not ready for meta-data sync.
        for (ISyncComponent component : DralatecSync.getInstance().getSyncComponents()) {
            assertFalse(component.isReadyToMetaDataSync());
        }
        server.setRefuseGame(false);
        // With refusal off again, the event sent after shutdown adds no live request, so the total
        // stays at one.
        DralatecSync.getInstance().sendStateSyncEvent("after_shutdown", null);
        assertEquals(1, server.received("hotlanes/state/live").size());
    }
}
