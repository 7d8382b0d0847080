/*
 * Pager adapter that makes one WearNotificationFragment per position and keeps matching lists of
 * notifications and indicator icons. getItem passes only the position as "index", so this list
 * sets the page count while the fragment reads its content from application Storage.
 */
package com.torvalin.notifypro.presenter_wear;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.torvalin.notifypro.indicators.IconIndicator;
import com.torvalin.notifypro.indicators.IconPagerSource;

import java.util.ArrayList;

public class WearPagerAdapter extends FragmentStatePagerAdapter implements
        IconPagerSource {
    private ArrayList<Drawable> icons = new ArrayList<>();
    ArrayList<StatusBarNotification> notifications = new ArrayList<>();

    public WearPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        WearNotificationFragment fragment = new WearNotificationFragment();
        Bundle args = new Bundle();
        args.putInt("index", position);
        fragment.setArguments(args);
        return fragment;
    }

    public void addNotification(StatusBarNotification notification, Drawable drawable) {
        notifications.add(notification);
        icons.add(drawable);
        notifyDataSetChanged();
    }

    /**
     * Detaches the adapter, drops the entry at index from both lists and reattaches, so every page
     * is rebuilt; the indicator is then refreshed. An index out of range removes nothing. The
     * return value is the remaining count, so 3 becomes 2.
     */
    public synchronized int removeNotification(ViewPager pager, IconIndicator indicator, int index) {
        try {
            pager.setAdapter(null);
            if (index < notifications.size())
                notifications.remove(index);
            if (index < icons.size())
                icons.remove(index);
            pager.setAdapter(this);
            indicator.setViewPager(pager);
            indicator.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications.size();
    }

    @Override
    public Drawable getIcon(int index) {
        return icons.get(index);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no fragment states.
        return null;
    }
}
