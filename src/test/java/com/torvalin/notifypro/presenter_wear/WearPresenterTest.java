/*
 * Checks the wear-style presenter, WearNotificationActivity, against notifications posted straight
 * to a TestEnv listener. show posts them with ids from 0, turns the screen on, and starts the
 * activity directly with "turn_screen_on" set, without going through LightUp. Its pager,
 * indicator, drag handle, clock, battery text and background views are then read and touched.
 * Gestures are synthetic MotionEvents dispatched to views. Outcomes come from page views, the
 * listener's active notifications, broadcasts sent by pending intents, the lock state, window
 * flags and whether the activity is finishing. Settings are stored through TestEnv.set before
 * show, because the presenter reads them as it opens.
 */
package com.torvalin.notifypro.presenter_wear;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.app.WallpaperManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.TestEnv;
import com.torvalin.notifypro.indicators.IconIndicator;
import com.torvalin.notifypro.services.NotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WearPresenterTest {

    private NotificationListener listener;
    private WearNotificationActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() {
        TestEnv.reset();
        TestEnv.screenOff();
        // Creates a new listener for each test with the screen off, so posts look like arrivals at
        // a dark device.
        listener = TestEnv.listener();
    }

    /** Posts the notifications to the listener and opens the presenter as LightUp does. */
    private void show(Notification... notifications) {
        // Ids are the array indexes, so the first notification is id 0.
        for (int i = 0; i < notifications.length; i++)
            listener.onNotificationPosted(TestEnv.active(listener, TestEnv.app().getPackageName(), i, notifications[i]));
        // The presenter's window turns the screen on.
        TestEnv.screenOn();
        Intent intent = new Intent(TestEnv.app(), WearNotificationActivity.class).putExtra("turn_screen_on", true);
        activity = Robolectric.buildActivity(WearNotificationActivity.class, intent).setup().get();
        // Pages are looked up only after idle(0) has given the pager a chance to lay out.
        TestEnv.idle(0);
        pager = (ViewPager) activity.findViewById(R.id.wear_pager);
    }

    private View page(int index) {
        // Reads the pager's attached child at that position. This matches the page index only
        // while all pages are attached. By default a ViewPager keeps one page on each side of the
        // current one, which covers the two-page tests here.
        return pager.getChildAt(index);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static PendingIntent broadcast(String action) {
        // Request code 0 with FLAG_UPDATE_CURRENT still gives distinct pending intents for
        // distinct actions, because the action takes part in intent matching.
        return PendingIntent.getBroadcast(TestEnv.app(), 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(TestEnv.app()).getBroadcastIntents();
        // Throws if nothing has been broadcast yet, so tests call it only after an action that
        // sends.
        return sent.get(sent.size() - 1);
    }

    private void drag(float from, float to, boolean release) {
        View handle = activity.findViewById(R.id.dragView);
        long now = SystemClock.uptimeMillis();
        // All events share one down time, and y is held at 10 so only x moves. The up event, 40
        // after the down, is sent only on release.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, to, 10, 0));
        if (release)
            handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, to, 10, 0));
    }

    private float sliderWidth() {
        // Drags are measured against the slider layout's width. For example, half the width to 0
        // is a full drag left from the middle.
        return activity.findViewById(R.id.sliderLayout).getWidth();
    }

    private void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        // Makes two complete taps at the view's horizontal centre, each lasting 50, with the
        // second starting 120 after the first.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 120, now + 120, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 120, now + 170, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void showsAPagePerNotificationWithIconsActionsAndLines() {
        // The first notification carries an action and a 40×40 large icon. The second uses an
        // inbox style with two lines.
        show(TestEnv.note("Anna").addAction(0, "Reply later", broadcast("LATER"))
                        .setLargeIcon(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)).build(),
                TestEnv.note("Mail").setStyle(new Notification.InboxStyle().addLine("one").addLine("two")).build());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Anna", text(page(0), R.id.titleView));
        assertEquals("Anna text", text(page(0), R.id.smallTextView));
        // Action titles are shown in upper case.
        assertEquals("REPLY LATER", ((Button) ((LinearLayout) page(0).findViewById(R.id.buttonLayout)).getChildAt(0)).getText().toString());
        assertFalse(text(page(0), R.id.timeView).isEmpty());
        // The large icon is shown as a rounded drawable.
        assertTrue(((ImageView) page(0).findViewById(R.id.sideIconView)).getDrawable() instanceof RoundedBitmapDrawable);
        // Each inbox line becomes one child of the body layout.
        assertEquals(2, ((ViewGroup) page(1).findViewById(R.id.bodyTextLayout)).getChildCount());

        IconIndicator indicator = (IconIndicator) activity.findViewById(R.id.indicator);
        assertEquals(2, indicator.getChildCount());
        assertNotNull(((ImageView) indicator.getChildAt(1)).getDrawable());
        // Tapping the second icon moves the pager to that page, makes that icon fully opaque, and
        // dims the other.
        indicator.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1f, indicator.getChildAt(1).getAlpha(), 0.01f);
        assertTrue(indicator.getChildAt(0).getAlpha() < 1f);
    }

    @Test
    public void newAndRemovedNotificationsUpdateTheOpenPages() {
        show(TestEnv.note("Anna").build());
        // Posted with id 9 after the presenter is open. idle(500) gives the open pager time to
        // pick it up.
        listener.onNotificationPosted(TestEnv.active(listener, TestEnv.app().getPackageName(), 9, TestEnv.note("Ben").build()));
        TestEnv.idle(500);
        assertEquals(2, pager.getAdapter().getCount());
        listener.onNotificationRemoved(listener.getActiveNotifications()[0]);
        TestEnv.idle(500);
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void musicAppsWithoutActionsGetMediaKeys() {
        // Posted directly, so show adds nothing. A music player package with no actions still gets
        // three buttons.
        listener.onNotificationPosted(TestEnv.active(listener, "com.spotify.music", 1, TestEnv.note("Song").build()));
        show();
        assertEquals(3, ((ViewGroup) page(0).findViewById(R.id.buttonLayout)).getChildCount());
    }

    @Test
    public void dragLeftDismissesAndClearingTheLastLocks() {
        TestEnv.admin();
        show(TestEnv.note("Anna").build());
        // Drags from the middle of the slider to x = 0 and releases.
        drag(sliderWidth() / 2, 0, true);
        TestEnv.idle(500);
        assertEquals(0, TestEnv.app().getCount());
        assertEquals(0, listener.getActiveNotifications().length);
        // The lock comes within 500 of idle time, while the activity finishes only after a further
        // 1500.
        assertTrue(TestEnv.locked());
        TestEnv.idle(1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdLeftClearsAllAndLocks() {
        TestEnv.admin();
        show(TestEnv.note("Anna").build(), TestEnv.note("Ben").build());
        // Drags to x = 0 without releasing. Holding for 1000 clears both notifications.
        drag(sliderWidth() / 2, 0, false);
        TestEnv.idle(1000);
        assertEquals(0, listener.getActiveNotifications().length);
        assertTrue(TestEnv.locked());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dragRightOpensTheNotification() {
        show(TestEnv.note("Anna").setContentIntent(broadcast("OPEN")).build());
        // Drags from the middle to the full width and releases, which fires the content intent
        // "OPEN".
        drag(sliderWidth() / 2, sliderWidth(), true);
        TestEnv.idle(300);
        assertEquals("OPEN", lastBroadcast().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doubleTapUnlocks() {
        show(TestEnv.note("Anna").build());
        doubleTap(activity.findViewById(R.id.dragView));
        TestEnv.idle(100);
        // Unlocking shows up as FLAG_DISMISS_KEYGUARD on the window before the activity finishes.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickReplySendsTheTypedText() {
        RemoteInput input = new RemoteInput.Builder("reply_text").build();
        Notification.Action reply = new Notification.Action.Builder(0, "Reply", broadcast("REPLY")).addRemoteInput(input).build();
        show(TestEnv.note("Anna").addAction(reply).build());
        LinearLayout buttons = (LinearLayout) page(0).findViewById(R.id.buttonLayout);
        // The quick reply button is the last one in the row, after the notification's own actions.
        Button quickReply = (Button) buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals("QUICKREPLY", quickReply.getText().toString());
        quickReply.performClick();
        // Tapping it reveals the reply strip on that page.
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.reply_strip_root).getVisibility());
        ((EditText) page(0).findViewById(R.id.reply_strip_text)).setText("On my way");
        page(0).findViewById(R.id.reply_strip_button).performClick();
        Intent sent = lastBroadcast();
        assertEquals("REPLY", sent.getAction());
        // The typed text comes back in the sent intent under the remote input's key, "reply_text".
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text").toString());
    }

    @Test
    public void clockStripBatteryAndScreenOff() {
        TestEnv.set("kill_popup", true);
        show(TestEnv.note("Anna").build());
        // Long pressing the clock swaps it for the media strip, and long pressing the strip swaps
        // back.
        activity.findViewById(R.id.textClock).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_strip).getVisibility());
        activity.findViewById(R.id.media_strip).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textClock).getVisibility());

        // A charging status with level 57 should show "57" in the battery text and make it
        // visible.
        TestEnv.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        TestEnv.idle(0);
        // Looked up through the decor view, so the battery text can sit anywhere in the window.
        assertEquals("57", text(activity.getWindow().getDecorView(), R.id.battery_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.battery_text).getVisibility());

        // With "kill_popup" on, screen off sends the presenter home and finishes it.
        TestEnv.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestEnv.idle(0);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void darkThemeUsesTheDarkPage() {
        TestEnv.set("display_theme", "Ambient Dark");
        show(TestEnv.note("Anna").build());
        // The dark theme paints the shade black and leaves the page's colour view without a
        // drawable.
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.bg_shade).getBackground()).getColor());
        assertNull(((ImageView) page(0).findViewById(R.id.backColorView)).getDrawable());
    }

    @Test
    public void locksAfterTheTimeout() {
        TestEnv.admin();
        // "5" falls between 4000 and 4000 + 1000 = 5000 of idle time, so the lock must come within
        // the last 1000.
        TestEnv.set("screen_timeout_abs", "5");
        show(TestEnv.note("Anna").build());
        TestEnv.idle(4000);
        assertFalse(TestEnv.locked());
        TestEnv.idle(1000);
        assertTrue(TestEnv.locked());
    }

    @Test
    public void doubleTapOnThePageSleeps() {
        TestEnv.admin();
        TestEnv.set("tap2sleep_", true);
        show(TestEnv.note("Anna").build());
        // Locks at once, with no idle in between, because "tap2sleep_" is on and admin is granted.
        doubleTap(pager);
        assertTrue(TestEnv.locked());
    }

    /**
     * The static wallpaper shadow makes peekFastDrawable return the bitmap set below, which the
     * blurred background is built from.
     */
    @Test
    @Config(shadows = ShadowStaticWallpaperManager.class)
    public void blurredWallpaperIsShownBehind() throws Exception {
        // Sets a 100×200 bitmap as the system wallpaper.
        WallpaperManager.getInstance(TestEnv.app()).setBitmap(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        TestEnv.set("blur_bg", true);
        show(TestEnv.note("Anna").build());
        ImageView background = (ImageView) activity.findViewById(R.id.img_bg);
        // Polls up to 250 times, sleeping 20 ms and idling 10 on each round (about 5 s at most),
        // and stops as soon as the background image has a drawable.
        for (int i = 0; i < 250 && background.getDrawable() == null; i++) {
            Thread.sleep(20);
            TestEnv.idle(10);
        }
        Bitmap blurred = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The blurred image is expected at a fifth of each side: 100/5 = 20 wide and 200/5 = 40
        // high.
        assertEquals(20, blurred.getWidth());
        assertEquals(40, blurred.getHeight());
    }
}
