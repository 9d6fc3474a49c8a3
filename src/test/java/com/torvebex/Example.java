/*
 * Runs one scripted tour of the game's plugins on Robolectric's Android, printing what each
 * produces instead of asserting. An engine activity is built first and serves as the context for
 * notifications, the image selector, Highway, DLC and the backend client. One HighwayStandIn
 * started in the Highway block stays running and later also serves the DLC package and the Sync
 * endpoints, so the Highway block must come before those. Waits are bounded polling loops or a
 * blocking queue. When one times out, the run goes on and prints whatever arrived.
 */
package com.torvebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.calralix.cloud.mb.GetCallback;
import com.calralix.cloud.mb.NCMB;
import com.calralix.cloud.mb.NCMBException;
import com.calralix.cloud.mb.NCMBObject;
import com.calralix.cloud.mb.NCMBQuery;
import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.dlc.DralatecDLC;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.highway.DralatecHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;
import com.dralatec.sync.DralatecSync;
import com.dralatec.sync.events.MetaDataSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.squareup.otto.Subscribe;
import com.talrivio.camrollsupport.CamRollSupportActivity;
import com.torvebex.languagechecker.checker;
import com.torvebex.localnotifyplugin.localNotification;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.DlcEndpoints;
import standin.MbBackendStandIn;
import standin.HighwayStandIn;
import standin.SyncEndpoints;

