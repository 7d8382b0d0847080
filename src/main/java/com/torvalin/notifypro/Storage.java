/*
 * Keeps a process-wide list of status bar notifications, sorted newest first by post time, plus a
 * running counter stored in shared preferences. setNotifications must run first, since getCount,
 * addNotification and removeNotificationAt read the list without a null check. Notifications are
 * matched by key on Lollipop and later, otherwise by package name and id. Removing a clearable
 * entry sends a local CLEAR_SBN broadcast carrying its identifiers.
 */
package com.torvalin.notifypro;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Storage extends Application {
    /**
     * Static, so every Storage instance shares it; null until setNotifications is called.
     */
    private static ArrayList<StatusBarNotification> notifications;

    public void setNotifications(ArrayList<StatusBarNotification> sbns) {
        notifications = sbns;
        sortNotifications();

        // Adds the whole list size to the stored counter: setting 5 notifications adds 5, and
        // setting the same 5 again adds another 5.
        addToCount(getCount());
    }

    public void addNotification(StatusBarNotification sbn) {
        int index = indexOfNotification(sbn);
        // A matching entry is removed and the new one goes to the front; the counter still rises
        // by 1 when an entry is replaced.
        if (index > -1) {
            notifications.remove(index);
        }
        notifications.add(0, sbn);
        addToCount(1);
    }

    public void sortNotifications() {
            try {
                Collections.sort(notifications, new Comparator<StatusBarNotification>() {


                    @Override
                    public int compare(StatusBarNotification o1, StatusBarNotification o2) {
                        return compareNotifications(o1, o2);
                    }

                    // newest first
                    public int compareNotifications(StatusBarNotification l, StatusBarNotification r) {
                        long leftTime = l.getPostTime(), rightTime = r.getPostTime();
                        // Positive when the right one is newer, so newer sorts first: post times
                        // 100 and 200 give 1, placing 200 ahead; comparing avoids narrowing a long
                        // difference to int.
                        return rightTime > leftTime ? 1 : (rightTime < leftTime ? -1 : 0);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    public ArrayList<StatusBarNotification> getNotifications() {
        return notifications;
    }

    public int getCount() {
        return notifications.size();
    }

    public StatusBarNotification getNotificationAt(int index) {
        try {
            if (notifications != null) {
                // An index past the end falls back to the first entry; a null or empty list gives
                // null, and a negative index throws and is caught, also giving null.
                if (notifications.size() > index) {
                    return notifications.get(index);
                } else {
                    if (!notifications.isEmpty())
                        return notifications.get(0);
                }
            }
            return null;
        }catch (Exception e){
            e.printStackTrace();return null;
        }
    }

    public int indexOfNotification(StatusBarNotification sbn) {
        try {
            if (notifications != null) {
                int size = notifications.size();
                // Before Lollipop the tag is not used for matching, so two notifications from one
                // package with the same id and different tags count as one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String key = sbn.getKey();
                    for (int i = 0; i < size; i++) {
                        String key2 = notifications.get(i).getKey();
                        if (key.equals(key2)) {
                            return i;
                        }
                    }
                } else {
                    String packageName = sbn.getPackageName();
                    int id = sbn.getId();
                    for (int i = 0; i < size; i++) {
                        int id2 = notifications.get(i).getId();
                        String packageName2 = notifications.get(i).getPackageName();
                        if (id == id2 && packageName.equals(packageName2)) {
                            return i;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }


    public void removeNotification(int index) {
        StatusBarNotification sbn;
        try {
            sbn = notifications.get(index);
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        // The entry leaves the list in every case; only clearable ones are also cleared through
        // the broadcast.
        notifications.remove(index);
        if (sbn.isClearable()) {
            Intent intent = new Intent("com.torvalin.notifypro.services.MESSAGE");
            intent.putExtra("command", "CLEAR_SBN");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.putExtra("key", sbn.getKey());
            } else {
                intent.putExtra("package", sbn.getPackageName());
                intent.putExtra("tag", sbn.getTag());
                intent.putExtra("id", sbn.getId());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Removes from the list only, with no clear broadcast.
     */
    public void removeNotificationAt(int position) {
        try {
            notifications.remove(position);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void openNotification(int index) {
        Notification notification;
        try {
            notification = notifications.get(index).getNotification();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        if (notification.contentIntent != null) {
            try {
                // Only after the content intent is sent is the entry removed and cleared; if
                // sending throws, it stays in the list.
                notification.contentIntent.send();
                removeNotification(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addToCount(long val) {
        // MODE_MULTI_PROCESS reloads the file on each access, so other processes see the same
        // total.
        SharedPreferences prefs = getSharedPreferences("count", MODE_MULTI_PROCESS);
        prefs.edit().putLong("count", prefs.getLong("count", 0) + val).apply();
    }

    public long getSavedCount() {
        SharedPreferences prefs = getSharedPreferences("count", MODE_MULTI_PROCESS);
        return prefs.getLong("count", 0);
    }
}
