package com.torvebex.localnotifyplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {

    //Listener
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Unity", "check start ");

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Log.i("Unity", "check intent_app1 " + context.getPackageName());
        // This throws if the package has no launch intent, before any notification is built.
        Log.i("Unity", "check intent_app2 " + launchIntent.toString());




        String title = intent.getStringExtra("TITLE");
        String message = intent.getStringExtra("MESSAGE");


        //Notification ID 제작
        int notificationId = (int) ( Math.random() * 10000 ) + 1;       // 1 ~ 10000 까지.

        // Every notification opens the same launch intent, so FLAG_UPDATE_CURRENT keeps the tap
        // action of older notifications working.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.i("Unity", "check pendingIntent " + pendingIntent.toString());

        //현 앱의 아이콘 가져오기
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo appinfo = null;
        try{
            appinfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without ApplicationInfo there is no icon to use, so no notification is shown.
            return; //app info 없을시 진행 X
        }
        int iconID = appinfo.icon;
        // The launcher icon doubles as the large icon; decodeResource returns null for drawables
        // it cannot decode as a bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconID);

        //Builder 생성
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);                             //알림 클릭 시 실행할 인텐트
        builder.setTicker(title);                          //상태바 메세지
        builder.setSmallIcon(iconID);                                       //해당 아이콘 등록
        builder.setContentTitle(title);                      //메세지 바 그자체 타이틀
        builder.setContentText(message);                                          //메세지 바 그자체의 메세지
        builder.setLargeIcon(bitmap);                                   //LargeIcon 설정
        builder.setWhen(System.currentTimeMillis());                                    //Stamp 시간
        // DEFAULT_ALL turns on the default sound, vibration and light together.
        builder.setDefaults(Notification.DEFAULT_ALL);        // Light, 진동, 사운드 모두 사용하도록 설정
        builder.setAutoCancel(true);            // 클릭 시 알림 자동 제거


        Log.i("Unity", "check builder " +builder.toString());
        //매니저의 엑티비티 함수내에 진입후 노티피케이션
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());

        Log.i("Unity", "check NotificationManager completed");
    }
}
