/*
 * Shows stored notifications over the lock screen as swipeable pages, together with a clock or
 * media-control strip and a horizontal slider handle. onCreate copies preferences into static
 * display flags and builds the pager from the application-level Storage through loadPages.
 * onResume registers receivers for view updates, screen-off and, optionally, battery; onPause
 * drops the update and battery receivers again. Dragging the handle fully left removes the current
 * page, and holding it there for a second cancels everything and locks the screen; dragging fully
 * right opens the current notification. removePage animates unless the deadline from setDeadline
 * is still ahead, and onPageRemoved fades out and finishes once the adapter is empty.
 */
package com.torvalin.notifypro.presenter_wear;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppHelper;
import com.torvalin.notifypro.AppPreferences;
import com.torvalin.notifypro.DoubleTapListener;
import com.torvalin.notifypro.Storage;
import com.torvalin.notifypro.indicators.IconIndicator;
import com.torvalin.notifypro.presenter.NotificationActivity;
import com.torvalin.notifypro.services.NotificationListener;

public class WearNotificationActivity extends FragmentActivity implements DeadlineSetter{
    private static final String TAG = "WearNotificationActivity";
    /**
     * Package-visible static display options; onCreate overwrites every one of them from
     * AppPreferences before loadPages builds any page, so the initial values matter only before
     * that.
     */
    static boolean showExpanded = true;
    static boolean showTitle = true;
    static boolean ambientDark = false;
    static boolean actionUnlock = true;
    static boolean contactPic;
    static boolean hapticEnabled = true;
    static int contentFontSize;
    static int titleFontSize;
    private WearPagerAdapter pagerAdapter;
    private TextClock clock;
    private View rootView, mediaStrip;
    /**
     * True while removePage's shrink animation runs; ViewUpdateReceiver defers ADD_NEW_VIEW
     * reloads by 500 ms while it is set.
     */
    private boolean animating = false;
    private ImageView dragImage;
    private ImageView dismissImage;
    private ImageView targetImage;
    private ViewUpdateReceiver viewUpdateReceiver;
    private WearNotificationActivity.ScreenOffReceiver screenOffReceiver;
    private BatteryReceiver batteryReceiver;
    private TextView batteryText;
    private ImageButton prevButton, nextButton, playPauseButton;
    private GestureDetector gestureDetector;
    private AppPreferences settings;
    private AudioManager audioManager;
    private AppHelper screenHelper;
    private ViewPager pager;
    /**
     * Only the slider's delayed cancel-all runnable is posted here, so
     * removeCallbacksAndMessages(null) on this handler cancels exactly that pending action; other
     * delays use their own new Handler.
     */
    private Handler handler;
    private IconIndicator pageIndicator;
    /**
     * Wall-clock millis from setDeadline; until it passes, removePage removes at once without the
     * shrink animation. At 0 every removal animates, because the current time is always greater.
     */
    private long deadline = 0;

