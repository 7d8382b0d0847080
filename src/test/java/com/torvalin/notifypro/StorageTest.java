/*
 * Tests the application's notification store: it keeps entries newest first by post time, replaces
 * one with the same identity, falls back on a bad index, keeps a running saved count, and on
 * removal asks the listener by local broadcast to clear only clearable entries.
 */
package com.torvalin.notifypro;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Storage storage;

    @Before
    public void setUp() {
        TestEnv.reset();
        // Under Robolectric the application object is the Storage, so these are the same store and
        // count the app uses.
        storage = TestEnv.app();
    }

    /**
     * The package and id make up the notification's key, so two calls with the same id stand for
     * one notification at different post times.
     */
    private static StatusBarNotification sbn(int id, long postTime, boolean ongoing) {
        Notification notification = TestEnv.note("n" + id).setOngoing(ongoing).build();
        return new StatusBarNotification("com.example.chat", "com.example.chat", id, null, 1000, 1,
                notification, Process.myUserHandle(), null, postTime);
    }

    @Test
    public void keepsNewestFirstAndReplacesTheSameNotification() {
        StatusBarNotification old = sbn(1, 100, false), newest = sbn(2, 300, false), middle = sbn(3, 200, false);
        storage.setNotifications(new ArrayList<>(Arrays.asList(old, newest, middle)));
        // Input post times 100, 300, 200 come back as 300, 200, 100.
        assertEquals(Arrays.asList(newest, middle, old), storage.getNotifications());

        // Id 1 again with post time 400 replaces the old entry rather than adding one: the count
        // stays 3, it moves to the front, and middle ends at index 2.
        StatusBarNotification update = sbn(1, 400, false);
        storage.addNotification(update);
        assertEquals(3, storage.getCount());
        assertSame(update, storage.getNotificationAt(0));
        assertSame(middle, storage.getNotificationAt(2));
    }

    @Test
    public void indexPastTheEndFallsBackToTheNewestAndEmptyGivesNull() {
        assertNull(storage.getNotificationAt(0));
        StatusBarNotification first = sbn(1, 200, false);
        storage.setNotifications(new ArrayList<>(Arrays.asList(first, sbn(2, 100, false))));
        // Index 5 is past both entries, so the newest, with post time 200, is returned.
        assertSame(first, storage.getNotificationAt(5));
    }

    @Test
    public void runningCountAddsEveryListAndEveryNewNotification() {
        storage.setNotifications(new ArrayList<>(Arrays.asList(sbn(1, 1, false), sbn(2, 2, false))));
        storage.setNotifications(new ArrayList<>(Arrays.asList(sbn(1, 1, false), sbn(2, 2, false))));
        storage.addNotification(sbn(3, 3, false));
        // 2 + 2 + 1 = 5: a whole list is counted even when it repeats notifications already
        // stored.
        assertEquals(5, storage.getSavedCount());
    }

    @Test
    public void removingAsksTheListenerToClearOnlyClearableOnes() {
        final List<Intent> commands = new ArrayList<>();
        LocalBroadcastManager.getInstance(storage).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
            }
        }, new IntentFilter("com.torvalin.notifypro.services.MESSAGE"));
        StatusBarNotification clearable = sbn(1, 200, false);
        storage.setNotifications(new ArrayList<>(Arrays.asList(clearable, sbn(2, 100, true))));
        // Removing the ongoing entry at index 1 sends nothing; only the clearable one sends
        // CLEAR_SBN with its key.
        storage.removeNotification(1);
        storage.removeNotification(0);
        // Local broadcasts are delivered through the main looper, so it is idled before the
        // receiver's list is read.
        TestEnv.idle(0);
        assertEquals(0, storage.getCount());
        assertEquals(1, commands.size());
        assertEquals("CLEAR_SBN", commands.get(0).getStringExtra("command"));
        assertEquals(clearable.getKey(), commands.get(0).getStringExtra("key"));
    }
}
