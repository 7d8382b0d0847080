package com.torvalin.notifypro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Registered by NotificationListener for screen-off; asks the listener to open the lockscreen
 * presenter, which it does only when lockscreen mode is on.
 */
public class ScreenOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener's local receiver reads the "command" extra. A LocalBroadcastManager
        // broadcast never leaves this process.
        Intent command = new Intent("com.torvalin.notifypro.services.MESSAGE");
        command.putExtra("command", "LOCKSCREEN_PROTOCOL");
        LocalBroadcastManager.getInstance(context).sendBroadcast(command);
    }
}
