/*
 * Tests how the notification listener handles each posted notification: whether it is stored and
 * counted, whether LightUp is started to wake the screen, and which settings and phone, battery
 * and screen states hold it back. Each test starts from TestEnv.reset with the screen off and a
 * TestEnv listener, and posts notifications through onNotificationPosted. Results are read from
 * the next started activity, the app's counters, local broadcasts, scheduled alarms and foreground
 * ids. Settings go through TestEnv.set or the prefs object. Some tests drive the listener directly
 * through onStartCommand or broadcast intents.
 */
package com.torvalin.notifypro.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.torvalin.notifypro.LightUp;
import com.torvalin.notifypro.NotificationProxyService;
import com.torvalin.notifypro.TestEnv;
import com.torvalin.notifypro.appui.settings.SettingsActivity;
import com.torvalin.notifypro.presenter_wear.WearNotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    private NotificationListener listener;

    @Before
    public void setUp() {
        TestEnv.reset();
        TestEnv.screenOff();
        // The screen is turned off before the listener exists, so posts are judged as on a dark
        // device.
        listener = TestEnv.listener();
    }

    private StatusBarNotification post(String pkg, int id, Notification notification) {
        // The same sbn is returned so that tests can remove it later through
        // onNotificationRemoved.
        StatusBarNotification sbn = TestEnv.active(listener, pkg, id, notification);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    private Intent started() {
        // Takes the next queued activity intent from the application shadow, or null if none is
        // queued, so each start is seen only once.
        return shadowOf(TestEnv.app()).getNextStartedActivity();
    }

    private boolean woke(String pkg, Notification notification) {
        // Always uses id 1, so repeated calls for the same package post under the same id.
        post(pkg, 1, notification);
        Intent intent = started();
        // Returns true only when the post started LightUp. A null intent or any other activity
        // counts as no wake.
        return intent != null && intent.getComponent().getClassName().equals(LightUp.class.getName());
    }

    private List<Intent> localBroadcasts(String action) {
        final List<Intent> received = new ArrayList<>();
        // The receiver is registered at once and fills the returned list as broadcasts arrive, so
        // this must be called before the posts it is meant to catch.
        LocalBroadcastManager.getInstance(TestEnv.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private static String minutesFromNow(int minutes) {
        // Minutes are converted to milliseconds as a long, so -60 gives the local HH:mm of an hour
        // ago. Across midnight the start time reads later than the end time.
        return new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis() + minutes * 60000L);
    }

    @Test
    public void newNotificationIsStoredCountedAndLightsUp() {
        assertTrue(woke("com.example.chat", TestEnv.note("Hi").build()));
        assertEquals(1, TestEnv.app().getCount());
        // One post counts once in both the current count and the saved count.
        assertEquals(1, TestEnv.app().getSavedCount());
    }

    @Test
    public void filtersKeepTheScreenOff() {
        TestEnv.prefs().setMasterSwitch(false);
        // Each check turns off one path and restores it before the next, so only one filter holds
        // back each post.
        assertFalse(woke("com.example.a", TestEnv.note("master off").build()));
        TestEnv.prefs().setMasterSwitch(true);

        // Ongoing and low-priority notifications do not wake the screen.
        assertFalse(woke("com.example.b", TestEnv.note("ongoing").setOngoing(true).build()));
        assertFalse(woke("com.example.c", TestEnv.note("low").setPriority(Notification.PRIORITY_LOW).build()));

        TelephonyManager telephony = (TelephonyManager) TestEnv.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing phone holds back the wake, and the call state is reset to idle right after.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(woke("com.example.d", TestEnv.note("call").build()));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        TestEnv.set("night_mode", true);
        // The night window runs from an hour ago to an hour ahead, so the current time falls
        // inside it.
        TestEnv.set("night_start", minutesFromNow(-60));
        TestEnv.set("night_end", minutesFromNow(60));
        assertFalse(woke("com.example.e", TestEnv.note("night").build()));
        TestEnv.set("night_mode", false);

        TestEnv.prefs().setAppMarked("com.example.f", true);
        assertFalse(woke("com.example.f", TestEnv.note("blacklisted").build()));
        // With blacklist mode off, the marked list acts as a whitelist: an unmarked app stays dark
        // and the marked one wakes.
        TestEnv.prefs().setBlacklistMode(false);
        assertFalse(woke("com.example.g", TestEnv.note("not whitelisted").build()));
        assertTrue(woke("com.example.f", TestEnv.note("whitelisted").build()));
        TestEnv.prefs().setBlacklistMode(true);

        // Display mode "2" keeps the screen off in this state, and so does the unrecognised value
        // "9".
        TestEnv.set("display_mode", "2");
        assertFalse(woke("com.example.h", TestEnv.note("not locked").build()));
        TestEnv.set("display_mode", "9");
        assertFalse(woke("com.example.h", TestEnv.note("unknown mode").build()));
    }

    @Test
    public void ongoingNotificationsWakeOnlyForPersistentApps() {
        // Marking an app for persistence lets its ongoing notification wake the screen. The music
        // player package wakes even without a mark.
        TestEnv.prefs().setAppMarkedPersistence("com.example.nav", true);
        assertTrue(woke("com.example.nav", TestEnv.note("route").setOngoing(true).build()));
        assertTrue(woke("com.spotify.music", TestEnv.note("song").setOngoing(true).build()));
    }

    @Test
    public void groupChildrenUnderASummaryAreDroppedExceptMessagingApps() {
        post("com.example.mail", 1, TestEnv.note("summary").setGroup("inbox").setGroupSummary(true).build());
        // A child under a summary in the same group is dropped, so the mail group counts once.
        post("com.example.mail", 2, TestEnv.note("child").setGroup("inbox").build());
        assertEquals(1, TestEnv.app().getCount());
        post("com.whatsapp", 3, TestEnv.note("chat summary").setGroup("chat").setGroupSummary(true).build());
        // The messaging package keeps both its summary and its child, which brings the count to 3.
        post("com.whatsapp", 4, TestEnv.note("message").setGroup("chat").build());
        assertEquals(3, TestEnv.app().getCount());
    }

    @Test
    public void popupModeAddsAndRemovesViewsLive() {
        List<Intent> views = localBroadcasts("com.torvalin.notifypro.ADD_OR_REMOVE_VIEW");
        // With popup mode set, posts go to the open views as local broadcasts instead of starting
        // LightUp.
        NotificationListener.popupMode = true;
        StatusBarNotification sbn = post("com.example.chat", 7, TestEnv.note("live").build());
        post("com.example.mail", 1, TestEnv.note("summary").setGroup("inbox").setGroupSummary(true).build());
        post("com.example.mail", 2, TestEnv.note("duplicate").setGroup("inbox").build());
        TestEnv.idle(0);
        assertNull(started());
        // Only two view broadcasts arrive, because the grouped child under its summary is dropped.
        assertEquals(2, views.size());
        assertEquals("ADD_NEW_VIEW", views.get(0).getStringExtra("command"));
        // The unique id is the package name followed by the notification id.
        assertEquals("com.example.chat7", views.get(0).getStringExtra("uniqueId"));

        listener.onNotificationRemoved(sbn);
        TestEnv.idle(0);
        // Removal sends a third broadcast, a REMOVE_VIEW with index 1, and the count drops to 1.
        assertEquals("REMOVE_VIEW", views.get(2).getStringExtra("command"));
        assertEquals(1, views.get(2).getIntExtra("index", -1));
        assertEquals(1, TestEnv.app().getCount());
    }

    @Test
    public void repeatRemindsUntilTheSetTimeAndStopsWhenCleared() {
        TestEnv.set("repeat_enable", true);
        AlarmManager alarms = (AlarmManager) TestEnv.app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(woke("com.example.chat", TestEnv.note("remind").build()));
        // With repeat on, the first wake schedules one alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // A tick whose "repeat_until" lies one minute (60000 ms) ahead.
        Intent tick = new Intent().putExtra("repeat_until", System.currentTimeMillis() + 60000);
        // The static last light-up time is zeroed before each tick, so the earlier wake does not
        // affect it.
        NotificationListener.lastLightUpTime = 0;
        listener.onStartCommand(tick, 0, 1);
        assertEquals(LightUp.class.getName(), started().getComponent().getClassName());
        // Once all notifications are cleared, the same tick starts nothing and removes the alarm.
        listener.cancelAllNotifications();
        NotificationListener.lastLightUpTime = 0;
        listener.onStartCommand(tick, 0, 2);
        assertNull(started());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        assertTrue(woke("com.example.chat", TestEnv.note("remind again").build()));
        // A "repeat_until" that has already passed also starts nothing and leaves no alarm.
        listener.onStartCommand(new Intent().putExtra("repeat_until", System.currentTimeMillis() - 1), 0, 3);
        assertNull(started());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void foregroundModeStartsTheProxyThatHidesItsNotification() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Turning on "run_foreground" in settings stores the preference and queues a start of the
        // listener service, whose intent is fed to onStartCommand below.
        settings.findPreference("run_foreground").performClick(settings.getPreferenceScreen());
        assertTrue(TestEnv.prefs().isRunForeground());
        listener.onStartCommand(shadowOf(TestEnv.app()).getNextStartedService(), 0, 1);
        // The listener goes foreground with notification id 9.
        assertEquals(9, shadowOf(listener).getLastForegroundNotificationId());

        TestEnv.set("hide_foreground", true);
        // A listener created with "hide_foreground" on goes foreground under the same id and
        // starts the proxy service.
        NotificationListener foreground = TestEnv.listener();
        assertEquals(9, shadowOf(foreground).getLastForegroundNotificationId());
        Intent proxy = shadowOf(TestEnv.app()).getNextStartedService();
        assertEquals(NotificationProxyService.class.getName(), proxy.getComponent().getClassName());

        // The proxy is driven from the intent the listener queued. It also goes foreground with id
        // 9 and stops itself within 2000 of idle time.
        ServiceController<NotificationProxyService> controller = Robolectric.buildService(NotificationProxyService.class, proxy).create().startCommand(0, 1);
        assertEquals(9, shadowOf(controller.get()).getLastForegroundNotificationId());
        TestEnv.idle(2000);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void screenOffOpensTheLockscreenPresenterWhenOn() {
        TestEnv.prefs().setLockscreenEnabled(true);
        // With the lockscreen on, screen off opens the wear presenter with "turn_screen_on" false.
        // The default of true in the check means a missing extra would fail.
        TestEnv.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestEnv.idle(0);
        Intent presenter = started();
        assertEquals(WearNotificationActivity.class.getName(), presenter.getComponent().getClassName());
        assertFalse(presenter.getBooleanExtra("turn_screen_on", true));

        // When set to show only with notifications, nothing opens, since none were posted.
        TestEnv.prefs().setShowLsIfNotif(true);
        TestEnv.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestEnv.idle(0);
        assertNull(started());

        TestEnv.prefs().setShowLsIfNotif(false);
        // "NOTIFIC_LOCKSCREEN_OFF" stops the presenter from opening on screen off until
        // "NOTIFIC_LOCKSCREEN_ON" is sent.
        TestEnv.app().sendBroadcast(new Intent("NOTIFIC_LOCKSCREEN_OFF"));
        TestEnv.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestEnv.idle(0);
        assertNull(started());
        TestEnv.app().sendBroadcast(new Intent("NOTIFIC_LOCKSCREEN_ON"));
        TestEnv.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestEnv.idle(0);
        assertNotNull(started());
    }

    @Test
    public void lowBatteryPausesWakingUntilOkay() {
        // A low battery broadcast holds back waking until a battery okay broadcast is received.
        TestEnv.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        TestEnv.idle(0);
        assertFalse(woke("com.example.chat", TestEnv.note("low battery").build()));
        TestEnv.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        TestEnv.idle(0);
        assertTrue(woke("com.example.chat", TestEnv.note("battery okay").build()));
    }
}
