/*
 * Robolectric tests for three game plugins, run against the stub Unity activity. The tests cover
 * the country lookup, scheduled local notifications and the image picker. Each test starts a fresh
 * activity and publishes it as the Unity current activity first. The plugins are then driven only
 * through their static entry points, and the tests check what lands in the shadow AlarmManager,
 * NotificationManager and started activities.
 */
package com.torvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talrivio.camrollsupport.CamRollSupport;
import com.talrivio.camrollsupport.CamRollSupportActivity;
import com.torvebex.languagechecker.checker;
import com.torvebex.localnotifyplugin.localNotification;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class GamePluginsTest {
    private Activity game;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // This stands in for the engine setting the activity before any plugin call.
        // sendNotification and getCountry take no context of their own.
        UnityPlayer.currentActivity = game;
        alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void countryIsTheDefaultLocales() {
        // The default locale stays changed for any later test in the same JVM. Locale.KOREA
        // carries the country code "KR".
        Locale.setDefault(Locale.KOREA);
        assertEquals("KR", checker.getCountry());
    }

    @Test
    public void firedAlarmPostsTheNotificationThatOpensTheApp() {
        localNotification.sendNotification("Energy full", "Come back and play", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // A 60 s delay is 60000 ms. Requiring only 59000 ms past a clock read taken after
        // scheduling leaves a second of slack for time passing between the two.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 59000);

        shadowOf(alarms).fireAlarm(alarm);
        // Runs whatever the fired alarm posted to the main thread, so the notification exists
        // before it is counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Energy full", shadowOf(posted).getContentTitle());
        assertEquals("Come back and play", shadowOf(posted).getContentText());
        // The notification's icon is expected to be the application's own icon from its
        // ApplicationInfo.
        assertEquals(game.getApplicationInfo().icon, posted.icon);
        // The tap intent is read back from the PendingIntent and must target the launcher
        // activity, so tapping reopens the game.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void eachNotificationKeepsItsOwnAlarmUntilCleared() {
        localNotification.sendNotification("Energy full", "Come back and play", 60);
        localNotification.sendNotification("Chest ready", "Open it now", 120);
        // Two scheduled alarms are expected. If the second call replaced the first, only one title
        // would be posted and the list check below would fail.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            shadowOf(alarms).fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<String>();
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            titles.add(shadowOf(posted).getContentTitle().toString());
        }
        // Sorting keeps the check independent of the order in which the notification manager
        // returns the posted notifications.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Chest ready", "Energy full"), titles);

        localNotification.sendNotification("Energy full", "Come back and play", 60);
        localNotification.sendNotification("Chest ready", "Open it now", 120);
        // Both alarms scheduled just above must be gone after one clear, not only the last one.
        localNotification.clearNotification();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void imageSelectorHandsBackThePickedImageOrTheCancel() {
        CamRollSupportActivity.ShowImageSelector(game);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(CamRollSupport.class.getName(), started.intent.getComponent().getClassName());
        // Request code 1 is the code the picker's result is expected to come back under.
        assertEquals(1, started.requestCode);

        Uri image = Uri.parse("content://media/external/images/media/7");
        // The helper builds a new picker for each outcome, so the OK and cancel cases do not share
        // state.
        ShadowActivity picked = pick(started.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        assertEquals(image, picked.getResultIntent().getData());
        assertEquals(Activity.RESULT_CANCELED, pick(started.intent, Activity.RESULT_CANCELED, null).getResultCode());
    }

    private ShadowActivity pick(Intent start, int resultCode, Intent data) {
        // The picker is launched with the exact intent ShowImageSelector started, as the system
        // would launch it.
        CamRollSupport picker = Robolectric.buildActivity(CamRollSupport.class, start).setup().get();
        // On setup the picker is expected to open a system chooser for any image type straight
        // away.
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // Delivers the chooser's outcome to the picker as the system result for that request.
        shadowOf(picker).receiveResult(request, resultCode, data);
        // The picker is expected to pass the result on and finish. Its shadow is returned so the
        // caller can read the result code and intent it set.
        assertTrue(picker.isFinishing());
        return shadowOf(picker);
    }
}
