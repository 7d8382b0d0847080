/*
 * Builds the preference screen from the preferences XML over a named shared file, and forwards
 * each change of the run-in-foreground switch to the listener service as a start command.
 */
package com.torvalin.notifypro.appui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.services.NotificationListener;

/**
 * Edits the settings that AppPreferences reads, in its own preferences file.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name and multi-process mode must be set before the XML is loaded so the
        // preferences bind to that file; the tests write "DEFAULT_PREFS" in the same mode.
        getPreferenceManager().setSharedPreferencesName("DEFAULT_PREFS");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
        addPreferencesFromResource(R.xml.preferences);
        // The running listener takes the new foreground choice at once.
        findPreference("run_foreground").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value travels as an extra beside a flag that marks the command;
                // returning true lets the preference store the value as well.
                startService(new Intent(SettingsActivity.this, NotificationListener.class)
                        .putExtra("foreground", true).putExtra("foreground_val", (Boolean) newValue));
                return true;
            }
        });
    }
}
