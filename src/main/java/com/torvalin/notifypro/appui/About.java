/*
 * Shows the app's name and version, read from the package manager, as one centred text view that
 * fills the whole activity.
 */
package com.torvalin.notifypro.appui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.torvalin.notifyfree.R;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty if the lookup fails, so the screen then shows the name above an empty second
        // line.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        text.setText(getString(R.string.app_name) + "\n" + version);
        setContentView(text);
    }
}
