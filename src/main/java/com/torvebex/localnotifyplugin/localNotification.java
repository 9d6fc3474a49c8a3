package com.torvebex.localnotifyplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class localNotification  {

    // The request codes of the alarms set since the last clear are 0 up to this count.
    private static final String PREFS = "localNotification";
    private static final String REQUEST_CODES = "requestCodes";


    public static void sendNotification(String title, String msg, int remainSec){
        Log.i("Unity", "SendNotificationStart" );
        //현재 엑티비티
        Activity currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity.getApplicationContext();

        // Build intent for the notification receiver
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("MESSAGE", msg);

        // Create PendingIntent; this needs to be unique or it will update instead of create
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int requestCode = prefs.getInt(REQUEST_CODES, 0);
        prefs.edit().putInt(REQUEST_CODES, requestCode + 1).commit();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis()); // set start to current

        //지정 초 이후 알람 등록
        cal.add(Calendar.SECOND, remainSec);


        // Build an alarm manager intent that will be triggered at the requested time
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at that wall-clock time.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

        Log.i("Unity", "SendNotificationSetEnd " + context.hashCode());


    }

    //알람 리셋
    public static void clearNotification(){
        //현재 엑티비티
        Activity currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity.getApplicationContext();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The intent must match the one built in sendNotification (same component, same request
        // code) for cancel to find the alarm; extras are not compared.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (int requestCode = 0; requestCode < prefs.getInt(REQUEST_CODES, 0); requestCode++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pendingIntent);
        }
        prefs.edit().putInt(REQUEST_CODES, 0).commit();
    }
}
