/*
 * Shows the stored status bar notifications in a NotificationDialog above the lock screen, turning
 * the screen on unless the launching intent says otherwise. onCreate reads the list from the
 * Storage application object, builds the dialog and fills it with one inflated RemoteViews page
 * per notification. onResume and onPause register and unregister a local broadcast receiver and
 * toggle NotificationListener.popupMode and the dialog timer together. The receiver removes one
 * page or rebuilds all of them, and onResume also rebuilds when
 * NotificationListener.notificationRemoved was set while the activity was paused. Cancelling the
 * dialog finishes the activity.
 */
package com.torvalin.notifypro.presenter;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppHelper;
import com.torvalin.notifypro.AppPreferences;
import com.torvalin.notifypro.Storage;
import com.torvalin.notifypro.services.NotificationListener;

import java.util.ArrayList;

public class NotificationActivity extends Activity {

    NotificationDialog dialog;
    /**
     * Whatever list Storage.getNotifications returns; showNotifications walks it by index, so page
     * i shows entry i.
     */
    ArrayList<StatusBarNotification> notifications;
    /**
     * Kept between calls: buildNotificationView overwrites it for each notification and only the
     * last one built stays here.
     */
    RemoteViews remoteViews;
    AppPreferences settings;
    View parentView;
    CommandReceiver receiver;

    protected void onCreate(Bundle savedInstanceState) {

        // Turn the screen on unless turn_screen_on is set to false,
        // and keep it on for a while
        if (getIntent().getExtras().getBoolean("turn_screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Show this activity above the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Preferences, layout and the stored list must be ready before setupDialog and
        // showNotifications use them below.
        super.onCreate(savedInstanceState);
        settings = new AppPreferences(getApplicationContext());
        setContentView(R.layout.activity_legacy);
        parentView = findViewById(R.id.legacy_parent);
        notifications = ((Storage) getApplication()).getNotifications();
        if (settings.isLockOrientation())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Cleared here so that only removals reported after this point make onResume rebuild the
        // pages.
        NotificationListener.notificationRemoved = false;

        setupDialog();
        showNotifications();
        if (settings.isBlurBg())
            applyBackground();

        // Created here but registered only in onResume and unregistered in onPause, so commands
        // arrive only while the activity is in front.
        receiver = new CommandReceiver();

        // The keep-screen-on flag is dropped 500 ms before the helper timeout, or after 500 ms
        // when there is no timeout: a timeoutMillis of 10000 gives 9500 ms, and 0 gives 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }, dialog.helper.timeoutMillis == 0 ? 500L : dialog.helper.timeoutMillis - 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wake task runs only when the setting is on and the listener's wake lock exists and
        // is currently held.
        if (settings.isHoldWakelock() && NotificationListener.wakeLock != null && NotificationListener.wakeLock.isHeld())
            new AppHelper.ScreenWakeTask().execute(this);

        // cancel notification when an incoming call is ringing
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        // Any non-idle call state, ringing or off-hook, closes the popup; returning early skips
        // the receiver registration and popupMode below.
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            finish(); // close dialog
            return;
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.torvalin.notifypro.ADD_OR_REMOVE_VIEW"));
        NotificationListener.popupMode = true;
        // Restarted on each resume and cancelled in onPause, so the timer only runs while the
        // dialog is visible.
        dialog.helper.restartTimer();

        if (NotificationListener.notificationRemoved) {
            setupDialog();
            showNotifications();
            NotificationListener.notificationRemoved = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(NotificationActivity.this).unregisterReceiver(receiver);
        NotificationListener.popupMode = false;
        dialog.helper.cancelTimer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dismissing here keeps the dialog window from outliving its activity.
        if (dialog != null) dialog.dismiss();
    }

    private void applyBackground() {
        // Waits for the first pre-draw, when parentView has its size, and removes itself at once
        // so the blurred wallpaper is set only once; returning true lets that frame draw.
        parentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                parentView.getViewTreeObserver().removeOnPreDrawListener(this);
                AppHelper.setBlurredWallpaper
                        (NotificationActivity.this, (ImageView) findViewById(R.id.img_bg));
                return true;
            }
        });
    }

