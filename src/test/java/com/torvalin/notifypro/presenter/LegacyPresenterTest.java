/*
 * Exercises the legacy presenter end to end. Notifications are posted to a TestEnv listener while
 * the screen is off, and the listener's launch of LightUp is followed to the NotificationActivity
 * that LightUp starts. The presenter's pager and slider are read from that activity's dialog.
 * Gestures are replayed as synthetic touch events on the slider. Outcomes are read from the
 * listener's active notifications, the app's counter, broadcasts sent by pending intents, the lock
 * state, and whether the activity is finishing.
 */
package com.torvalin.notifypro.presenter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.RemoteViews;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.LightUp;
import com.torvalin.notifypro.TestEnv;
import com.torvalin.notifypro.indicators.TabPageIndicator;
import com.torvalin.notifypro.services.NotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegacyPresenterTest {

    private NotificationListener listener;
    private NotificationActivity activity;
    private ViewPager pager;
    private SliderSurfaceView slider;

    @Before
    public void setUp() {
        TestEnv.reset();
        // Every test here runs with the legacy theme, the screen off and a fresh listener. The
        // screen is turned on only after LightUp has handed over.
        TestEnv.set("display_theme", "NotifyMe legacy");
        TestEnv.screenOff();
        listener = TestEnv.listener();
    }

    /** A notification with its own content view: the standard one holds a clock that the host cannot detach. */
    private StatusBarNotification post(int id, String title) {
        // Each pending intent gets the id as its request code and "OPEN"+id as its action, so
        // opening the first notification shows up as "OPEN0".
        Notification notification = TestEnv.note(title)
                .setContent(new RemoteViews(TestEnv.app().getPackageName(), R.layout.body_textview)).setContentIntent(
                PendingIntent.getBroadcast(TestEnv.app(), id, new Intent("OPEN" + id), 0)).build();
        StatusBarNotification sbn = TestEnv.active(listener, TestEnv.app().getPackageName(), id, notification);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    /** Starts LightUp as the listener does and opens the presenter it hands on to. */
    private void show(String... titles) {
        // Ids run from 0 in title order, so the first title is always id 0.
        for (int i = 0; i < titles.length; i++)
            post(i, titles[i]);
        // The listener starts LightUp from the application context, so its intent is taken from
        // the application's started-activity queue and reused to build LightUp.
        LightUp lightUp = Robolectric.buildActivity(LightUp.class, shadowOf(TestEnv.app()).getNextStartedActivity()).setup().get();
        Intent intent = shadowOf(lightUp).getNextStartedActivity();
        // Fails here if LightUp started anything other than the presenter first.
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is switched on only now, after LightUp has run with it off.
        TestEnv.screenOn();
        activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        // 200 of idle time lets the presenter fill its dialog before the views are looked up.
        TestEnv.idle(200);
        // The pager and slider belong to the activity's dialog, not to its own content view.
        pager = (ViewPager) activity.dialog.findViewById(R.id.view_pager);
        slider = (SliderSurfaceView) activity.dialog.findViewById(R.id.slider);
    }

    private void touch(int action, long time, float x) {
        // Each event gets its own time as both down time and event time. y is held on the slider's
        // centre line, so only x changes.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, slider.centerY, 0));
    }

    private void slide(float to, boolean release) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, slider.centerX);
        // The gesture passes the midpoint first. For example, with centerX 100 and to 30, the
        // moves land at 65 and then at 30, 20 ms apart.
        touch(MotionEvent.ACTION_MOVE, now + 20, (slider.centerX + to) / 2);
        touch(MotionEvent.ACTION_MOVE, now + 40, to);
        // Without the up event the finger stays held at the target, which the hold test relies on.
        if (release)
            touch(MotionEvent.ACTION_UP, now + 60, to);
    }

    private List<Intent> broadcasts() {
        // Broadcasts sent through the notifications' pending intents are recorded on the
        // application shadow in the order they were sent.
        return shadowOf(TestEnv.app()).getBroadcastIntents();
    }

    @Test
    public void showsNotificationViewsWithIconTabs() {
        show("Anna", "Ben");
        // The tab indicator gets one child per page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabPageIndicator) activity.dialog.findViewById(R.id.indicator)).getChildCount());
    }

    @Test
    public void sliderLeftDismissesAndClearingTheLastLocks() {
        TestEnv.admin();
        show("Anna");
        // Slides five pixels past the left limit, then releases.
        slide(slider.leftLimit - 5, true);
        TestEnv.idle(0);
        // Dismissing the only notification brings both the app count and the listener's active
        // list to zero. Because admin is granted, the device also locks.
        assertEquals(0, TestEnv.app().getCount());
        assertEquals(0, listener.getActiveNotifications().length);
        assertTrue(TestEnv.locked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sliderRightOpens() {
        show("Anna");
        // Sliding five pixels past the right limit opens the notification, whose intent post
        // registered as "OPEN0".
        slide(slider.rightLimit + 5, true);
        TestEnv.idle(100);
        assertEquals("OPEN0", broadcasts().get(broadcasts().size() - 1).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdingLeftClearsAllAndLocks() {
        TestEnv.admin();
        show("Anna", "Ben");
        // Held past the left limit without release. After 1000 of idle time both notifications are
        // gone.
        slide(slider.leftLimit - 5, false);
        TestEnv.idle(1000);
        assertEquals(0, listener.getActiveNotifications().length);
        assertTrue(TestEnv.locked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doubleTapCloses() {
        show("Anna");
        long now = SystemClock.uptimeMillis();
        // Sends a down, an up 50 later, then a second down 120 after the first. The second up is
        // not needed to close.
        touch(MotionEvent.ACTION_DOWN, now, slider.centerX);
        touch(MotionEvent.ACTION_UP, now + 50, slider.centerX);
        touch(MotionEvent.ACTION_DOWN, now + 120, slider.centerX);
        TestEnv.idle(100);
        assertTrue(activity.isFinishing());
        // Admin is not granted in this test, and closing by double tap leaves the device unlocked.
        assertFalse(TestEnv.locked());
    }

    @Test
    public void locksAfterTheTimeout() {
        TestEnv.admin();
        // 2500 is short of the "3" timeout, and 2500 + 500 = 3000 reaches it, so the lock must
        // happen within the last 500.
        TestEnv.set("screen_timeout_abs", "3");
        show("Anna");
        TestEnv.idle(2500);
        assertFalse(TestEnv.locked());
        TestEnv.idle(500);
        assertTrue(TestEnv.locked());
    }

    @Test
    public void newAndRemovedNotificationsUpdateTheOpenPages() {
        show("Anna");
        // Posted with id 5 after the presenter is open, and the open pager grows to two pages.
        post(5, "Ben");
        TestEnv.idle(0);
        assertEquals(2, pager.getAdapter().getCount());
        // Removing one of the two notifications brings the pager back to one page.
        listener.onNotificationRemoved(listener.getActiveNotifications()[0]);
        TestEnv.idle(0);
        assertEquals(1, pager.getAdapter().getCount());
    }
}
