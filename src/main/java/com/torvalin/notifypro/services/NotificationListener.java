/*
 * Watches posted and removed notifications and, depending on preferences, either adds them to a
 * popup list held by the application object or wakes the device into a light-up screen. Each
 * posted notification passes a chain of filters (battery, master switch, persistence, priority,
 * call state, night window, app marking) before either path. In the light-up path it recounts the
 * filtered active notifications into storage, starts the light-up activity and schedules a
 * repeating alarm that restarts this service with a "repeat_until" extra, which onStartCommand
 * turns into repeatCheck or cancelAlarm. Static flags are shared with the nested battery and
 * lockscreen receivers, and a local command receiver handles clear, cancel-all and lockscreen
 * requests.
 */
package com.torvalin.notifypro.services;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppHelper;
import com.torvalin.notifypro.AppPreferences;
import com.torvalin.notifypro.LightUp;
import com.torvalin.notifypro.NotificationProxyService;
import com.torvalin.notifypro.ScreenOffReceiver;
import com.torvalin.notifypro.Storage;
import com.torvalin.notifypro.appui.MainActivity;
import com.torvalin.notifypro.presenter_wear.WearNotificationActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NotificationListener extends NotificationListenerService {
    /**
     * Chooses the branch in onNotificationPosted and skips repeatCheck work when true; removals
     * set notificationRemoved only while it is false.
     */
    public static boolean popupMode = false;
    public static boolean lockscreenEnabled = true;
    public static boolean notificationRemoved = false;
    public static boolean wearEnabled = false;
    /**
     * Written by lightUp and read by wasLitRecently, which treats anything within 200 ms of it as
     * just lit.
     */
    public static long lastLightUpTime = 0;
    /**
     * Static and created lazily once by acquireWakeLock, so all calls share one lock.
     */
    public static PowerManager.WakeLock wakeLock = null;
    /**
     * Toggled by BatteryLevelReceiver and checked only when the battery-low preference is set.
     */
    static boolean batteryLow = false;
    /**
     * Static so that the static cancelAlarm can reach them; both stay null until scheduleRepeat
     * first runs, making cancelAlarm a no-op before that.
     */
    private static PendingIntent repeatIntent;
    private static AlarmManager alarmManager;
    AppPreferences prefs;
    private CommandReceiver commandReceiver;
    private ScreenOffReceiver screenOffReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("com.torvalin.notifypro.services.MESSAGE");
        commandReceiver = new CommandReceiver();
        screenOffReceiver = new ScreenOffReceiver();
        // Commands arrive as local broadcasts with this action; both receivers registered here are
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        prefs = new AppPreferences(getApplicationContext());
        // When running in the foreground is enabled, the proxy service is started first if the
        // hide preference is set, then the foreground notification is posted.
        if (prefs.isRunForeground()) {
            if (prefs.isHideForeground()) {
                startService(new Intent(this, NotificationProxyService.class));
            }
            toggleForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            if (intent.getBooleanExtra("foreground", false)) {
                toggleForeground(intent.getBooleanExtra("foreground_val", true));
            } else if (prefs.isRepeatEnable()) {
                // A zero or absent deadline means the intent did not come from the repeat alarm.
                // Example: an alarm scheduled at time 1000 with a repeat span of 60000 carries
                // 61000; a firing at 30000 calls repeatCheck, one at 61500 cancels the alarm.
                long repeatUntil = intent.getLongExtra("repeat_until", 0);
                if (repeatUntil != 0) {
                    long currentTime = System.currentTimeMillis();
                    if (repeatUntil <= currentTime)
                        cancelAlarm();
                    else
                        repeatCheck();
                }
            }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        unregisterReceiver(screenOffReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Preferences are re-read on every post so changes take effect without restarting the
        // service.
        prefs = new AppPreferences(getApplicationContext());
        if (prefs.isDisableBatteryLow() && batteryLow)
            return;

        if (!prefs.isMasterSwitch())
            return;

        // Ongoing (non-clearable) notifications pass only when their app is marked for
        // persistence.
        if (!sbn.isClearable() && !prefs.isAppMarkedPersistence(sbn.getPackageName()))
            return;
        // Below-default priority is always dropped here, whereas countActiveNotifications keeps it
        // when the low-priority preference is on.
        if (sbn.getNotification().priority < Notification.PRIORITY_DEFAULT)
            return;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing or an ongoing call suppresses all handling.
        if (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE)
            return;
        if (prefs.isNightMode()) {
            if (AppHelper.isTimeBetween(prefs.getNightStart(), prefs.getNightEnd()))
                return;
        }

        if (shouldSkipPackage(sbn.getPackageName(), prefs.isBlacklistMode()))
            return;

        if (popupMode) {
            // Popup path: a group child whose summary is already active is dropped; stored items
            // are announced with an id of package plus notification id, e.g. "a.b" with id 7 gives
            // "a.b7".
            if (isDuplicate(sbn))
                return;
            Storage storage = (Storage) getApplication();
            storage.addNotification(sbn);

            Intent add = new Intent("com.torvalin.notifypro.ADD_OR_REMOVE_VIEW");
            add.putExtra("command", "ADD_NEW_VIEW");
            add.putExtra("uniqueId", sbn.getPackageName() + sbn.getId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(add);
        } else {
            // Light-up path only runs when the screen and lock state match the configured display
            // mode.
            if (!matchesState(prefs.getDisplayMode()))
                return;
            acquireWakeLock();
            // The count also rebuilds the stored list; when nothing survives the filters the
            // repeat alarm is cancelled instead of lighting up.
            if (countActiveNotifications() > 0) {
                lightUp();
                if (prefs.isRepeatEnable())
                    scheduleRepeat();
            } else if (prefs.isRepeatEnable())
                cancelAlarm();
        }
    }

    private void acquireWakeLock() {
        // Acquires only when the hold preference is set, and only if not already held, so repeated
        // posts do not stack acquisitions.
        if (prefs.isHoldWakelock()) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notific_sensor_check");
            }
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        }
    }

    /**
     * Applies the persistence, priority and app-marking filters to every active notification,
     * drops grouped children, replaces the storage list and returns its size.
     */
    private int countActiveNotifications() {
        ArrayList<StatusBarNotification> sbns = new ArrayList<>();
        StatusBarNotification[] notifications = getActiveNotifications();
        boolean keepLowPriority = prefs.isLowPriority();
        boolean blacklistMode = prefs.isBlacklistMode();
        for (StatusBarNotification sbn : notifications) {
            Notification notification = sbn.getNotification();
            // Because && binds tighter than ||, an entry is skipped when it is non-clearable and
            // not persistence-marked, or when it is low priority and low priority is not kept.
            if (!sbn.isClearable() && !prefs.isAppMarkedPersistence(sbn.getPackageName())
                    || (!keepLowPriority && notification.priority < Notification.PRIORITY_DEFAULT))
                continue;
            if (shouldSkipPackage(sbn.getPackageName(), blacklistMode))
                continue;
            sbns.add(sbn);
        }
        // If removeDuplicates throws, the list is stored as it stands, possibly already partly
        // trimmed since that method edits it in place.
        try {
            sbns = removeDuplicates(sbns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Storage storage = (Storage) getApplication();
        storage.setNotifications(sbns);
        return sbns.size();
    }

    public void lightUp() {
        // The time is stamped before starting the activity; FLAG_ACTIVITY_NEW_TASK is needed
        // because the start comes from a service, not an activity.
        lastLightUpTime = System.currentTimeMillis();
        Intent intent = new Intent(this, LightUp.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * In blacklist mode marked apps are skipped; otherwise the marked set is a
     * whitelist and unmarked apps are skipped.
     */
    private boolean shouldSkipPackage(String pkg, boolean blacklistMode) {
        boolean marked = prefs.isAppMarked(pkg);

        if (blacklistMode) {
            if (marked) {
                return true;
            }
        } else {
            if (marked) {
                //continue to display
            } else {
                return true;
            }
        }
        return false;
    }

    private boolean isScreenOff() {
        PowerManager powerManager;
        // isInteractive exists from API 20; older devices fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return !powerManager.isInteractive();
        } else {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return !powerManager.isScreenOn();
        }
    }

    private boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Mode 0 needs screen off or locked, 1 screen off, 2 locked, 3 both; any other value never
     * matches. Example: screen on but locked gives true for 0 and 2, false for 1 and 3.
     */
    private boolean matchesState(int mode) {
        switch (mode) {
            case 0:
                return isScreenOff() || isKeyguardLocked();
            case 1:
                return isScreenOff();
            case 2:
                return isKeyguardLocked();
            case 3:
                return isScreenOff() && isKeyguardLocked();
            default:
                return false;
        }
    }

    public void toggleForeground(boolean enable) {
        if (enable) {
            Intent intentActivity = new Intent(this, MainActivity.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the main activity.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intentActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.service_running_title))
                            .setContentText(getString(R.string.click_for_more_info))
                            .setAutoCancel(true)
                            .setContentIntent(pIntent)
                            .setOngoing(false)
                            .setSmallIcon(R.drawable.service_icon)
                            .setPriority(Notification.PRIORITY_MIN)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE);
            // Posts under id 9; disabling calls stopForeground(true), which also removes that
            // notification.
            startForeground(9, builder.build());
        } else
            stopForeground(true);
    }

    /**
     * A notification counts as duplicate when it carries a group and another active notification
     * carrying the same group is its group summary.
     */
    private boolean isDuplicate(StatusBarNotification newSbn) {
        // In conversation mode on API 20 and later, messaging apps are never treated as duplicates
        // so each message can show.
        if (prefs.isConvoMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (AppHelper.isMessagingApp(newSbn.getPackageName())) {
                    return false;
                }
            }
        }
        String tag = NotificationCompat.getGroup(newSbn.getNotification());
        if (tag == null)
            return false;
        if (NotificationCompat.isGroupSummary(newSbn.getNotification()))
            return false;

        StatusBarNotification[] activeNotifications = getActiveNotifications();
        for (StatusBarNotification sbn : activeNotifications) {
            try {
                if (NotificationCompat.isGroupSummary(sbn.getNotification())
                        && NotificationCompat.getGroup(sbn.getNotification()).equals(tag))
                    return true;
            } catch (Exception e) {
                // Any exception while reading a group, such as a summary whose group is null, ends
                // the scan with false.
                return false;
            }
        }
        return false;
    }

    private ArrayList<StatusBarNotification> removeDuplicates(ArrayList<StatusBarNotification> sbnList) {
        // In conversation mode on API 20 and later, children from messaging apps are kept even
        // when their summary is present.
        boolean shouldFilter = true;
        if (prefs.isConvoMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                shouldFilter = false;
            }
        }

        // First pass collects the group of every summary in the list.
        Set<String> tagSet = new HashSet<>();
        for (StatusBarNotification sbn : sbnList) {
            if (NotificationCompat.isGroupSummary(sbn.getNotification())) {
                tagSet.add(NotificationCompat.getGroup(sbn.getNotification()));
            }
        }
        // Second pass removes non-summary children whose group has a summary; i-- re-examines the
        // element that shifts into slot i. Example: [S(g), C1(g), C2(g), X(h)] becomes [S, X];
        // summaries are always kept.
        for (int i = 0; i < sbnList.size(); i++) {
            StatusBarNotification sbn = sbnList.get(i);
            if (!NotificationCompat.isGroupSummary(sbn.getNotification())) {
                String tag = NotificationCompat.getGroup(sbn.getNotification());
                if (tag != null && tagSet.contains(tag)) {
                    if (shouldFilter || !AppHelper.isMessagingApp(sbn.getPackageName()))
                        sbnList.remove(i--);
                }
            }
        }
        return sbnList;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal from popup storage is attempted in both modes.
        removeNotificationView(sbn);
        if (!popupMode)
            notificationRemoved = true;
    }

    private void removeNotificationView(StatusBarNotification sbn) {
        Storage storage = (Storage) getApplication();
        // The index is taken before removal and broadcast so the receiver removes the view at the
        // same position; nothing is sent when the notification was not stored.
        int index = storage.indexOfNotification(sbn);
        if (index > -1) {
            storage.removeNotificationAt(index);
            Intent remove = new Intent("com.torvalin.notifypro.ADD_OR_REMOVE_VIEW");
            remove.putExtra("index", index);
            remove.putExtra("command", "REMOVE_VIEW");
            LocalBroadcastManager.getInstance(this).sendBroadcast(remove);
        }
    }

    private boolean wasLitRecently() {
        return System.currentTimeMillis() - lastLightUpTime < 200;
    }

    private void scheduleRepeat() {
        // The alarm manager is cached in a static field for later cancelAlarm calls.
        if (alarmManager == null)
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancelling an earlier alarm first keeps a single repeating alarm active.
        if (repeatIntent != null) {
            cancelAlarm();
        }
        // The alarm restarts this service, so each firing goes through onStartCommand.
        Intent alarmIntent = new Intent(this, NotificationListener.class);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The deadline is wall-clock time, compared in onStartCommand against
        // System.currentTimeMillis, while the trigger uses elapsed realtime.
        alarmIntent.putExtra("repeat_until", System.currentTimeMillis() + prefs.getRepeatUntil());
        repeatIntent =
                PendingIntent.getService(this, 0, alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        // The first trigger comes one interval from now on the elapsed-realtime clock.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + prefs.getRepeatInterval(),
                prefs.getRepeatInterval(), repeatIntent);
    }

    /**
     * Static so it can be called without an instance; repeatIntent is kept, so a later cancel
     * targets the same pending intent.
     */
    public static void cancelAlarm() {
        if (alarmManager != null && repeatIntent != null)
            alarmManager.cancel(repeatIntent);
    }

    public void repeatCheck() {
        // Skips a firing that lands within 200 ms of a light-up.
        if (wasLitRecently())
            return;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE)
            return;
        // Unlike onNotificationPosted, the night window here cancels the alarm rather than only
        // skipping.
        if (prefs.isNightMode() && AppHelper.isTimeBetween(prefs.getNightStart(), prefs.getNightEnd())) {
            cancelAlarm();
            return;
        }

        // In popup mode or on a state mismatch nothing happens and the alarm keeps running; an
        // empty count cancels it.
        if (!popupMode && matchesState(prefs.getDisplayMode())) {
            acquireWakeLock();
            if (countActiveNotifications() > 0) {
                lightUp();
            } else {
                cancelAlarm();
            }
        }
    }

    public static class LockscreenToggleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets the static flag that LOCKSCREEN_PROTOCOL checks; other actions leave it
            // unchanged.
            if (intent.getAction().equals("NOTIFIC_LOCKSCREEN_ON")) {
                lockscreenEnabled = true;
            } else if (intent.getAction().equals("NOTIFIC_LOCKSCREEN_OFF")) {
                lockscreenEnabled = false;
            }
        }
    }

    public static class BatteryLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drives batteryLow; other actions leave it unchanged.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                batteryLow = true;
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                batteryLow = false;
            }
        }
    }

    /**
     * An inner class so it can call the service's cancel and counting methods directly.
     */
    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (command == null)
                return;
            try {
                if (command.equals("CLEAR_SBN")) {
                    // From API 21 notifications are cancelled by key; older versions use package,
                    // tag and id, with id defaulting to 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        cancelNotification(intent.getStringExtra("key"));
                    else
                        cancelNotification(intent.getStringExtra("package"), intent.getStringExtra("tag"),
                                intent.getIntExtra("id", 0));
                } else if (command.equals("CANCEL_ALL")) {
                    cancelAllNotifications();
                } else if (command.equals("LOCKSCREEN_PROTOCOL")) {
                    prefs = new AppPreferences(getApplicationContext());
                    // Requires the lockscreen preference, the static toggle, and a display theme
                    // other than the one named in the check.
                    if (prefs.isLockscreenEnabled() && lockscreenEnabled
                            && !prefs.getDisplayTheme().equals("NotifyMe legacy")) {
                        // Counting also refreshes the stored notification list as a side effect.
                        int pendingNotificationsCount = countActiveNotifications();
                        boolean onlyIfPending = prefs.isShowLsIfNotif();
                        // Equivalent to launching unless only-if-pending is set and no
                        // notification passes the filters.
                        if ((onlyIfPending && pendingNotificationsCount > 0) || !onlyIfPending) {
                            Intent lockscreenIntent = new Intent(context, WearNotificationActivity.class);
                            lockscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("turn_screen_on", false);
                            startActivity(lockscreenIntent);
                        }
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException from these calls is printed and the command is otherwise
                // dropped.
                e.printStackTrace();
            }
        }
    }
}
