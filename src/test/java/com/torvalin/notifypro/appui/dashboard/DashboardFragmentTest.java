/*
 * Drives the main activity's dashboard under Robolectric and checks how its status rows read and
 * how they react to taps. Each test first seeds shared state through TestEnv, system settings or
 * shadowed services, and only then calls launch, because the rows are filled when the activity is
 * set up. Clicks and long clicks on the row layouts are then checked against the texts shown, the
 * stored preferences, the dialogs shown and the activities started.
 */
package com.torvalin.notifypro.appui.dashboard;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.app.admin.DevicePolicyManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.TestEnv;
import com.torvalin.notifypro.appui.MainActivity;
import com.torvalin.notifypro.services.NotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Runs before every test, so the state each test seeds starts from TestEnv's baseline and
        // not from an earlier test.
        TestEnv.reset();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so the dashboard views
        // exist when findViewById is called. TestEnv.idle(0) follows so that work posted during
        // setup can run before the assertions.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.idle(0);
    }

    private String text(int id) {
        // Assumes the id names a TextView in the activity's current layout. Any other view type
        // fails with a ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAccessAndRunningListenerAndOpensListenerSettings() {
        // The value uses the "package/class" form of a flattened component name, which is how the
        // system stores this secure setting, so the app sees its listener as granted.
        Settings.Secure.putString(TestEnv.app().getContentResolver(), "enabled_notification_listeners",
                TestEnv.app().getPackageName() + "/" + NotificationListener.class.getName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(TestEnv.app(), NotificationListener.class);
        // Lists the listener among the running services so the dashboard reports it as active. The
        // next test leaves this out and gets the inactive text.
        shadowOf((ActivityManager) TestEnv.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        launch();
        assertEquals(activity.getString(R.string.notif_access_grant), text(R.id.permissionText));
        assertEquals(activity.getString(R.string.service_active), text(R.id.runningText));
        assertEquals(activity.getString(R.string.working_correct), text(R.id.runningHelp));
        activity.findViewById(R.id.permLayout).performClick();
        // getNextStartedActivity removes the intent from the queue, so this sees only what the
        // permission row click started.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutListenerPointsToRunInForeground() {
        // Access is granted here as well, so the missing running service is the only thing that
        // separates this case from the first test.
        Settings.Secure.putString(TestEnv.app().getContentResolver(), "enabled_notification_listeners",
                TestEnv.app().getPackageName() + "/" + NotificationListener.class.getName());
        launch();
        assertEquals(activity.getString(R.string.service_inactive), text(R.id.runningText));
        // Only the end of the help text is fixed, so wording placed before the foreground title
        // can change without breaking the check.
        assertTrue(text(R.id.runningHelp).endsWith(activity.getString(R.string.run_foreground_title)));
    }

    @Test
    public void adminTapRemovesWhenActiveWarnsWhenNotAndLongPressAsks() {
        TestEnv.admin();
        launch();
        assertEquals(activity.getString(R.string.lock_perm_ok), text(R.id.adminText));
        // With admin active, a tap removes it and the row switches to the not-granted text.
        activity.findViewById(R.id.adminLayout).performClick();
        assertFalse(TestEnv.isAdmin());
        assertEquals(activity.getString(R.string.lock_permission_not_grant), text(R.id.adminText));

        // No dialog existed before this point, so the dialog checked next must come from the
        // second tap.
        assertNull(ShadowAlertDialog.getLatestDialog());
        activity.findViewById(R.id.adminLayout).performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // A plain tap on an inactive admin row only warns. The request screen is reached through
        // the long press.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.adminLayout).performLongClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void lockscreenTapTogglesAndSwitchSetsOnlyWithNotifications() {
        launch();
        SwitchCompat onlyWithNotifications = (SwitchCompat) activity.findViewById(R.id.lockscreenSwitch);
        // The switch stays disabled while the lockscreen is off, and the first tap on the lock row
        // enables it.
        assertFalse(onlyWithNotifications.isEnabled());
        activity.findViewById(R.id.lockLayout).performClick();
        assertTrue(TestEnv.prefs().isLockscreenEnabled());
        assertEquals(activity.getString(R.string.lockscreen_enabled), text(R.id.lockscreenText));
        assertTrue(onlyWithNotifications.isEnabled());
        // Setting the checked state directly is enough to store the preference, with no tap on the
        // switch.
        onlyWithNotifications.setChecked(true);
        assertTrue(TestEnv.prefs().isShowLsIfNotif());
        activity.findViewById(R.id.lockLayout).performClick();
        assertFalse(TestEnv.prefs().isLockscreenEnabled());
    }

    @Test
    public void legacyThemeTurnsLockscreenOffAndExplains() {
        // Theme and the lockscreen flag are stored before launch, because the dashboard reads them
        // when it is set up.
        TestEnv.set("display_theme", "NotifyMe legacy");
        TestEnv.prefs().setLockscreenEnabled(true);
        launch();
        // Launching with the legacy theme has already turned the lockscreen off. The tap below
        // only shows the unsupported-theme dialog and does not turn it back on.
        assertFalse(TestEnv.prefs().isLockscreenEnabled());
        activity.findViewById(R.id.lockLayout).performClick();
        assertEquals(activity.getString(R.string.theme_unsupported), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(TestEnv.prefs().isLockscreenEnabled());
    }
}
