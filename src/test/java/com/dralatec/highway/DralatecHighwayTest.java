/*
 * Tests DralatecHighway's connect, the keeping of its UID, retrying after an offline start, and
 * the events it sends for reward bus events, all against HighwayStandIn. setUp starts that server
 * and sets its base URL in HighwayConfig. A bus listener queues UID-changed and
 * network-disconnected events. Other checks poll the requests the server recorded per endpoint,
 * because requests go out from the AsyncTask pool. Each test initializes Highway itself, and
 * tearDown uses resetHighway to shut down components and clear the singleton so the next test
 * starts anew. The offline test uses Robolectric shadows to switch the active network and deliver
 * the connectivity broadcast.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.dralatec.highway.components.CoreHighwayComponent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.query.FriendState;
import com.dralatec.query.events.QueryFriendsStatesFinishedEvent;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.HighwayStandIn;

@RunWith(com.torvebex.AppTestRunner.class)
public class DralatecHighwayTest {

    private final Context mContext = ApplicationProvider.getApplicationContext();
    private final HighwayStandIn mStandIn = new HighwayStandIn();
    /**
     * Filled by mListener with UID and disconnect events. Tests poll it with a 10-second limit
     * because these events are posted after initialize returns.
     */
    private final LinkedBlockingQueue<Object> mBusEvents = new LinkedBlockingQueue<Object>();
    private final Object mListener = new Object() {
        @Subscribe
        public void onUid(HighwayUidChangedEvent event) {
            mBusEvents.add(event);
        }

        @Subscribe
        public void onDisconnected(HighwayNetworkDisconnectedEvent event) {
            mBusEvents.add(event);
        }
    };

    @Before
    public void setUp() {
        mStandIn.start();
        HighwayConfig.getInstance().setServicesBaseUrl(mStandIn.getBaseUrl());
        BusProvider.getInstance().register(mListener);
    }

    @After
    public void tearDown() throws Exception {
        BusProvider.getInstance().unregister(mListener);
        resetHighway();
        mStandIn.stop();
    }

    /** Drops the started SDK, as a new start of the app would. */
    private static void resetHighway() throws Exception {
        for (HighwayComponent component : DralatecHighway.getInstance().getHighwayComponents()) {
            component.shutdown();
        }
        // With sInstance null, the next getInstance creates a new object with no in-memory UID or
        // components. Only what was stored outlives it.
        Field instance = DralatecHighway.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void startConnectsAndReportsTheUid() throws Exception {
        DralatecHighway.getInstance().initialize(mContext, "game-key", "env-key");

        // The connect finishes asynchronously, so this waits up to 10 seconds for the UID event.
        HighwayUidChangedEvent event = (HighwayUidChangedEvent) mBusEvents.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        // The first connect request carries the game and environment keys given to initialize.
        JSONObject connect = mStandIn.received("highway/connect").get(0);
        assertEquals("game-key", connect.getString("gameKey"));
        assertEquals("env-key", connect.getString("envKey"));
        assertEquals("uid-1", event.Uid);
        assertEquals("uid-1", DralatecHighway.getInstance().getDralatecUID());
        assertEquals(HighwayUidType.DEVICE_ONLY, DralatecHighway.getInstance().getUIDType());
        assertFalse(DralatecHighway.getInstance().isSocialConnect());
        // Three components are created, and CoreHighwayComponent is the first.
        assertEquals(3, DralatecHighway.getInstance().getHighwayComponents().size());
        assertTrue(DralatecHighway.getInstance().getHighwayComponents().get(0) instanceof CoreHighwayComponent);

        // The UID is kept for the next start of the app, even offline.
        resetHighway();
        mStandIn.stop();
        DralatecHighway.getInstance().initialize(mContext, "game-key", "env-key");
        assertEquals("uid-1", DralatecHighway.getInstance().getDralatecUID());
        assertEquals(HighwayUidType.DEVICE_ONLY, DralatecHighway.getInstance().getUIDType());
    }

    /**
     * Offline, the start completes without a UID and waiting events stay cached; when the network
     * comes back the connect is retried and the events follow in order, with the new UID.
     */
    @Test
    public void offlineStartConnectsWhenTheNetworkComesBack() throws Exception {
        // A server started and stopped at once yields a base URL nothing answers on, so the start
        // fails like an offline one.
        HighwayStandIn stopped = new HighwayStandIn();
        stopped.start();
        HighwayConfig.getInstance().setServicesBaseUrl(stopped.getBaseUrl());
        stopped.stop();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Baseline count of finished pool tasks. awaitTasks then waits for exact counts above it.
        long tasks = pool.getCompletedTaskCount();

        DralatecHighway.getInstance().initialize(mContext, "game-key", "env-key");
        DralatecHighway.getInstance().sendEvent("first", null);
        // Two tasks finish here, both failing: the connect and the first send of "first".
        awaitTasks(pool, tasks + 2); // the connect, and the event's attempt
        DralatecHighway.getInstance().sendEvent("second", new JSONObject().put("n", 2));
        // Sending "second" runs "first" again as a third task. That task fails too, so there is
        // still no UID and no bus event.
        awaitTasks(pool, tasks + 3); // the first event's second attempt
        assertNull(DralatecHighway.getInstance().getDralatecUID());
        assertTrue(mBusEvents.isEmpty());

        // Switched back to the live server before the network change sets off the retry.
        HighwayConfig.getInstance().setServicesBaseUrl(mStandIn.getBaseUrl());
        // A null active network posts the disconnect event. The connected Wi-Fi info that follows
        // then triggers the retried connect.
        setNetwork(null);
        assertTrue(mBusEvents.poll(10, TimeUnit.SECONDS) instanceof HighwayNetworkDisconnectedEvent);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        HighwayUidChangedEvent event = (HighwayUidChangedEvent) mBusEvents.poll(10, TimeUnit.SECONDS);
        assertEquals("uid-1", event.Uid);
        // Both held events arrive in the order they were sent, and "first" now carries uid-1,
        // which did not exist when it was queued.
        List<JSONObject> events = awaitEvents(2);
        assertEquals("first", events.get(0).getString("name"));
        assertEquals("second", events.get(1).getString("name"));
        assertEquals(2, events.get(1).getJSONObject("extra").getInt("n"));
        assertEquals("uid-1", events.get(0).getString("uid"));
    }

    @Test
    public void rewardEventsReachHighwayWithTheStoredRewardState() throws Exception {
        DralatecHighway.getInstance().initialize(mContext, "game-key", "env-key");
        assertNotNull(mBusEvents.poll(10, TimeUnit.SECONDS));
        // Reward state is stored under dralatec.reward.<id>.* keys, and the event sent for a
        // reward reads it.
        KeyValueStorage.setValue("dralatec.reward.chest.timesGiven", "3");
        KeyValueStorage.setValue("dralatec.reward.chest.lastGiven", "1700000000000");
        KeyValueStorage.setValue("dralatec.reward.chest.lastSeqIdxGiven", "2");

        // "chest" has stored state. "badge" has none, so its extra holds zeros for time and count
        // and no lastSeqIdxGiven.
        BusProvider.getInstance().post(new RewardGivenEvent("chest"));
        BusProvider.getInstance().post(new RewardTakenEvent("badge"));

        // The two events may be recorded in either order, so named finds each by its name.
        List<JSONObject> events = awaitEvents(2);
        JSONObject given = named(events, "co_reward_given");
        JSONObject taken = named(events, "co_reward_taken");
        assertEquals("uid-1", given.getString("uid"));
        JSONObject givenExtra = given.getJSONObject("extra");
        assertEquals("chest", givenExtra.getString("rewardId"));
        assertEquals(1700000000000L, givenExtra.getLong("lastGivenTime"));
        assertEquals(3, givenExtra.getInt("timesGiven"));
        assertEquals(2, givenExtra.getInt("lastSeqIdxGiven"));
        JSONObject takenExtra = taken.getJSONObject("extra");
        assertEquals("badge", takenExtra.getString("rewardId"));
        assertEquals(0, takenExtra.getLong("lastGivenTime"));
        assertEquals(0, takenExtra.getInt("timesGiven"));
        assertFalse(takenExtra.has("lastSeqIdxGiven"));
    }

    @Test
    public void friendsStatesFinishedEventKeepsItsOwnCopy() {
        List<FriendState> states = new ArrayList<FriendState>();
        FriendState first = new FriendState();
        states.add(first);

        // The event is built on the list and then the list is cleared. The event still holds one
        // state, the same object: the list is copied, its elements are not.
        QueryFriendsStatesFinishedEvent event = new QueryFriendsStatesFinishedEvent(1, states);
        states.clear();

        assertEquals(1, event.FriendsStates.size());
        assertTrue(event.FriendsStates.get(0) == first);
    }

    /**
     * Sets the shadowed active network, then broadcasts CONNECTIVITY_ACTION. Idling the main
     * looper makes receivers run before this returns.
     */
    private void setNetwork(NetworkInfo networkInfo) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(networkInfo);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the pool's completed-task count for up to 10 seconds. The closing assertEquals also
     * fails when more tasks finished than expected, not only fewer.
     */
    private static void awaitTasks(ThreadPoolExecutor pool, long completed) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (pool.getCompletedTaskCount() < completed && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(completed, pool.getCompletedTaskCount());
    }

    /**
     * Waits for the recorded highway/events requests to reach count. The exact-size assertion also
     * rejects extra events.
     */
    private List<JSONObject> awaitEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (mStandIn.received("highway/events").size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<JSONObject> events = mStandIn.received("highway/events");
        assertEquals(count, events.size());
        return events;
    }

    private static JSONObject named(List<JSONObject> events, String name) {
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) {
                return event;
            }
        }
        throw new AssertionError("no event " + name + " in " + events);
    }
}
