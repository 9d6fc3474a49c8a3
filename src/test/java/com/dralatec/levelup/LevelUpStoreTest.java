/*
 * Checks that LevelUp and Store bus events become Highway events whose extras carry values read
 * from KeyValueStorage. Also checks that the LevelUp and Store components hold back other events
 * until the models Highway asks for have been sent. Each test seeds storage, starts Highway with
 * startHighway and the list of items mStandIn reports as needed, posts events on the bus, then
 * polls what mStandIn recorded at highway/events and highway/meta. Arrival order over the
 * AsyncTask pool is not fixed, so lookups go by event name. stopHighway shuts down components and
 * clears DralatecHighway's singleton between starts and in tearDown.
 */
package com.dralatec.levelup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import androidx.test.core.app.ApplicationProvider;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayComponent;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.components.LevelUpHighwayComponent;
import com.dralatec.highway.components.StoreHighwayComponent;
import com.dralatec.levelup.events.*;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.PurchasableVirtualItem;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.*;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.HighwayStandIn;

@RunWith(com.torvebex.AppTestRunner.class)
public class LevelUpStoreTest {

    /**
     * Main world holding world w1, with levels l1 and l2 and mission m1, plus mission m2 at the
     * top. It is used both as the stored model and as the expected levelupModel meta. l2 is why a
     * played count of 0 appears in the conversion stats.
     */
    private static final String LEVELUP_MODEL = "{\"mainWorld\":{\"itemId\":\"main\",\"className\":\"World\","
            + "\"worlds\":[{\"itemId\":\"w1\",\"className\":\"World\",\"worlds\":["
            + "{\"itemId\":\"l1\",\"className\":\"Level\"},{\"itemId\":\"l2\",\"className\":\"Level\"}],"
            + "\"missions\":[{\"itemId\":\"m1\",\"className\":\"Mission\"}]}],"
            + "\"missions\":[{\"itemId\":\"m2\",\"className\":\"Mission\"}]}}";
    /**
     * One currency, coin, and one equippable good, sword, with upgrade sword_2. Used as the stored
     * economy and as the expected economyModel meta.
     */
    private static final String ECONOMY = "{\"currencies\":[{\"itemId\":\"coin\"}],"
            + "\"goods\":[{\"itemId\":\"sword\",\"equippable\":true,\"upgrades\":[\"sword_2\"]}]}";
    /**
     * Prefix of LevelUp progress keys, followed by kind, item id and field, such as
     * "levels.l1.timesPlayed".
     */
    private static final String PROGRESS = "dralatec.levelup.progress.";

    private final Context mContext = ApplicationProvider.getApplicationContext();
    private final HighwayStandIn mStandIn = new HighwayStandIn();

    @Before
    public void setUp() {
        // The app context is set before the tests write to KeyValueStorage or start Highway.
        DralatecApp.setContext(mContext);
        mStandIn.start();
        HighwayConfig.getInstance().setServicesBaseUrl(mStandIn.getBaseUrl());
    }

    @After
    public void tearDown() throws Exception {
        stopHighway();
        mStandIn.stop();
    }