/** What the game does with these plugins, run on Robolectric's Android: mvn -q test -Dtest=Example */
@RunWith(AppTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The engine hands the plugins its activity.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = game;

        // Prints checker.getCountry() as returned; nothing checks its value.
        System.out.println("country: " + checker.getCountry());

        // The notification is scheduled through AlarmManager, whose shadow exposes the next
        // scheduled alarm and its trigger time.
        localNotification.sendNotification("Energy full", "Come back and play", 5);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Integer division truncates the millisecond difference, so 4999 ms prints as 4 s.
        System.out.println("alarm set for " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s from now");
        // Idling the main looper after firing runs the work the alarm queued there, before the
        // posted notifications are read.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints every notification the shadow NotificationManager recorded, by title and text.
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText());
        }

        localNotification.sendNotification("Chest ready", "Open it now", 60);
        localNotification.clearNotification();
        // Prints what peekNextScheduledAlarm returns after clearNotification: the alarm still
        // scheduled, or null when none is left.
        System.out.println("alarm after clearNotification: " + shadowOf(alarms).peekNextScheduledAlarm());

        CamRollSupportActivity.ShowImageSelector(game);
        // Takes the next activity started for a result, expected here to be the picker launched by
        // ShowImageSelector, with its request code.
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("image selector: " + picker.intent.getComponent().getClassName() + ", request code " + picker.requestCode);

        // Game services: Highway, reached at its stand-in on loopback (kept running for the blocks below).
        HighwayStandIn highway = new HighwayStandIn();
        // The server is started and told what to ask for before Highway is initialized against its
        // base URL. DralatecApp gets the activity as its context first.
        highway.start();
        highway.setNeeded("levelupModel", "economyModel", "conversion.purchase.state");
        DralatecApp.setContext(game);
        HighwayConfig.getInstance().setServicesBaseUrl(highway.getBaseUrl());
        DralatecHighway.getInstance().initialize(game, "example-game-key", "example-env-key");
        // Waits up to 500 × 20 ms = 10 s for the UID. If it stays null, the run continues and
        // prints null.
        for (int i = 0; i < 500 && DralatecHighway.getInstance().getDralatecUID() == null; i++) Thread.sleep(20);
        // The reward event posted on the bus should reach the server on highway/events, which the
        // next loop waits for.
        BusProvider.getInstance().post(new RewardGivenEvent("daily_chest"));
        for (int i = 0; i < 500 && highway.received("highway/events").isEmpty(); i++) Thread.sleep(20);
        System.out.println("highway uid: " + DralatecHighway.getInstance().getDralatecUID());
        for (JSONObject event : highway.received("highway/events")) {
            System.out.println("highway event: " + event.getString("name") + " " + event.getJSONObject("extra"));
        }

        // LevelUp and Store, as their modules store their models and progress and post their events;
        // Highway asked for both models and the first purchase's conversion stats (setNeeded above).
        KeyValueStorage.setValue("dralatec.levelup.model", "{\"mainWorld\":{\"itemId\":\"main\",\"className\":\"World\","
                + "\"worlds\":[{\"itemId\":\"level_1\",\"className\":\"Level\"}],\"missions\":[{\"itemId\":\"first_win\"}]}}");
        KeyValueStorage.setValue("meta.storeinfo", "{\"currencies\":[{\"itemId\":\"coin\"}],\"goods\":[{\"itemId\":\"shield\",\"equippable\":true}]}");
        // Counts the events already received, so the later wait and print only consider events
        // caused by the posts below.
        int sent = highway.received("highway/events").size();
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        KeyValueStorage.setValue("dralatec.levelup.progress.levels.level_1.timesStarted", "1");
        BusProvider.getInstance().post(new LevelStartedEvent("level_1"));
        KeyValueStorage.setValue("dralatec.levelup.progress.levels.level_1.timesPlayed", "1");
        KeyValueStorage.setValue("dralatec.levelup.progress.levels.level_1.timesCompleted", "1");
        KeyValueStorage.setValue("dralatec.levelup.progress.levels.level_1.fastestDuration", "42000");
        KeyValueStorage.setValue("dralatec.levelup.progress.levels.level_1.slowestDuration", "42000");
        KeyValueStorage.setValue("dralatec.levelup.progress.worlds.level_1.completed", "true");
        BusProvider.getInstance().post(new LevelEndedEvent("level_1"));
        KeyValueStorage.setValue("dralatec.store.currency.coin.balance", "150");
        BusProvider.getInstance().post(new CurrencyBalanceChangedEvent("coin", 150, 50));
        BusProvider.getInstance().post(new MarketPurchaseEvent(new VirtualGood("shield",
                new PurchaseWithMarket(new MarketItem("com.example.shield", 1.99, 1990000, "EUR")))));
        // Waits for six more events, one per event posted above, and at least two meta-data
        // requests, or 10 s.
        for (int i = 0; i < 500 && (highway.received("highway/events").size() < sent + 6
                || highway.received("highway/meta").size() < 2); i++) Thread.sleep(20);
        for (JSONObject meta : highway.received("highway/meta")) {
            System.out.println("highway meta-data: " + meta.getJSONObject("meta"));
        }
        // subList(sent, size) skips the reward event printed earlier.
        for (JSONObject event : highway.received("highway/events").subList(sent, highway.received("highway/events").size())) {
            System.out.println("highway event: " + event.getString("name") + " " + event.getJSONObject("extra"));
        }

        // DLC: a two-file package served by the Highway stand-in, synced into the app's files.
        File packages = Files.createTempDirectory("dlc-packages").toFile();
        new File(packages, "season2").mkdirs();
        Files.write(new File(packages, "season2/readme.txt").toPath(), "Season 2 is here!".getBytes("UTF-8"));
        Files.write(new File(packages, "season2/levels.json").toPath(), "[\"s2-1\",\"s2-2\"]".getBytes("UTF-8"));
        DlcEndpoints.addTo(highway, packages);
        // The queue hands events from the bus subscriber to the test thread. poll blocks for up to
        // 10 s and returns null if neither event arrives.
        final LinkedBlockingQueue<Object> dlcEvents = new LinkedBlockingQueue<Object>();
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void onFinished(DLCPackageSyncFinishedEvent event) { dlcEvents.add(event); }
            @Subscribe public void onFailed(DLCPackageSyncFailedEvent event) { dlcEvents.add(event); }
        });
        DralatecDLC.getInstance().initialize();
        DralatecDLC.getInstance().startSync("season2");
        Object synced = dlcEvents.poll(10, TimeUnit.SECONDS);
        // Three outcomes are printed: failed with its message, finished, or no answer when poll
        // timed out.
        System.out.println("dlc sync of season2: " + (synced instanceof DLCPackageSyncFailedEvent
                ? "failed, " + ((DLCPackageSyncFailedEvent) synced).ErrorMessage : synced != null ? "finished" : "no answer"));
        // Lists the package's files and then reads readme.txt through the path DralatecDLC gives
        // for it.
        for (String path : DralatecDLC.getInstance().getListOfFiles("season2")) {
            System.out.println("dlc file: " + path);
        }
        File readme = new File(DralatecDLC.getInstance().getPathToFile("season2", "readme.txt"));
        System.out.println("dlc readme.txt: " + new String(Files.readAllBytes(readme.toPath()), "UTF-8"));

        // Mobile backend: its stand-in answers at the backend's name, with the game's keys.
        MbBackendStandIn backend = new MbBackendStandIn("game-app-key", "game-client-key");
        backend.start();
        try {
            // add returns the new object's id; annId is used later for the background fetch.
            String annId = backend.add("Hero", new JSONObject().put("name", "ann").put("level", 12).put("guild", "north"));
            backend.add("Hero", new JSONObject().put("name", "bob").put("level", 3).put("guild", "north"));
            backend.add("Hero", new JSONObject().put("name", "cid").put("level", 20).put("guild", "north"));
            backend.add("Hero", new JSONObject().put("name", "dee").put("level", 15).put("guild", "south"));
            NCMB.initialize(game, "game-app-key", "game-client-key");
            NCMBQuery<NCMBObject> strong = NCMBQuery.getQuery("Hero");
            // With the four heroes added, only ann (12) and cid (20) are in north above level 5.
            // Sorted by level descending, cid should print first, then ann.
            strong.whereEqualTo("guild", "north").whereGreaterThan("level", 5).orderByDescending("level");
            for (NCMBObject hero : strong.find()) {
                System.out.println("north hero above level 5: " + hero.get("name") + " (" + hero.get("level") + ")");
            }
            // A one-element array lets the anonymous callback hand its result back, since captured
            // locals must be final.
            final String[] got = new String[1];
            NCMBQuery.<NCMBObject>getQuery("Hero").getInBackground(annId, new GetCallback<NCMBObject>() {
                public void done(NCMBObject hero, NCMBException e) {
                    got[0] = e == null ? hero.get("name") + " (objectId " + hero.getObjectId() + ")" : "error " + e.getCode();
                }
            });
            // Polls up to 1000 × 10 ms, idling the main looper each round so a callback delivered
            // there can run.
            for (int i = 0; i < 1000 && got[0] == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("got in background: " + got[0]);
            // Above level 10 are ann (12), cid (20) and dee (15), so the count should be 3.
            System.out.println("heroes above level 10: " + NCMBQuery.getQuery("Hero").whereGreaterThan("level", 10).count());
        } finally {
            // The backend is stopped even when a query throws.
            backend.stop();
        }
        // Sync: the game's models and state kept in sync with the server (its Sync endpoints on the same stand-in).
        SyncEndpoints sync = SyncEndpoints.addTo(highway);
        // The server's store model adds a gem currency to the local coin-only model, giving
        // meta-data sync a change to report.
        sync.putModel("store", new JSONObject("{\"currencies\":[{\"itemId\":\"coin\"},{\"itemId\":\"gem\"}],\"goods\":[{\"itemId\":\"shield\",\"equippable\":true}]}"));
        final List<String> syncFinished = Collections.synchronizedList(new ArrayList<String>());
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(MetaDataSyncFinishedEvent e) { syncFinished.add("meta-data sync finished, updated " + e.UpdatedComponents); }
            @Subscribe public void on(StateSyncFinishedEvent e) { syncFinished.add("state sync finished, updated " + e.UpdatedComponents + ", failed " + e.FailedComponents); }
        });
        DralatecSync.getInstance().initialize(true, true);
        // Waits for both the meta-data and the state sync messages, or 10 s.
        for (int i = 0; i < 500 && syncFinished.size() < 2; i++) Thread.sleep(20);
        DralatecSync.getInstance().sendStateSyncEvent("chest_opened", new JSONObject().put("chest", "daily_chest"));
        // Waits for the live event on hotlanes/state/live, or 10 s.
        for (int i = 0; i < 500 && highway.received("hotlanes/state/live").isEmpty(); i++) Thread.sleep(20);
        for (String finished : syncFinished) System.out.println(finished);
        for (JSONObject event : highway.received("hotlanes/state/live")) {
            System.out.println("sync live event: " + event.getString("name") + " " + event.getJSONObject("extra"));
        }
        // Prints the state the server now holds for this player's UID.
        System.out.println("server state: " + sync.getState(DralatecHighway.getInstance().getDralatecUID()));
    }
}
