/*
 * Puts the service in the foreground with a minimum-priority notification under id 9, then stops
 * it two seconds after each start command. toggleForeground(true) builds and posts the
 * notification that opens MainActivity when tapped; the Handler posted in onStartCommand calls
 * stopSelf, which ends the service and drops the foreground notification.
 */
package com.torvalin.notifypro;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.appui.MainActivity;

public class NotificationProxyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        toggleForeground(true);
        // The Handler uses the main looper; stopSelf without a start id stops the service even if
        // newer start commands arrived within the two seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 2000);
        return super.onStartCommand(intent, flags, startId);
    }

    public void toggleForeground(boolean add) {
        if (add) {
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(
                    this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setContentTitle("Notific Service proxy")
                            .setContentText("Notification disappearing in 1..2..")
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setOngoing(false)
                            .setSmallIcon(R.drawable.service_icon).setPriority(NotificationCompat.PRIORITY_MIN).setCategory(NotificationCompat.CATEGORY_SERVICE);
            Notification note = builder.build();
            // The fixed id 9 means repeated calls replace the same notification rather than adding
            // more.
            startForeground(9, note);
        } else {
            stopForeground(true);
        }
    }
}