    @Test
    public void levelUpEventsReachHighwayWithTheStoredProgress() throws Exception {
        // l1's completion is stored under worlds, not levels, and lu_level_ended still reports
        // isCompleted true from it.
        KeyValueStorage.setValue(PROGRESS + "worlds.l1.completed", "true");
        KeyValueStorage.setValue(PROGRESS + "levels.l1.timesPlayed", "3");
        KeyValueStorage.setValue(PROGRESS + "levels.l1.timesStarted", "4");
        KeyValueStorage.setValue(PROGRESS + "levels.l1.fastestDuration", "1500");
        KeyValueStorage.setValue(PROGRESS + "levels.l1.slowestDuration", "9000");
        KeyValueStorage.setValue(PROGRESS + "missions.m1.completed", "true");
        KeyValueStorage.setValue(PROGRESS + "missions.m1.timesCompleted", "2");
        KeyValueStorage.setValue(PROGRESS + "scores.s1.latest", "12.5");
        KeyValueStorage.setValue(PROGRESS + "scores.s1.record", "40");
        KeyValueStorage.setValue(PROGRESS + "worlds.w1.assignedReward", "badge");
        KeyValueStorage.setValue(PROGRESS + "worlds.w1.completed", "true");
        startHighway();

        // One of each LevelUp event, all for items seeded above, with LevelUpInitializedEvent
        // last.
        post(new GateOpenedEvent("g1"), new GateClosedEvent("g1"), new LevelStartedEvent("l1"),
                new LevelEndedEvent("l1"), new MissionCompletedEvent("m1"),
                new MissionCompletionRevokedEvent("m1"), new LatestScoreChangedEvent("s1"),
                new ScoreRecordChangedEvent("s1"), new WorldAssignedRewardEvent("w1"),
                new WorldCompletedEvent("w1"), new LastCompletedInnerWorldChanged("w1", "l1"),
                new LevelUpInitializedEvent());

        assertEquals("g1", awaitEvent("lu_gate_opened").getString("id"));
        assertEquals("g1", awaitEvent("lu_gate_closed").getString("id"));
        // timesStarted comes from storage ("4"), not from counting posted events.
        assertEquals(4, awaitEvent("lu_level_started").getInt("timesStarted"));
        JSONObject ended = awaitEvent("lu_level_ended");
        assertEquals("l1", ended.getString("id"));
        assertTrue(ended.getBoolean("isCompleted"));
        assertEquals(3, ended.getInt("timesPlayed"));
        assertEquals(4, ended.getInt("timesStarted"));
        assertEquals(1500, ended.getLong("fastestDuration"));
        assertEquals(9000, ended.getLong("slowestDuration"));
        assertEquals(2, awaitEvent("lu_mission_completed").getInt("timesCompleted"));
        // The revoked event reports the same stored count, 2; nothing is decremented.
        assertEquals(2, awaitEvent("lu_mission_completion_revoked").getInt("timesCompleted"));
        // Scores are read as doubles: "12.5" stays 12.5 and "40" becomes 40.0, both compared with
        // zero tolerance.
        assertEquals(12.5, awaitEvent("lu_score_latest_changed").getDouble("latestScore"), 0);
        assertEquals(40, awaitEvent("lu_score_record_changed").getDouble("recordScore"), 0);
        assertEquals("badge", awaitEvent("lu_world_assigned_reward").getString("rewardId"));
        assertTrue(awaitEvent("lu_world_completed").getBoolean("isCompleted"));
        assertEquals("l1", awaitEvent("lu_last_completed_inner_world").getString("lastCompletedInnerWorld"));
        // lu_init's extra is an empty object.
        assertEquals(0, awaitEvent("lu_init").length());
    }

    @Test
    public void storeEventsReachHighwayWithTheirFields() throws Exception {
        KeyValueStorage.setValue("meta.storeinfo", ECONOMY);
        startHighway();
        // A good with a null purchase type is enough for the market events below, whose extras are
        // checked only for itemId.
        PurchasableVirtualItem sword = new VirtualGood("sword", null);

        post(new BillingNotSupportedEvent(), new BillingSupportedEvent(),
                new CurrencyBalanceChangedEvent("coin", 120, -30), new GoodBalanceChangedEvent("sword", 2, 1),
                new GoodEquippedEvent("sword"), new GoodUnEquippedEvent("sword"),
                new GoodUpgradeEvent("sword", null), new IabServiceStartedEvent(), new IabServiceStoppedEvent(),
                new ItemPurchaseStartedEvent("sword"), new ItemPurchasedEvent("sword"),
                new MarketItemsRefreshStartedEvent(), new MarketItemsRefreshFinishedEvent(),
                new MarketItemsRefreshFailedEvent(), new MarketPurchaseStartedEvent(sword),
                new MarketPurchaseCancelledEvent(sword), new MarketRefundEvent(sword),
                new RestoreTransactionsStartedEvent(), new RestoreTransactionsFinishedEvent(true),
                new UnexpectedStoreErrorEvent("oops"), new DralatecStoreInitializedEvent());

        // Only the presence of these events is checked; their extras are not inspected.
        for (String name : new String[] {"st_billing_not_supported", "st_billing_supported", "st_g_unequipped",
                "st_iab_service_started", "st_iab_service_stopped", "st_market_items_refresh_started",
                "st_market_items_refresh_finished", "st_market_items_refresh_failed",
                "st_restore_transactions_started", "st_init"}) {
            awaitEvent(name);
        }
        JSONObject currency = awaitEvent("st_c_balance_changed");
        assertEquals("coin", currency.getString("itemId"));
        assertEquals(120, currency.getInt("balance"));
        assertEquals(-30, currency.getInt("amountAdded"));
        // GoodBalanceChangedEvent("sword", 2, 1) puts its third argument, 1, into amountAdded.
        assertEquals(1, awaitEvent("st_g_balance_changed").getInt("amountAdded"));
        assertEquals("sword", awaitEvent("st_g_equipped").getString("itemId"));
        assertEquals("none", awaitEvent("st_g_upgrade").getString("currentUpgradeItemId"));
        assertEquals("sword", awaitEvent("st_item_purchase_start").getString("itemId"));
        assertEquals("sword", awaitEvent("st_item_purchased").getString("itemId"));
        assertEquals("sword", awaitEvent("st_market_purchase_start").getString("itemId"));
        assertEquals("sword", awaitEvent("st_market_purchase_cancel").getString("itemId"));
        assertEquals("sword", awaitEvent("st_market_refund").getString("itemId"));
        assertTrue(awaitEvent("st_restore_transactions_finished").getBoolean("success"));
        assertEquals("oops", awaitEvent("st_unexpected_err").getString("message"));
    }

