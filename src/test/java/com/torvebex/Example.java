package com.torvebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.talrivio.camrollsupport.CamRollSupportActivity;
import com.torvebex.languagechecker.checker;
import com.torvebex.localnotifyplugin.localNotification;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import com.calralix.cloud.mb.GetCallback;
import com.calralix.cloud.mb.NCMB;
import com.calralix.cloud.mb.NCMBException;
import com.calralix.cloud.mb.NCMBObject;
import com.calralix.cloud.mb.NCMBQuery;
import standin.MbBackendStandIn;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the game does with these plugins, run on Robolectric's Android: mvn -q test -Dtest=Example */
@RunWith(AppTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The engine hands the plugins its activity.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = game;

        System.out.println("country: " + checker.getCountry());

        localNotification.sendNotification("Energy full", "Come back and play", 5);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        System.out.println("alarm set for " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s from now");
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText());
        }

        localNotification.sendNotification("Chest ready", "Open it now", 60);
        localNotification.clearNotification();
        System.out.println("alarm after clearNotification: " + shadowOf(alarms).peekNextScheduledAlarm());

        CamRollSupportActivity.ShowImageSelector(game);
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("image selector: " + picker.intent.getComponent().getClassName() + ", request code " + picker.requestCode);

        // Mobile backend: its stand-in answers at the backend's name, with the game's keys.
        MbBackendStandIn backend = new MbBackendStandIn("game-app-key", "game-client-key");
        backend.start();
        try {
            String annId = backend.add("Hero", new JSONObject().put("name", "ann").put("level", 12).put("guild", "north"));
            backend.add("Hero", new JSONObject().put("name", "bob").put("level", 3).put("guild", "north"));
            backend.add("Hero", new JSONObject().put("name", "cid").put("level", 20).put("guild", "north"));
            backend.add("Hero", new JSONObject().put("name", "dee").put("level", 15).put("guild", "south"));
            NCMB.initialize(game, "game-app-key", "game-client-key");
            NCMBQuery<NCMBObject> strong = NCMBQuery.getQuery("Hero");
            strong.whereEqualTo("guild", "north").whereGreaterThan("level", 5).orderByDescending("level");
            for (NCMBObject hero : strong.find()) {
                System.out.println("north hero above level 5: " + hero.get("name") + " (" + hero.get("level") + ")");
            }
            final String[] got = new String[1];
            NCMBQuery.<NCMBObject>getQuery("Hero").getInBackground(annId, new GetCallback<NCMBObject>() {
                public void done(NCMBObject hero, NCMBException e) {
                    got[0] = e == null ? hero.get("name") + " (objectId " + hero.getObjectId() + ")" : "error " + e.getCode();
                }
            });
            for (int i = 0; i < 1000 && got[0] == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("got in background: " + got[0]);
            System.out.println("heroes above level 10: " + NCMBQuery.getQuery("Hero").whereGreaterThan("level", 10).count());
        } finally {
            backend.stop();
        }
    }
}
