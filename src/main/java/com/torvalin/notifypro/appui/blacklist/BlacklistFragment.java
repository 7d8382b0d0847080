/*
 * Builds the list of installed apps in the background, marks each one from saved preferences,
 * sorts by label and shows the result through BlacklistAdapter, along with a pair of radio buttons
 * for the list mode. setup must run first, because it supplies the preferences and package manager
 * that the load task and showList use. The fragment is retained, so the loaded list outlives
 * activity re-creation, and onStart rebuilds the adapter on the new views once the list exists.
 * Changing the mode opens a confirmation dialog that either saves the mode and redraws the rows,
 * or puts the radio buttons back.
 */
package com.torvalin.notifypro.appui.blacklist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppHelper.AppEntry;
import com.torvalin.notifypro.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlacklistFragment extends Fragment {

    /**
     * Null until the load task finishes; onStart and applyResult both rely on this to know whether
     * the list can be shown.
     */
    private List<AppEntry> apps;
    private RecyclerView list;
    private BlacklistAdapter adapter;
    private LoadAppsTask loadTask;
    PackageManager packageManager;
    protected View rootView;
    protected AppPreferences settings;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, with its apps and settings, across activity re-creation, while
        // onCreateView still runs again to build new views.
        setRetainInstance(true);
    }

    /**
     * Each call starts a fresh load task.
     */
    public void setup(AppPreferences appPreferences, PackageManager packageManager) {
        this.settings = appPreferences;
        this.packageManager = packageManager;

        loadTask = new LoadAppsTask();
        loadTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_blacklist, container, false);

        list = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the load has not finished yet, applyResult shows the list instead.
        if (apps != null) {
            showList();
        }
    }

    public void showList() {
        // A new adapter is built on each call, but it wraps the same list object, so marks toggled
        // earlier stay visible.
        adapter = new BlacklistAdapter(getActivity(), apps, this);
        adapter.setBlackMode(settings.isBlacklistMode());
        setupModeButtons();
        list.setAdapter(adapter);
    }

    protected void setupModeButtons() {
        RadioGroup buttons = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        // The button is checked before the listener is attached, so this first setting doesn't
        // open the confirmation dialog.
        if (settings.isBlacklistMode()) {
            ((RadioButton) rootView.findViewById(R.id.blackButton)).setChecked(true);
        } else {
            ((RadioButton) rootView.findViewById(R.id.whiteButton)).setChecked(true);
        }
        buttons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                group.animate().rotationXBy(360).setDuration(400).setInterpolator(new FastOutSlowInInterpolator());
                switch (checkedId) {
                    case R.id.blackButton:
                        // Comparing with the stored mode stops a dialog from opening when the
                        // "don't change" button puts the radio back, since that re-check fires
                        // this listener again while the stored mode is unchanged.
                        if (!settings.isBlacklistMode())
                            confirmModeChange(true);
                        break;
                    case R.id.whiteButton:
                        if (settings.isBlacklistMode())
                            confirmModeChange(false);
                        break;
                }
            }
        });
    }

    /**
     * A mode of true means blacklist. Because the dialog can't be cancelled, one of its two
     * buttons always runs. For example, if white is stored and the user picks black, then "don't
     * change" re-checks whiteButton.
     */
    public void confirmModeChange(final boolean mode) {
        String message = (mode ? getString(R.string.warning_blacklist) : getString(R.string.warning_whitelist));
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.warning)).setMessage(message)
                .setNegativeButton(getString(R.string.dont_change), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mode)
                            ((RadioButton) rootView.findViewById(R.id.whiteButton)).setChecked(mode);
                        else
                            ((RadioButton) rootView.findViewById(R.id.blackButton)).setChecked(!mode);
                    }
                }).setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The mode is saved, passed to the adapter and then every row is redrawn, so the
                // marked rows switch corner drawables.
                settings.setBlacklistMode(mode);
                adapter.setBlackMode(mode);
                adapter.notifyDataSetChanged();
            }
        }).setCancelable(false).show();
    }

    /**
     * Called from buildAppList on the task's background thread, once per installed app.
     */
    protected boolean isMarked(String packageName) {
        return settings.isAppMarked(packageName);
    }

    protected void setMarked(String packageName, boolean value) {
        settings.setAppMarked(packageName, value);
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, List<AppEntry>> {

        List<ApplicationInfo> installed;

        @Override
        protected void onPreExecute() {
            // The installed-app list is fetched in onPreExecute, on the thread that ran execute,
            // before any background work. Only labels and marks are worked out in the background.
            installed = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        }

        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            return buildAppList(params);
        }

        @Override
        protected void onPostExecute(List<AppEntry> result) {
            applyResult(result);
        }

        protected List<AppEntry> buildAppList(Void... params) {
            List<AppEntry> apps = new ArrayList<>();
            // Every installed application gets one entry, with no filtering.
            for (ApplicationInfo app : installed) {

                AppEntry entry = new AppEntry();
                // The package name is the key for the saved mark.
                entry.label = app.loadLabel(packageManager).toString();
                entry.packageName = app.packageName;
                entry.marked = isMarked(entry.packageName);
                apps.add(entry);
            }
            // Sorts by label without regard to case, so "alpha" comes before "Beta".
            Collections.sort(apps, new Comparator<AppEntry>() {
                @Override
                public int compare(AppEntry object1, AppEntry object2) {
                    return object1.label.compareToIgnoreCase(object2.label);
                }
            });
            return apps;
        }

        protected void applyResult(List<AppEntry> result) {
            apps = result;
            // getActivity is null when the fragment is detached. The list is still stored, so the
            // next onStart shows it.
            if (getActivity() != null) {
                showList();
            }
        }
    }
}