    /**
     * Highway needs both models: a game event waits until each module has initialized and its
     * component has sent the stored model, once.
     */
    @Test
    public void neededModelsAreSentOnceAfterInitAndWaitingEventsFollow() throws Exception {
        KeyValueStorage.setValue("dralatec.levelup.model", LEVELUP_MODEL);
        KeyValueStorage.setValue("meta.storeinfo", ECONOMY);
        // Both models are listed as needed, so both components start out preventing events.
        startHighway("levelupModel", "economyModel");
        assertTrue(component(LevelUpHighwayComponent.class).shouldPreventEvents());
        assertTrue(component(StoreHighwayComponent.class).shouldPreventEvents());

        // Sent while both components prevent events, so it must be held until both have sent their
        // models.
        DralatecHighway.getInstance().sendEvent("game_event", new JSONObject());
        // LevelUp's init sends its own lu_init event and the first meta request with the stored
        // levelupModel. game_event stays held because Store has not sent yet.
        post(new LevelUpInitializedEvent());
        awaitEvent("lu_init");
        JSONObject levelUpMeta = awaitMeta(1).get(0).getJSONObject("meta");
        assertEquals(new JSONObject(LEVELUP_MODEL).toString(), levelUpMeta.getJSONObject("levelupModel").toString());
        // Waiting for the pool to go idle means no pending task could still send game_event before
        // the absence is asserted.
        awaitIdle();
        assertFalse(names().contains("game_event"));

        // Store's init sends the economy as the second meta request, and the held game_event then
        // goes out.
        post(new DralatecStoreInitializedEvent());
        awaitEvent("game_event");
        JSONObject storeMeta = awaitMeta(2).get(1).getJSONObject("meta");
        assertEquals(new JSONObject(ECONOMY).toString(), storeMeta.getJSONObject("economyModel").toString());
        // After going idle there are still only two meta requests, so neither model was sent
        // twice.
        awaitIdle();
        assertEquals(2, mStandIn.received("highway/meta").size());
    }

    /**
     * The first market purchase carries the LevelUp counts and Store balances; after that, and
     * whenever Highway doesn't need them, purchases go without.
     */
    @Test
    public void firstMarketPurchaseCarriesConversionStats() throws Exception {
        KeyValueStorage.setValue("dralatec.levelup.model", LEVELUP_MODEL);
        KeyValueStorage.setValue("meta.storeinfo", ECONOMY);
        KeyValueStorage.setValue(PROGRESS + "worlds.l1.completed", "true");
        KeyValueStorage.setValue(PROGRESS + "levels.l1.timesCompleted", "2");
        KeyValueStorage.setValue(PROGRESS + "levels.l1.timesPlayed", "3");
        KeyValueStorage.setValue(PROGRESS + "missions.m2.completed", "true");
        KeyValueStorage.setValue("dralatec.store.currency.coin.balance", "120");
        KeyValueStorage.setValue("dralatec.store.good.sword.balance", "1");
        // Only conversion.purchase.state is needed, so no model is sent and events are not held;
        // only the first market purchase carries conversionStats.
        startHighway("conversion.purchase.state");
        // The market item's price of 0.99, 990000 micros and currency code are copied into the
        // st_market_purchase extra.
        VirtualGood pack = new VirtualGood("coin_pack",
                new PurchaseWithMarket(new MarketItem("com.game.coins", 0.99, 990000, "USD")));
        long before = System.currentTimeMillis();

        // Two identical purchases. Either may be recorded first, so the one with conversionStats
        // is picked by that field.
        post(new MarketPurchaseEvent(pack), new MarketPurchaseEvent(pack));

        List<JSONObject> purchases = awaitEvents("st_market_purchase", 2);
        JSONObject first = purchases.get(0).has("conversionStats") ? purchases.get(0) : purchases.get(1);
        JSONObject later = first == purchases.get(0) ? purchases.get(1) : purchases.get(0);
        assertEquals("com.game.coins", first.getString("productId"));
        assertEquals(990000, first.getLong("marketPriceMicros"));
        assertEquals("USD", first.getString("marketCurrencyCode"));
        assertEquals(0.99, first.getDouble("defaultPrice"), 0);
        JSONObject stats = first.getJSONObject("conversionStats");
        // completedWorlds counts l1, stored under worlds, while w1 is not completed.
        // completedLevels counts l1, and playedLevels counts l1 alone since l2 was never played.
        assertEquals(1, stats.getInt("completedWorlds")); // the level l1, a world too
        assertEquals(1, stats.getInt("completedLevels"));
        assertEquals(1, stats.getInt("playedLevels"));
        // timesCompletedLevels lists only l1, with a total of 2, while timesPlayedLevels also
        // lists l2 with 0 and totals 3.
        assertEquals("{\"total\":2,\"levels\":{\"l1\":2}}", stats.getJSONObject("timesCompletedLevels").toString());
        assertEquals(0, stats.getJSONObject("timesPlayedLevels").getJSONObject("levels").getInt("l2"));
        assertEquals(3, stats.getJSONObject("timesPlayedLevels").getInt("total"));
        // Counts m2, the only mission stored as completed.
        assertEquals(1, stats.getInt("completedMissions"));
        // Balances come from the dralatec.store.currency and dralatec.store.good balance keys:
        // coin 120 and sword 1.
        assertEquals(120, stats.getJSONObject("balances").getJSONObject("coin").getInt("balance"));
        assertEquals(1, stats.getJSONObject("balances").getJSONObject("sword").getInt("balance"));
        // convertedAt is a time in milliseconds taken no earlier than just before the purchases
        // were posted.
        assertTrue(stats.getLong("convertedAt") >= before);
        assertFalse(later.has("conversionStats"));
        assertEquals("com.game.coins", later.getString("productId"));

        // Highway now has them: a new start with nothing needed sends none.
        stopHighway();
        startHighway();
        post(new MarketPurchaseEvent(pack));
        assertFalse(awaitEvents("st_market_purchase", 3).get(2).has("conversionStats"));
    }

