/*
 * Runs MainActivity under Robolectric and walks its screens: the drawer header, the master switch,
 * the test button, the blacklist, privacy and persistence lists, settings, about and uninstall.
 * The helpers launch the activity, pick drawer items, wait for the app lists to load, accept the
 * latest dialog and pop started intents. Each helper idles the main looper, so posted work has run
 * before a test asserts.
 */
package com.torvalin.notifypro.appui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.TestEnv;
import com.torvalin.notifypro.appui.blacklist.BlacklistFragment;
import com.torvalin.notifypro.appui.dashboard.DashboardFragment;
import com.torvalin.notifypro.appui.persistence.PersistenceFragment;
import com.torvalin.notifypro.appui.privacy.PrivacyFragment;
import com.torvalin.notifypro.appui.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup so the first fragment is attached to the container before
        // the test looks at it.
        TestEnv.idle(0);
        return activity;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void navigate(int itemId) {
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation);
        // Triggers the menu item as if tapped, which runs the navigation listener.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        TestEnv.idle(0);
    }

    private RecyclerView loadedList() throws InterruptedException {
        RecyclerView list = (RecyclerView) shown().getView().findViewById(R.id.recyclerView);
        // The loop sleeps real time as well as idling the looper, because the list can load off
        // the main thread; it polls 250 times at 20 ms, about 5 s, until an adapter exists and row
        // 0 is bound.
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.findViewHolderForAdapterPosition(0) == null); i++) {
            Thread.sleep(20);
            TestEnv.idle(10);
        }
        return list;
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.idle(0);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerHeaderShowsLifetimeCountAndSavedTime() {
        // 1200 notifications show as "1,200", and the saved time as "1 hr ", which the formatter
        // gives for 3600 s, three seconds per notification.
        TestEnv.app().addToCount(1200);
        launch();
        assertTrue(shown() instanceof DashboardFragment);
        View header = ((NavigationView) activity.findViewById(R.id.navigation)).getHeaderView(0);
        assertEquals("1,200", ((TextView) header.findViewById(R.id.textViewNotifCount)).getText().toString());
        assertEquals("1 hr ", ((TextView) header.findViewById(R.id.textViewTime)).getText().toString());
    }

    @Test
    public void masterSwitchTurnsServiceOffAndDims() {
        launch();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SwitchCompat master = (SwitchCompat) toolbar.getMenu().findItem(R.id.myswitch).getActionView().findViewById(R.id.switchAB);
        assertTrue(master.isChecked());
        // Unchecking the switch is expected to save the master setting as off at once and dim the
        // container to alpha 0.2.
        master.setChecked(false);
        assertFalse(TestEnv.prefs().isMasterSwitch());
        assertEquals(0.2f, activity.findViewById(R.id.container).getAlpha(), 0.001f);
    }

    @Test
    public void floatingButtonSendsTwoTestNotificationsAndLocks() {
        // Makes the app a device admin so the button can lock the screen.
        TestEnv.admin();
        launch();
        activity.findViewById(R.id.fabBtn).performClick();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(21));
        // Only notification 21 is posted at once; 22 appears once the looper has advanced 4000 ms.
        assertNull(shadowOf(manager).getNotification(22));
        assertTrue(TestEnv.locked());
        TestEnv.idle(4000);
        assertNotNull(shadowOf(manager).getNotification(22));
    }

    @Test
    public void blacklistedAppWarnsAndLeadsToTheBlacklist() throws Exception {
        // With the app itself blacklisted, the button shows a warning instead of posting, and
        // confirming it opens the blacklist screen.
        TestEnv.prefs().setAppMarked(TestEnv.app().getPackageName(), true);
        launch();
        activity.findViewById(R.id.fabBtn).performClick();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.warning_test_black), shadowOf(warning).getMessage().toString());
        confirm();
        assertTrue(shown() instanceof BlacklistFragment);

        RecyclerView list = loadedList();
        // Row 0 is taken as this app's row; a tap turns its mark from on to off.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(TestEnv.prefs().isAppMarked(TestEnv.app().getPackageName()));

        ((RadioButton) shown().getView().findViewById(R.id.whiteButton)).setChecked(true);
        // Choosing the whitelist asks for confirmation, and only after it does the blacklist-mode
        // setting read false.
        confirm();
        assertFalse(TestEnv.prefs().isBlacklistMode());
    }

    @Test
    public void freeBuildShowsFreeVersionDialogForBlacklist() {
        launch();
        // The blacklist item opens the free-version dialog and leaves the dashboard in place.
        navigate(R.id.navItem2);
        assertEquals(activity.getString(R.string.free), shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertTrue(shown() instanceof DashboardFragment);
    }

    @Test
    public void privacyScreenMarksApps() throws Exception {
        launch();
        navigate(R.id.navItem3);
        assertTrue(shown() instanceof PrivacyFragment);
        // A tap on the first row marks that app, which the assertion expects to be this app.
        loadedList().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(TestEnv.prefs().isAppMarkedPrivacy(TestEnv.app().getPackageName()));
    }

    @Test
    public void persistenceScreenMarksApps() throws Exception {
        launch();
        navigate(R.id.navItem4);
        assertTrue(shown() instanceof PersistenceFragment);
        // As on the privacy screen, a tap on the first row sets the persistence mark for this app.
        loadedList().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(TestEnv.prefs().isAppMarkedPersistence(TestEnv.app().getPackageName()));
    }

    @Test
    public void settingsScreenSetsWhatPreferencesRead() {
        launch();
        navigate(R.id.navItem5);
        Intent started = nextStarted();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The settings activity is built from the intent MainActivity started, so it gets the same
        // extras.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ListPreference theme = (ListPreference) settings.findPreference("display_theme");
        // ListPreference.setValue writes to the preference file at once, so a new AppPreferences
        // reads the choice.
        theme.setValue("Ambient Dark");
        assertEquals("Ambient Dark", TestEnv.prefs().getDisplayTheme());
        // Only numbers can be chosen for the settings that are parsed without a fallback.
        ((ListPreference) settings.findPreference("bg_transparency")).setValue("100");
        assertEquals(100, TestEnv.prefs().getBgTransparency());
        assertTrue(settings.findPreference("sensor_delay") instanceof ListPreference);
    }

    @Test
    public void uninstallRemovesAdminConfirmsAndAsksToUninstall() {
        TestEnv.admin();
        launch();
        // Uninstall removes the admin right away; a dialog then confirms before the uninstall
        // intent is started.
        navigate(R.id.nav_uninstall);
        assertFalse(TestEnv.isAdmin());
        confirm();
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        // The data URI names this package, so the uninstall request targets this app.
        assertEquals("package:" + activity.getPackageName(), uninstall.getDataString());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        launch();
        navigate(R.id.nav_about);
        Intent started = nextStarted();
        About about = Robolectric.buildActivity(About.class, started).setup().get();
        // About sets a bare TextView as its content view, so that view is the first child of the
        // content frame.
        ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
        String text = ((TextView) content.getChildAt(0)).getText().toString();
        // "1.0" is the versionName the test expects the package to carry.
        assertTrue(text.contains(about.getString(R.string.app_name)) && text.contains("1.0"));
    }
}