    /**
     * uniqueId of the last ADD_NEW_VIEW handled without deferral; a broadcast carrying a different
     * id reloads with the zoom-in.
     */
    private String lastUniqueId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView so the window shows over
        // the keyguard; the screen is also woken and kept on unless the launching intent passes
        // turn_screen_on as false.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if(getIntent().getExtras().getBoolean("turn_screen_on", true)){
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        settings = new AppPreferences(this.getApplicationContext());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_notification);
        if(settings.isLockOrientation()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ambientDark = settings.getDisplayTheme().equals("Ambient Dark");
        showExpanded = settings.isShowExpanded();
        actionUnlock = settings.isActionUnlock();
        contactPic = settings.isContactPic();
        showTitle = settings.isShowTitle();
        contentFontSize = settings.getContentFontSizeIncrement();
        titleFontSize = settings.getTitleFontSizeIncrement();
        hapticEnabled = settings.isVibration();

        screenHelper = new AppHelper();

        // The transparency preference is scaled by 2.55, truncated to int and subtracted from 255
        // to give the shade's alpha, so 0 leaves it fully opaque black; Ambient Dark skips the
        // subtraction and always uses 255.
        int alpha = 255 - (int)(ambientDark? 0 : 2.55*settings.getBgTransparency());
        findViewById(R.id.bg_shade).setBackground(new ColorDrawable(Color.argb(alpha, 0, 0, 0)));

        pager = (ViewPager) findViewById(R.id.wear_pager);
        // Keeps up to five pages on each side of the current one alive, so neighbouring
        // notification fragments aren't recreated while swiping.
        pager.setOffscreenPageLimit(5);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());

        pageIndicator = (IconIndicator) findViewById(R.id.indicator);

        // Cleared before the first build so that onResume reloads only for removals flagged after
        // this point.
        NotificationListener.notificationRemoved = false;

        loadPages(true);

        //setup gesture listener
        gestureDetector = new GestureDetector(this, new SwipeGestureListener());

        handler = new Handler();

        //set up UI elements
        dragImage = (ImageView) findViewById(R.id.dragView);
        dismissImage = (ImageView) findViewById(R.id.dismissView);
        targetImage = (ImageView) findViewById(R.id.targetView);
        batteryText = (TextView) findViewById(R.id.battery_text);

        rootView = findViewById(R.id.wear_activity_parent);

        nextButton = (ImageButton) findViewById(R.id.nextButton);
        prevButton = (ImageButton) findViewById(R.id.prevButton);
        playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        mediaStrip = findViewById(R.id.media_strip);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        //play controls dispatchers
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
        });

        //Text Clock
        clock = (TextClock) findViewById(R.id.textClock);
        // Nulling one TextClock pattern makes it fall back to the other, so "12" always shows the
        // 12-hour pattern (with or without AM/PM) and "24" the 24-hour one; any other value keeps
        // both defaults and follows the system setting.
        String clockFormat = settings.getClockFormatProxy();
        if(clockFormat.equals("12")) {
            clock.setFormat24Hour(null);
            if (settings.isShowAmpm()) {
                clock.setFormat12Hour("h:mm a");
            } else {
                clock.setFormat12Hour("h:mm");
            }
        } else if(clockFormat.equals("24")) {
            clock.setFormat12Hour(null);
        }
        clock.setTextSize(settings.getClockSize());

        //setup toggle to switch between clock & media strip
        clock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clock.setVisibility(View.GONE);
                mediaStrip.setVisibility(View.VISIBLE);
                return false;
            }
        });
        mediaStrip.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clock.setVisibility(View.VISIBLE);
                mediaStrip.setVisibility(View.GONE);
                return true;
            }
        });

        setupDragView();

        if(settings.isBlurBg()){
            blurBackground();
        }

        viewUpdateReceiver = new ViewUpdateReceiver();
        screenOffReceiver = new ScreenOffReceiver();
        batteryReceiver = new BatteryReceiver();

        screenHelper.scheduleLock(settings.getScreenTimeoutAbs(), this);

        // This listener restarts the timer on every pager touch and returns false so the pager
        // still gets the event; it is attached only when restartTimer returns true here.
        if(screenHelper.restartTimer()){
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    screenHelper.restartTimer();
                    return false;
                }
            });
        }

        //allow content to stay on screen till timeout runs out
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }, screenHelper.timeoutMillis == 0 ?500 :screenHelper.timeoutMillis - 500);

        // A view holds one touch listener, so when tap-to-sleep is on this replaces the
        // timer-restart listener above; each listener instance owns its own DoubleTapListener and
        // GestureDetector.
        if(settings.isTapToSleep()){
            pager.setOnTouchListener(new View.OnTouchListener() {
                DoubleTapListener doubleTapListener = new DoubleTapListener(WearNotificationActivity.this);
                GestureDetector detector = new GestureDetector(WearNotificationActivity.this, doubleTapListener);

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void dispatchMediaKey(int keyCode) {
        if (audioManager != null) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            audioManager.dispatchMediaKeyEvent(event);
            // send up event
            event = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
            audioManager.dispatchMediaKeyEvent(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Onresume called");
        // Style id 0 leaves system UI visibility untouched; any other id is mapped to flags by
        // AppHelper.getStyleResource.
        int styleId = settings.getImmersiveStyle();
        if(styleId != 0) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(AppHelper.getStyleResource(styleId));
        }
        if(settings.isHoldWakelock() && NotificationListener.wakeLock != null && NotificationListener.wakeLock.isHeld()){
            new AppHelper.ScreenWakeTask().execute(this);
        }
        // While a call is ringing or active the popup closes at once, before any receiver is
        // registered or popupMode is set.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            finish();
            return;
        }

        // Update and battery receivers live only between onResume and onPause, so page updates
        // reach the activity only while it is in the foreground; the screen-off receiver is
        // unregistered only in onDestroy, so it still fires while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(viewUpdateReceiver, new IntentFilter("com.torvalin.notifypro.ADD_OR_REMOVE_VIEW"));
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        if(settings.isShowCharge()){
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        // popupMode is a static flag on NotificationListener that is true only while this activity
        // is resumed; it is also cleared just before cancel-all.
        NotificationListener.popupMode = true;
        screenHelper.restartTimer();

        // If notificationRemoved was set while paused, the pages are rebuilt from Storage with the
        // zoom-in and the flag is cleared.
        if(NotificationListener.notificationRemoved){
            loadPages(true);
            NotificationListener.notificationRemoved = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister is wrapped because the receiver may not be registered, for example
        // battery when show-charge is off, or when onResume returned early during a call; the
        // exception is logged and ignored.
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(viewUpdateReceiver);
        }catch (Exception e){ e.printStackTrace();}
        try{
            unregisterReceiver(batteryReceiver);
        }catch (Exception e){ e.printStackTrace();}

        NotificationListener.popupMode = false;

        screenHelper.cancelTimer();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fragment_enter, R.anim.lockscreen_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(viewUpdateReceiver);
        }catch (Exception e){ e.printStackTrace();}
        try{
            unregisterReceiver(screenOffReceiver);
        }catch (Exception e){ e.printStackTrace();}
    }

    private void blurBackground(){
        // Runs once, on the first pre-draw after layout, because the listener removes itself
        // before drawing the blurred wallpaper into img_bg.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                AppHelper.setBlurredWallpaper(
                        WearNotificationActivity.this,
                        (ImageView) findViewById(R.id.img_bg));
                return true;
            }
        });

    }

    /**
     * Builds a fresh adapter from all of Storage's notifications on every call instead of patching
     * the old one. With an empty store it finishes, unless the lockscreen is enabled and
     * show-only-if-notifications is off, in which case an empty pager stays. Exceptions are logged
     * and swallowed.
     */
    private void loadPages(boolean animate){
        try{
            if( ((Storage)getApplication()).getCount() == 0
                    && (!settings.isLockscreenEnabled()
                    || settings.isShowLsIfNotif())){
                finish();
                return;
            }
            pagerAdapter = new WearPagerAdapter(getSupportFragmentManager());

            for (StatusBarNotification n : ((Storage) getApplication()).getNotifications()) {
                pagerAdapter.addNotification(n, NotificationActivity.getNotificationIcon(this, n));
            }
            pager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(pager);
            pageIndicator.notifyDataSetChanged();
            screenHelper.restartTimer();
            // animate starts the pager at half size and scales it to full with the animator's
            // default duration; false just swaps the pages.
            if(animate) {
                pager.setScaleX(0.5f);
                pager.setScaleY(0.5f);
                pager.animate().scaleX(1f).scaleY(1f);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * setupSwipeDrag needs measured widths, so it waits for dragImage's first global layout; if
     * adding the listener throws, it runs once after 500 ms instead.
     */
    private void setupDragView() {
        try {
            dragImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    dragImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupSwipeDrag();
                }
            });
        } catch (Exception e) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupSwipeDrag();
                }
            }, 500);
        }
    }

    /**
     * Turns the handle into a three-way slider: resting in the middle, dismiss at the left end,
     * open at the right end.
     */
    private void setupSwipeDrag() {
        int buffer = settings.getSliderPadding();

        final View sliderLayout = findViewById(R.id.sliderLayout);

        if(buffer != 0){
            sliderLayout.setPadding(buffer, 0, buffer, 0);
        }

        // The halves use integer division before widening to float, so an 81 px handle gives 40.
        // Example: slider 400 px wide, buffer 20, handle 80 px gives halfDragWidth 40, centerX
        // 180, middleTranslationX 140 and maxTranslationX 280; the handle rests at 140 and travels
        // 0 to 280.
        final float halfDragWidth = dragImage.getWidth() / 2;
        final float centerX = (sliderLayout.getWidth() / 2) - buffer;
        final float middleTranslationX = centerX - halfDragWidth;
        final float maxTranslationX = 2 * middleTranslationX;

        dragImage.setTranslationX(middleTranslationX);

        // downXValue and the two flags live in this listener and persist across the events of one
        // drag.
        dragImage.setOnTouchListener(new View.OnTouchListener() {
            float downXValue = 0;
            boolean deleteNotified, viewNotified;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                screenHelper.restartTimer();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Offset chosen so that rawX minus it equals middleTranslationX at the touch
                    // point; with the numbers above, raw 300 gives 300+40-180 = 160, and 300-160 =
                    // 140.
                    downXValue = event.getRawX() + halfDragWidth - centerX;
                    deleteNotified = viewNotified = false;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float currentX = event.getRawX() - downXValue;
                    // Inside the track the handle follows the finger, and returning from either
                    // end undoes that end's state, including any queued cancel-all.
                    if (currentX >= 0 && currentX <= maxTranslationX) {
                        dragImage.setTranslationX(currentX);
                        if (deleteNotified || viewNotified) {
                            viewNotified = deleteNotified = false;
                            handler.removeCallbacksAndMessages(null);
                            dragImage.setImageDrawable(null);
                        }
                    } else if (currentX < 0) {
                        dragImage.setTranslationX(0);
                        if (!deleteNotified) {
                            if(hapticEnabled) {
                                dragImage.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            }
                            dragImage.setImageDrawable(getResources().getDrawable(R.drawable.dismiss_target_pressed));
                            deleteNotified = true;

                            // Broadcasts a local CANCEL_ALL command with popupMode already
                            // cleared, locks the screen, stops the repeat alarm if enabled, and
                            // finishes.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(hapticEnabled) {
                                        dragImage.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                    }
                                    Intent intent = new Intent("com.torvalin.notifypro.services.MESSAGE");
                                    intent.putExtra("command", "CANCEL_ALL");
                                    NotificationListener.popupMode = false;
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    AppHelper.lockScreen(getApplicationContext());
                                    if (settings.isRepeatEnable()) {
                                        NotificationListener.cancelAlarm();
                                    }
                                    finish();
                                }
                            }, 1000);
                        }
                    } else if (currentX > maxTranslationX) {
                        // Beyond the right end the view-target image is set on every move, but the
                        // haptic tick fires only on first entry.
                        dragImage.setTranslationX(maxTranslationX);
                        dragImage.setImageDrawable(getResources().getDrawable(R.drawable.view_target_pressed));
                        if (!viewNotified) {
                            if(hapticEnabled) {
                                dragImage.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            }
                            viewNotified = true;
                        }
                    }
                }
                // Release at or left of 0 removes the current page; the queued cancel-all is
                // dropped below unless it already ran. Release at or past the right end opens the
                // notification and skips the reset. Otherwise the handle glides back to the middle
                // over 500 ms and both targets shrink away.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float currentX = event.getRawX() - downXValue;
                    if(currentX <= 0) {
                        removePage(pager.getCurrentItem(), true);
                    }

                    if (currentX >= maxTranslationX) {
                        finishWithFade();
                        return true;
                    }
                    handler.removeCallbacksAndMessages(null);
                    dragImage.animate().translationX(middleTranslationX).setDuration(500);
                    dragImage.setImageDrawable(null);
                    dragImage.setBackgroundResource(R.drawable.touch_anim_out);
                    ((AnimationDrawable) dragImage.getBackground()).start();
                    dismissImage.animate().scaleX(0).scaleY(0).setDuration(200).setInterpolator(new AccelerateInterpolator());
                    targetImage.animate().scaleX(0).scaleY(0).setDuration(200).setInterpolator(new AccelerateInterpolator());
                }
                // Every event also goes to gestureDetector, and its result becomes this listener's
                // result; onDown returning true keeps the event stream coming, which lets a double
                // tap on the handle be detected.
                return gestureDetector.onTouchEvent(event);
            }
        });

    }

    private void finishWithFade() {
        // Drops show-when-locked on Lollipop and later and requests keyguard dismissal, stops the
        // repeat alarm if enabled, and zooms the pager out over 200 ms; after the same 200 ms it
        // opens the current page through Storage and finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (settings.isRepeatEnable()) {
            NotificationListener.cancelAlarm();
        }
        pager.animate().alpha(0).scaleX(2f).scaleY(2f).setDuration(200);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Storage) getApplicationContext()).openNotification(pager.getCurrentItem());
                finish();
            }
        }, 200);
    }

    private void removePage(final int position, final boolean animate) {
        // The animated path shrinks the pager toward the left and removes the item only when the
        // animation ends, then slides the pager back in from the right. animate true (the slider)
        // also removes the item from Storage; false (REMOVE_VIEW broadcast) updates only the
        // adapter. Before the deadline the same removal happens immediately.
        if( System.currentTimeMillis() > deadline ){
            animating = true;
            pager.animate()
                    .alpha(1)
                    .scaleY(0f)
                    .scaleX(0f)
                    .translationX(-pager.getWidth()/2 - 12)
                    .translationY(0)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // ViewPropertyAnimator keeps its listener across animations, so it is
                            // cleared here or the slide-in below would run this callback again.
                            pager.animate().setListener(null);
                            if (animate) {
                                ((Storage) getApplicationContext())
                                        .removeNotification(position);
                            }
                            onPageRemoved(position, animate);
                            animating = false;
                            pager.setAlpha(0f);
                            pager.setScaleY(1f);
                            pager.setScaleX(1f);
                            // Placed invisible half a width (less 12 px) to the right, then faded
                            // in and slid to 0, mirroring the exit to the left.
                            pager.setTranslationX(pager.getWidth() / 2 - 12);
                            pager.setTranslationY(0);
                            pager.animate()
                                    .alpha(1)
                                    .translationX(0)
                                    .setDuration(200).start();
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).start();
        } else {
            if (animate) {
                ((Storage) getApplicationContext())
                        .removeNotification(position);
            }
            onPageRemoved(position, animate);
        }
    }

    private void onPageRemoved(int position, boolean animate){
        // Acts only when the adapter's removeNotification returns 0, i.e. the last page is gone.
        if(pagerAdapter.removeNotification(pager, pageIndicator, position) == 0){
            pageIndicator.notifyDataSetChanged();
            // Only slider removals may lock the screen and stop the repeat alarm. With auto-off
            // and smart-off both on, a light-up 20 s ago locks and one 40 s ago does not; with
            // smart-off off, it always locks.
            if (animate) {
                //all pages were cleared by remove. Activity is now definitely expired.
                //Lock screen if option enabled
                if(settings.isAutoOff()
                        && (!settings.isSmartOff()
                        || System.currentTimeMillis()
                        - NotificationListener.lastLightUpTime < 30000 )){
                    //if option to lock only if device is already locked is set,
                    //check if notification arrived in last 30s
                    AppHelper.lockScreen(WearNotificationActivity.this);
                }
                if (settings.isRepeatEnable()) {
                    NotificationListener.cancelAlarm();
                }
                // Fades out and finishes unless an empty popup should stay as a lockscreen;
                // onAnimationCancel also finishes, so an interrupted fade still closes the
                // activity.
                if(!settings.isLockscreenEnabled() || settings.isShowLsIfNotif()){
                    rootView.animate()
                            .alpha(0)
                            .setDuration(300)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    finish();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    finish();
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                }
            }
            // Runs for both removal kinds. A broadcast removal that emptied the adapter also fades
            // out after a second, and a page loaded in the meantime gives a nonzero count that
            // keeps the popup open.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //recheck after 1 sec
                    if(pagerAdapter.getCount() == 0
                            && (!settings.isLockscreenEnabled() || settings.isShowLsIfNotif())){
                        rootView.animate()
                                .alpha(0)
                                .setDuration(300)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        finish();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        finish();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    //------gesture listener class-------//
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if(hapticEnabled) {
                dragImage.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
            dragImage.setBackgroundResource(R.drawable.touch_anim);
            ((AnimationDrawable) dragImage.getBackground()).start();
            dismissImage.animate().scaleX(1).scaleY(1).setDuration(200).setInterpolator(new AccelerateInterpolator());
            targetImage.animate().scaleX(1).scaleY(1).setDuration(200).setInterpolator(new AccelerateInterpolator());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            super.onDoubleTap(e);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            if (settings.isRepeatEnable()) {
                NotificationListener.cancelAlarm();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
            return true;
        }

    }

    private boolean differsFromLast(String newId){
        return !lastUniqueId.equals(newId);
    }

    public void setLastUniqueId(String lastUniqueId) {
        this.lastUniqueId = lastUniqueId;
    }

    //-------handle view updates-----//
    class ViewUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            String command = intent.getStringExtra("command");
            if (command != null && command.equals("REMOVE_VIEW")) {
                int index = intent.getIntExtra("index", -1);
                if( pagerAdapter != null && index != -1 ) {
                    removePage(index, false);
                }
            } else if (command != null && command.equals("ADD_NEW_VIEW")) {
                if( !animating ) {
                    //if intent and last notification are different animate
                    loadPages(differsFromLast(intent.getStringExtra("uniqueId")));
                    setLastUniqueId(intent.getStringExtra("uniqueId"));
                }else{
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadPages(false);
                        }
                    }, 500);
                }
            }
        }
    }

    //---------Show battery when charging---------//
    class BatteryReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            if(!isCharging){
                batteryText.setVisibility(View.GONE);
            }else {
                batteryText.setVisibility(View.VISIBLE);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                batteryText.setText(String.valueOf(level));
            }
        }
    }

    //----class for handling screen off events-----//
    public class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if(settings.isKillPopup()){
                    startActivity(new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME));
                    finish();
                }
            }
        }
    }
}