    /**
     * Starts Highway and waits until its connect is over (the needed list handed on).
     */
    private void startHighway(String... needed) throws Exception {
        // Set before initialize so the connect answer hands this list on.
        mStandIn.setNeeded(needed);
        // Connects made so far. The loop below waits for one more, which also works on a second
        // start in the same test.
        int connects = mStandIn.received("highway/connect").size();
        DralatecHighway.getInstance().initialize(mContext, "game-key", "env-key");
        long end = System.currentTimeMillis() + 10000;
        while (mStandIn.received("highway/connect").size() == connects && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        awaitIdle();
    }

    /**
     * Waits until no request to Highway is on its way or waiting to go.
     */
    private static void awaitIdle() throws Exception {
        // Polls AsyncTask's shared pool, so any task in it counts as busy. The loop stops once
        // nothing is active or queued, or after 10 seconds, and the check after it looks only at
        // the active count.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, pool.getActiveCount());
    }

    private static void stopHighway() throws Exception {
        for (HighwayComponent component : DralatecHighway.getInstance().getHighwayComponents()) {
            component.shutdown();
        }
        Field instance = DralatecHighway.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Returns the first component that is an instance of the type, or fails the test when none is.
     */
    private static HighwayComponent component(Class<?> type) {
        for (HighwayComponent component : DralatecHighway.getInstance().getHighwayComponents()) {
            if (type.isInstance(component)) {
                return component;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Posts the events one by one in argument order. Their arrival at highway/events can still
     * differ from that order.
     */
    private static void post(Object... events) {
        for (Object event : events) {
            BusProvider.getInstance().post(event);
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (JSONObject event : mStandIn.received("highway/events")) {
            names.add(event.optString("name"));
        }
        return names;
    }

    /**
     * @return the extras of the events of that name, once there are count of them.
     */
    private List<JSONObject> awaitEvents(String name, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        List<JSONObject> extras = new ArrayList<JSONObject>();
        while (extras.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            extras.clear();
            for (JSONObject event : mStandIn.received("highway/events")) {
                if (name.equals(event.optString("name"))) {
                    extras.add(event.getJSONObject("extra"));
                }
            }
        }
        assertEquals(name + " in " + names(), count, extras.size());
        return extras;
    }

    private JSONObject awaitEvent(String name) throws Exception {
        return awaitEvents(name, 1).get(0);
    }

    /**
     * Waits for highway/meta to hold count requests and asserts that exactly that many arrived.
     */
    private List<JSONObject> awaitMeta(int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (mStandIn.received("highway/meta").size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, mStandIn.received("highway/meta").size());
        return mStandIn.received("highway/meta");
    }
}
