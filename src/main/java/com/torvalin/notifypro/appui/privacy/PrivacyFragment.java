/*
 * Reuses the blacklist list screen, hides its mode radio group, and reads and writes each app's
 * mark through the privacy setting instead of the blacklist one.
 */
package com.torvalin.notifypro.appui.privacy;

import android.view.View;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.appui.blacklist.BlacklistFragment;

/**
 * Lists the installed apps; the presenters show a marked app's notifications without content.
 */
public class PrivacyFragment extends BlacklistFragment {

    @Override
    protected void setupModeButtons() {
        // The privacy mark is a single on/off flag per app, so there is no list mode to choose.
        rootView.findViewById(R.id.radioGroup).setVisibility(View.GONE);
    }

    @Override
    protected boolean isMarked(String packageName) {
        return settings.isAppMarkedPrivacy(packageName);
    }

    @Override
    protected void setMarked(String packageName, boolean value) {
        settings.setAppMarkedPrivacy(packageName, value);
    }
}