    private void setupDialog() {
        // The dialog is created once and reused on later rebuilds; the cancel listener is set
        // again on every call.
        if (dialog == null) dialog = new NotificationDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    private void showNotifications() {
        // Showing first runs the dialog's onCreate, which creates the pager and adapter that
        // resetViews and addNotificationView need.
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Transparency is a percentage: a setting of 30 gives a dim amount of (100 - 30) / 100 =
        // 0.7.
        lp.dimAmount = (100 - settings.getBgTransparency()) / 100f;
        dialog.getWindow().setAttributes(lp);
        // Existing pages are cleared before re-adding, so repeated rebuilds never duplicate pages.
        dialog.resetViews();
        // The null check in the loop condition turns a null list into an empty dialog; a failing
        // entry is removed from storage and the same index is tried again.
        for (int i = 0; notifications != null && i < notifications.size(); i++) {
            try {
                StatusBarNotification n = notifications.get(i);
                View layoutView = buildNotificationView(n);
                dialog.addNotificationView(layoutView, getNotificationIcon(this, n));
            } catch (Exception e) {
                // removes broken notification
                ((Storage) getApplicationContext()).removeNotificationAt(i);
                // fix index as the current one is removed
                i--;
            }
        }
    }

    private View buildNotificationView(StatusBarNotification notification) {
        boolean showExpanded = settings.isShowExpanded();

        Notification notificationVersion;
        // For a package marked private, a placeholder with generic text and the privacy icon
        // replaces the notification, keeping only its content intent and time.
        if (settings.isAppMarkedPrivacy(notification.getPackageName())) {
            //apply privacy
            notificationVersion =
                    new Notification.Builder(this)
                            .setContentTitle(getString(R.string.new_notification))
                            .setContentText(getString(R.string.content_not_shown))
                            .setSmallIcon(R.drawable.privacy_icon)
                            .setContentIntent(notification.getNotification().contentIntent)
                            .setWhen(notification.getNotification().when).build();
        } else {
            notificationVersion = notification.getNotification();
        }

        if (showExpanded)
            remoteViews = notificationVersion.bigContentView;
        // With expanded mode on, the big view is used when present and the normal content view
        // otherwise; if both are null, apply throws and showNotifications drops the entry.
        if (remoteViews == null || !showExpanded) remoteViews = notificationVersion.contentView;

        return remoteViews.apply(this, null);
    }

    /**
     * The icon id belongs to the posting package, so it is resolved against that package's
     * resources; the result is null when the package context can't be made or the resource is
     * missing.
     */
    public static Drawable getNotificationIcon(Context context, StatusBarNotification notification) {
        Context packageContext = getPackageContext(context, notification);
        if (packageContext != null) {
            try {
                return packageContext.getResources().getDrawable(notification.getNotification().icon);
            } catch (Resources.NotFoundException nfe) {
                //fail silently if not found
            }
        }
        return null; //no icon
    }

    /**
     * Returns null when the package context can't be created, for example when the package is not
     * installed.
     */
    public static Context getPackageContext(Context context, StatusBarNotification notification) {
        Context packageContext = null;
        try {
            packageContext = context.createPackageContext(notification.getPackageName(), Context.CONTEXT_RESTRICTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageContext;
    }

    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");

            if (command != null && command.equals("REMOVE_VIEW")) {
                // A missing index arrives as -1; force false makes an empty dialog take the
                // passive cancel path rather than locking the screen.
                int index = intent.getIntExtra("index", -1);
                if (dialog != null) dialog.removeView(index, false);
            } else if (command != null && command.equals("ADD_NEW_VIEW")) {
                try {
                    // A new notification rebuilds every page from the stored list rather than
                    // appending one.
                    setupDialog();
                    showNotifications();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
