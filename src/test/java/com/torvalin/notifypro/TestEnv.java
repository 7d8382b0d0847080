/*
 * Gives the tests one set of helpers over the Robolectric application. They write settings into
 * the file the app reads, build notifications and hand them to a listener as active ones, and
 * control the emulated screen, device admin, keyguard and main-looper clock. Tests call reset in
 * setup so the notification list and listener fields start the same in every test.
 */
package com.torvalin.notifypro;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.admin.DeviceAdmin;
import com.torvalin.notifypro.services.NotificationListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app's settings, notifications as the system posts them, time. */
public final class TestEnv {

    public static Storage app() {
        // The cast holds because the app's application class is Storage, which the tests use both
        // as the context and as the notification store.
        return (Storage) RuntimeEnvironment.getApplication();
    }

    /** Clears what the app keeps in static fields between runs in one sandbox. */
    public static void reset() {
        app().setNotifications(new ArrayList<StatusBarNotification>());
        NotificationListener.popupMode = false;
        NotificationListener.notificationRemoved = false;
        NotificationListener.lockscreenEnabled = true;
        NotificationListener.lastLightUpTime = 0;
        NotificationListener.wakeLock = null;
    }

    public static void set(String key, Object value) {
        // Uses the same file name and multi-process mode as SettingsActivity, so what is written
        // here is what AppPreferences reads.
        SharedPreferences.Editor editor = app().getSharedPreferences("DEFAULT_PREFS", Context.MODE_MULTI_PROCESS).edit();
        // Only Boolean and String values are handled; any other type throws ClassCastException on
        // the String cast.
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, (String) value);
        // commit writes synchronously, so a read right after sees the value.
        editor.commit();
    }

    public static AppPreferences prefs() {
        return new AppPreferences(app());
    }

    public static Notification.Builder note(String title) {
        // Android rejects a notification that has no small icon when it is posted; the content
        // text is derived from the title.
        return new Notification.Builder(app()).setSmallIcon(R.drawable.statusbar_icon)
                .setContentTitle(title).setContentText(title + " text");
    }

    /** Adds the notification to the listener's active ones and returns it as the system hands it. */
    public static StatusBarNotification active(NotificationListener listener, String pkg, int id, Notification n) {
        // The key the shadow returns is what getActiveNotifications needs to give back the
        // StatusBarNotification the listener would receive.
        String key = shadowOf(listener).addActiveNotification(pkg, id, n);
        return listener.getActiveNotifications(new String[]{key})[0];
    }

    public static NotificationListener listener() {
        // create() runs the service's onCreate without binding it.
        return Robolectric.buildService(NotificationListener.class).create().get();
    }

    public static void screenOff() {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
    }

    public static void screenOn() {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
    }

    public static void admin() {
        // Marks DeviceAdmin active in the shadow policy manager, as if the user had granted it.
        shadowOf(policy()).setActiveAdmin(new ComponentName(app(), DeviceAdmin.class));
    }

    public static boolean isAdmin() {
        return policy().isAdminActive(new ComponentName(app(), DeviceAdmin.class));
    }

    private static DevicePolicyManager policy() {
        return (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean locked() {
        return ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public static void idle(long millis) {
        // Advances the main-looper clock by the given time and runs every task due by then; 0 runs
        // only what is due now.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
