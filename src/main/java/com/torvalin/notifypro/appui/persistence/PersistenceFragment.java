/*
 * Reuses the blacklist list screen, hides its mode radio group, and reads and writes each app's
 * mark through the persistence setting instead of the blacklist one.
 */
package com.torvalin.notifypro.appui.persistence;

import android.view.View;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.appui.blacklist.BlacklistFragment;

/**
 * Lists the installed apps; a marked app's ongoing notifications still wake the screen.
 */
public class PersistenceFragment extends BlacklistFragment {

    @Override
    protected void setupModeButtons() {
        // The persistence mark is a single on/off flag per app, so there is no list mode to
        // choose.
        rootView.findViewById(R.id.radioGroup).setVisibility(View.GONE);
    }

    @Override
    protected boolean isMarked(String packageName) {
        return settings.isAppMarkedPersistence(packageName);
    }

    @Override
    protected void setMarked(String packageName, boolean value) {
        settings.setAppMarkedPersistence(packageName, value);
    }
}
