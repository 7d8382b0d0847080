/*
 * Runs the app's main screen: a navigation drawer whose items map to indexes that showFragment
 * turns into fragment swaps in the container, new activities or dialogs. onCreate builds the
 * toolbar before the drawer because initDrawer uses the support action bar. The Blacklist, Privacy
 * and Persistence fragments are found by tag and reused, or else created and set up with fresh
 * preferences. The options menu carries a master switch saved to preferences. The floating button
 * and a menu item send two test notifications four seconds apart, but only after checking the
 * blacklist or whitelist mode against this app's own mark.
 */
package com.torvalin.notifypro.appui;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppHelper;
import com.torvalin.notifypro.AppPreferences;
import com.torvalin.notifypro.Storage;
import com.torvalin.notifypro.admin.DeviceAdmin;
import com.torvalin.notifypro.appui.blacklist.BlacklistFragment;
import com.torvalin.notifypro.appui.dashboard.DashboardFragment;
import com.torvalin.notifypro.appui.persistence.PersistenceFragment;
import com.torvalin.notifypro.appui.privacy.PrivacyFragment;
import com.torvalin.notifypro.appui.settings.SettingsActivity;

import java.text.NumberFormat;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared by createNotificationChannel and both test notification builders, so all three must
     * use the same value for the notifications to land in the channel that was created.
     */
    private static final String CHANNEL_ID = "demo_channel";
    /**
     * Set in initDrawer; onPostCreate and onConfigurationChanged call into drawerToggle, so
     * initDrawer must have run in onCreate first.
     */
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;

    /**
     * Cached by getBlacklistFragment, which refreshes it from the fragment manager on every call.
     */
    BlacklistFragment blacklistFragment;

    Toolbar toolbar;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before initDrawer, which calls getSupportActionBar and relies on the toolbar
        // set as the action bar here.
        initToolbar();
        initDrawer();
        // Called only to fill the blacklistFragment field; the returned value is not used.
        getBlacklistFragment();
        // Index 0 puts the dashboard in the container as the starting screen.
        showFragment(0);
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both content descriptions are app_name, so the drawer announces the same text when
        // opening and closing. Registering the toggle as the drawer listener keeps its icon in
        // step with the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Any item id not listed below keeps 0 and shows the dashboard.
                        int fragIndex = 0;
                        switch (menuItem.getItemId()) {
                            case R.id.navItem2:
                                fragIndex = 1;
                                break;
                            case R.id.navItem3:
                                fragIndex = 2;
                                break;
                            case R.id.navItem4:
                                fragIndex = 3;
                                break;
                            case R.id.navItem5:
                                fragIndex = 4;
                                break;
                            // About maps to 6 and Uninstall to 5, matching the index table on
                            // showFragment.
                            case R.id.nav_about:
                                fragIndex = 6;
                                break;
                            case R.id.nav_uninstall:
                                fragIndex = 5;
                                break;
                        }

                        // The item is checked even for Settings, Uninstall and About, which leave
                        // the container's current fragment in place.
                        menuItem.setChecked(true);
                        drawerLayout.closeDrawers();
                        showFragment(fragIndex);
                        return true;
                    }
                });

        // The header is filled once here, so the shown count does not change while the activity
        // lives.
        View header = navigationView.getHeaderView(0);
        TextView count = (TextView) header.findViewById(R.id.textViewNotifCount);
        TextView time = (TextView) header.findViewById(R.id.textViewTime);

        // The application object is cast to Storage, so the app's application class must be
        // Storage or this line throws ClassCastException.
        long totalCount = ((Storage) getApplication()).getSavedCount();

        // Groups digits by the device locale; for example, 12345 shows as 12,345 in an English
        // locale.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

        count.setText(numberFormat.format(totalCount));
        // Example: 1,200 saved notifications gives 3,600 passed to formatDuration.
        time.setText(AppHelper.formatDuration(totalCount * 3));// 3 seconds for each notification avg(approx)
        // The floating button shares sendTestNotifications with the action_example menu item.
        View fab = findViewById(R.id.fabBtn);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTestNotifications();
            }
        });
    }

    /**
     * Initialize Toolbar
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the activity keeps whatever action bar its theme
        // provides, and initDrawer still calls getSupportActionBar.
        if (toolbar != null)
            setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the toggle icon to the drawer's open or closed state once any restored state has
        // been applied.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle reload its configuration-dependent resources.
        drawerToggle.onConfigurationChanged(newConfig);

    }


    /**
     * Shows a fragment
     *
     * @param index 0: Dashboard, 1: Blacklist, 2: Privacy, 3: Persistence
     *              4: Settings
     *              5: Uninstall
     *              6: About
     */
    public void showFragment(int index) {
        // Indexes 0 to 3 replace the container's fragment with an enter animation and no exit
        // animation. Index 4 and index 6 start activities, 5 opens the uninstall dialog, and any
        // other index does nothing. No transaction is added to the back stack, so Back leaves the
        // activity instead of returning to an earlier fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (index) {
            case 0:
                // The dashboard is created anew each time and gets no tag, unlike the fragments
                // below.
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_enter, 0).replace(R.id.container, new DashboardFragment()).commit();
                break;
            case 1:
                if ("Free".equals("Pro"))
                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_enter, 0).replace(R.id.container, getBlacklistFragment(), "blacklist_fragment").commit();
                else
                    showFreeVersionDialog();
                break;
            case 2:
                // The tag here must match the one getPrivacyFragment searches for, or an existing
                // instance would not be found.
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_enter, 0).replace(R.id.container, getPrivacyFragment(), "privacy_fragment").commit();
                break;
            case 3:
                fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_enter, 0).replace(R.id.container, getPersistenceFragment(), "persistence_fragment").commit();
                break;
            case 4:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 5:
                uninstallApp();
                break;
            case 6:
                startActivity(new Intent(this, About.class));
                break;
        }
    }

    private void showFreeVersionDialog() {
        // Has only a positive button; the dialog otherwise closes through Back or a tap outside
        // it.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.free))
                .setMessage(R.string.free_version)
                .setPositiveButton(getString(R.string.play_store), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // If no installed app can handle this ACTION_VIEW link, startActivity
                        // throws ActivityNotFoundException.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.notifypro")));
                    }
                }).show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        // Declared final so the switch listener can still use prefs and container after this
        // method returns.
        final AppPreferences prefs = new AppPreferences(getApplicationContext());
        final View container = findViewById(R.id.container);
        MenuItem toggleServiceItem = menu.findItem(R.id.myswitch);
        SwitchCompat master = (SwitchCompat) toggleServiceItem.getActionView().findViewById(R.id.switchAB);
        // The saved state is applied before the listener is attached, so this call does not write
        // back to preferences.
        master.setChecked(prefs.isMasterSwitch());
        if (!master.isChecked())
            container.setAlpha(0.2f);
        master.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.setMasterSwitch(isChecked);
                container.setAlpha(isChecked ? 1.0f : 0.2f);

            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first, so the home button opens and closes the drawer instead
        // of reaching the switch below.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(this, About.class));
                return true;
            case R.id.action_example:
                sendTestNotifications();
                return true;
            case R.id.uninstall:
                uninstallApp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used by sendTestNotifications. The button swaps in the blacklist fragment with no animation
     * and leaves the drawer's checked item unchanged.
     */
    public void showWarning(String message) {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.warning))
                .setMessage(message)
                .setPositiveButton(getString(R.string.go_blacklist), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, getBlacklistFragment(), "blacklist_fragment").commit();
                    }
                }).show();
    }

    public BlacklistFragment getBlacklistFragment() {
        // Looking up by tag reuses a fragment the manager already holds, restored ones included,
        // and setup runs only on a newly made instance.
        blacklistFragment = (BlacklistFragment) getSupportFragmentManager().findFragmentByTag("blacklist_fragment");
        if (blacklistFragment == null) {
            blacklistFragment = new BlacklistFragment();
            blacklistFragment.setup(new AppPreferences(this), getPackageManager());
        }
        return blacklistFragment;
    }

    public PrivacyFragment getPrivacyFragment() {
        // Same lookup-or-create pattern as getBlacklistFragment, but the result is kept only in a
        // local variable.
        PrivacyFragment privacyFragment = (PrivacyFragment) getSupportFragmentManager().findFragmentByTag("privacy_fragment");
        if (privacyFragment == null) {
            privacyFragment = new PrivacyFragment();
            privacyFragment.setup(new AppPreferences(this), getPackageManager());
        }
        return privacyFragment;
    }

    public PersistenceFragment getPersistenceFragment() {
        PersistenceFragment persistenceFragment = (PersistenceFragment) getSupportFragmentManager().findFragmentByTag("persistence_fragment");
        if (persistenceFragment == null) {
            persistenceFragment = new PersistenceFragment();
            persistenceFragment.setup(new AppPreferences(this), getPackageManager());
        }
        return persistenceFragment;
    }

    private void createNotificationChannel() {
        // Android O (8.0: API 26 and above) require channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Creating a channel whose id already exists makes no duplicate, so this can run
            // before every test.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    private void sendTestNotifications() {
        // Android O (8.0: API 26 and above) require channels
        createNotificationChannel();

        // The test goes ahead only in blacklist mode with this app unmarked or in whitelist mode
        // with this app marked. In either other case, a warning offers the blacklist screen.
        AppPreferences appPreferences = new AppPreferences(this);
        if (appPreferences.isBlacklistMode() && appPreferences.isAppMarked(getPackageName())) {
            showWarning(getString(R.string.warning_test_black));
            return;
        }
        if (!appPreferences.isBlacklistMode() && !appPreferences.isAppMarked(getPackageName())) {
            showWarning(getString(R.string.warning_test_white));
            return;
        }
        // Tapping either notification reopens MainActivity; FLAG_CANCEL_CURRENT cancels a matching
        // pending intent from an earlier test before making a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

        // The action buttons get an intent with no target component. Because it differs from the
        // intent above, it is a separate pending intent despite the same request code 0.
        PendingIntent emptyIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder first =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.test_title_1))
                        .setContentText(getString(R.string.test_body_1))
                        .setSmallIcon(R.drawable.statusbar_icon)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setChannelId(CHANNEL_ID)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_big_icon))
                        .addAction(R.drawable.statusbar_icon, getString(R.string.action1), emptyIntent)
                        .addAction(R.drawable.statusbar_icon, getString(R.string.action2), emptyIntent);

        // Declared final so the delayed Runnable can build it; the appended newline-and-dot lines
        // lengthen the body text.
        final NotificationCompat.Builder second = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.test_title_2))
                .setContentText(getString(R.string.test_body_2)
                        + "\n..\n..\n.....\n....\n....\n....\n...")
                .setSmallIcon(R.drawable.statusbar_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_big_icon))
                .addAction(R.drawable.statusbar_icon, getString(R.string.quick_action), emptyIntent);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Clears this app's earlier notifications, including those from a previous test, before
        // posting new ones.
        notificationManager.cancelAll();
        AppHelper.lockScreen(this);
        // Ids 21 and 22 differ, so the second notification is posted alongside the first instead
        // of replacing it.
        notificationManager.notify(21, first.build());
        Toast.makeText(this, "Now turn off your screen.", Toast.LENGTH_LONG).show();
        // After 4 secs, show second notification
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.notify(22, second.build());
            }
        }, 4000);

    }


    private void uninstallApp() {
        ComponentName who = new ComponentName(this, DeviceAdmin.class);

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Android will not uninstall a package that is an active device admin, so admin rights are
        // dropped first. This happens before the dialog, so they are gone even if the user taps
        // Cancel.
        devicePolicyManager.removeActiveAdmin(who);
        new AlertDialog.Builder(this)
                .setTitle(R.string.uninstall)
                .setMessage(getString(R.string.uninstall_msg))
                .setNegativeButton("Cancel", null)
                .setPositiveButton(R.string.uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        // The package: URI names this app to the system uninstaller, which then
                        // asks the user to confirm.
                        uninstallIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(uninstallIntent);
                    }
                }).show();
    }
}
