/*
 * A full-width dialog that shows one notification per ViewPager page, with an icon tab indicator
 * and a slider control below. Slider touches go through a GestureDetector into
 * SliderGestureListener, which moves the handle position in currentX and previousX and sets the
 * touchingSlider, swipeActive and threshold flags that the release code in onCreate reads.
 * Releasing at the left limit dismisses the current notification, and releasing at the right limit
 * opens it. Holding at the left limit for a second cancels all notifications and locks the screen,
 * and a double tap lets the keyguard go and closes the dialog. Touches and new pages restart the
 * AppHelper timer, and the dialog cancels itself once no pages are left.
 */
package com.torvalin.notifypro.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.AppHelper;
import com.torvalin.notifypro.AppPreferences;
import com.torvalin.notifypro.Storage;
import com.torvalin.notifypro.indicators.TabPageIndicator;
import com.torvalin.notifypro.services.NotificationListener;

public class NotificationDialog extends Dialog {

    private ViewPager viewPager;
    private SliderSurfaceView slider;
    private Handler handler;
    private AppPreferences settings;
    private GestureDetectorCompat gestureDetector;
    private TabPageIndicator indicator;
    private NotificationPagerAdapter adapter;
    /**
     * Static, so it is shared by every dialog instance; onCreate reloads it from settings.
     */
    private static boolean hapticEnabled = true;

    AppHelper helper;
    /**
     * Handle positions in slider pixels: currentX is drawn, and previousX is the value before the
     * last move, used to detect crossing a limit.
     */
    float previousX, currentX;
    /**
     * touchingSlider means the press began on the handle; swipeActive must also be true for a
     * release to act; the threshold flags make each limit crossing fire only once.
     */
    boolean touchingSlider, leftThresholdPassed, rightThresholdPassed, swipeActive;

    public NotificationDialog(Context context) {
        super(context);
        settings = new AppPreferences(context);

        // getOwnerActivity stays unset for a non-Activity context, and dismissAndClear and
        // onDoubleTap use the owner's window.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        helper = new AppHelper();
        // The lock is scheduled when the dialog is constructed, before it is first shown.
        helper.scheduleLock(settings.getScreenTimeoutAbs(), context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        hapticEnabled = settings.isVibration();
        int immersiveMode = settings.getImmersiveStyle();
        // Zero means the system UI is left unchanged; any other style is turned into visibility
        // flags by AppHelper.
        if (immersiveMode != 0)
            getWindow().getDecorView().setSystemUiVisibility(AppHelper.getStyleResource(immersiveMode));

        setContentView(R.layout.custom_dialog);
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().getAttributes().windowAnimations = R.style.Animations_DialogWindow;

        adapter = new NotificationPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps up to five pages on each side of the current one attached to the pager.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setPageTransformer(true, new CrossfadePageTransformer());
        viewPager.setAdapter(adapter);

        // Only when restartTimer returns true do pager touches restart it; returning false still
        // lets the pager handle the swipe.
        if (helper.restartTimer()) {
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    helper.restartTimer();
                    return false;
                }
            });
        }

        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        handler = new Handler();
        slider = (SliderSurfaceView) findViewById(R.id.slider);
        
        // Cancel dialog when needed
        gestureDetector = new GestureDetectorCompat
                (getContext(), new SliderGestureListener());

        slider.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                helper.restartTimer();

                // On release the position is checked against the limits before the handle is
                // reset; every event, release included, also goes to the gesture detector.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // handle release action
                    if (event.getX() <= slider.leftLimit && swipeActive) {
                        // handle discard action
                        dismissNotification(viewPager.getCurrentItem());
                    } else if (event.getX() >= slider.rightLimit && swipeActive) {
                        // handle view action
                        dismissAndClear();
                        // Returning here skips the reset, so the handle stays at the right end
                        // while the dialog closes.
                        return true;
                    }
                    // This drops a pending left-end hold action, because the finger is lifted
                    // before its one-second delay ends.
                    handler.removeCallbacksAndMessages(null);
                    touchingSlider = swipeActive = false;
                    currentX = slider.centerX;
                    slider.drawSlider(currentX, false);
                }

                return gestureDetector.onTouchEvent(event);
            }
        });

        // Puts the SurfaceView above the dialog window so the slider is not hidden behind it.
        slider.setZOrderOnTop(true);

        initLayoutListeners();
    }

    public void initLayoutListeners() {
        try {
            // Waits for the first layout so the slider has its real width and height before
            // initSlider; the listener removes itself so it runs only once.
            slider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    slider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    initSlider();
                }
            });

            // Sizes the pager to the first page's measured height once the pager has a width,
            // since no page has been made primary yet.
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    //Resize the initial first child
                    ((NotificationPagerAdapter) viewPager.getAdapter()).resizePage(viewPager, 0);
                }
            });
        } catch (Exception e) {
            // Fall back to a delayed slider setup
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    initSlider();
                }
            }, 500);
        }

    }

    private void initSlider() {
        // Limits and centre come first and bitmaps second, because the gesture listener needs both
        // centerX and the icon half sizes.
        slider.computeLayout(slider.getWidth(), slider.getHeight(), settings.getSliderPadding());
        slider.loadBitmaps();

        currentX = slider.centerX;
        // For an 800 px wide slider, currentX is 400 and previousX is 200, so the two start out
        // different.
        previousX = currentX / 2;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The first draw is delayed 100 ms; drawSlider returns without drawing if the
                // surface can't be locked yet.
                slider.drawSlider(currentX, false);
            }
        }, 100);
    }

    /**
     * Opens the notification on the current page: on Lollipop and later the dialog stops showing
     * over the lock screen, the owner asks for the keyguard to go, the repeat alarm stops, and
     * after 100 ms Storage opens the notification and the dialog cancels.
     */
    public void dismissAndClear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getOwnerActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (settings.isRepeatEnable())
            NotificationListener.cancelAlarm();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                ((Storage) getContext().getApplicationContext()).openNotification(viewPager.getCurrentItem());
                cancel();
            }
        }, 100);
    }

    public void addNotificationView(View view, Drawable icon) {
        adapter.addView(view, icon);
        adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
        helper.restartTimer();
    }

    /**
     * removeViewAt returns the number of pages left, and only zero triggers a cancel. force is
     * true for a user dismissal, which may lock the screen, and false for a service-driven
     * removal.
     */
    public void removeView(int index, boolean force) {
        int viewsLeft = adapter.removeViewAt(viewPager, index);
        if (viewsLeft == 0) {
            // the last item was removed
            if (force) {
                // we just want to cancel the dialog, as all views are removed
                if (settings.isAutoOff()) {
                    // With smart off enabled, the screen locks only if it lit up less than 30 s
                    // ago: 20 s ago locks, 45 s ago does not.
                    if (!settings.isSmartOff() || System.currentTimeMillis() - NotificationListener.lastLightUpTime < 30000) {
                        AppHelper.lockScreen(getContext());
                    }
                }
                if (settings.isRepeatEnable())
                    NotificationListener.cancelAlarm();
                cancel();
            } else {
                // views are already removed, ask the service for a passive cancel
                Intent cancelAll = new Intent("com.torvalin.notifypro.services.MESSAGE");
                cancelAll.putExtra("command", "JUST_PASSIVE_CANCEL");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(cancelAll);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // double check if adapter has any views left
                        if (adapter.getCount() == 0) {
                            cancel();
                        }
                    }
                }, 1000);
            }
        }
        // Runs in every case, so the tabs follow the adapter even when pages remain.
        indicator.notifyDataSetChanged();
    }

    public void dismissNotification(int index) {
        ((Storage) getContext().getApplicationContext()).removeNotification(index);
        removeView(index, true);
    }

    public void resetViews() {
        adapter.clearViews(viewPager);
    }

    private class SliderGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        /**
         * Reused on each down event to hold the touch point and the slider centre for the distance
         * check.
         */
        float[] touchPoint = new float[2];
        float[] sliderCenter = new float[2];

        @Override
        public boolean onDown(MotionEvent e) {
            touchPoint[0] = e.getX();
            touchPoint[1] = e.getY();
            sliderCenter[0] = slider.centerX;
            sliderCenter[1] = slider.centerY;
            // A press counts as grabbing the handle only within half an icon height of the centre:
            // with a half height of 48, a touch 30 px from the centre grabs it and one 60 px away
            // does not.
            if (slider.distance(touchPoint, sliderCenter) < slider.iconHalfHeight) {
                touchingSlider = swipeActive = true;
                if (hapticEnabled) slider.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                leftThresholdPassed = rightThresholdPassed = false;
            }
            slider.drawSlider(currentX, touchingSlider);
            // Returning false for a press off the handle leaves the touch unhandled, so the view
            // gets no more events of that gesture.
            return touchingSlider;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            super.onDoubleTap(e);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getOwnerActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            if (settings.isRepeatEnable())
                NotificationListener.cancelAlarm();

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    cancel();
                }
            }, 100);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A mostly vertical drag drops the handle: with a half width of 40, a finger 10 px
            // right and 60 px below the centre gives 60 / (10 + 40) = 1.2 and releases, while 200
            // px right gives 60 / 240 = 0.25 and keeps it.
            if (Math.abs(e2.getY() - slider.centerY) / (Math.abs(e2.getX() - slider.centerX) + slider.iconHalfWidth) >= 1.0f) {
                touchingSlider = swipeActive = false;
            }

            if (touchingSlider) {
                previousX = currentX;
                currentX = e2.getX();
            }
            if (previousX != currentX) {
                
                //collapse all if slider is held at the left end
                if (previousX > slider.leftLimit && currentX <= slider.leftLimit && !leftThresholdPassed) {
                    if (hapticEnabled) slider.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    leftThresholdPassed = true;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            
                            // collapse notifications
                            if (touchingSlider) {
                                if (hapticEnabled) slider.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                Intent cancelAll = new Intent("com.torvalin.notifypro.services.MESSAGE");
                                cancelAll.putExtra("command", "CANCEL_ALL");
                                NotificationListener.popupMode = false;
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(cancelAll);
                                
                                // lock the screen
                                AppHelper.lockScreen(getContext());
                                
                                // cancel alarm if any repeat tasks
                                if (settings.isRepeatEnable()) {
                                    NotificationListener.cancelAlarm();
                                }
                                
                                // finally cancel dialog
                                cancel();
                            }
                        }
                    }, 1000);
                }
                
                //mark the right end as reached
                if (previousX < slider.rightLimit && currentX >= slider.rightLimit && !rightThresholdPassed) {
                    if (hapticEnabled) slider.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    rightThresholdPassed = true;
                }
                
                //revert if the handle leaves the left end
                if (leftThresholdPassed && currentX > slider.leftLimit) {
                    leftThresholdPassed = false;
                    // Clears the pending hold action; this handler is used only for that runnable
                    // and the release reset.
                    handler.removeCallbacksAndMessages(null);
                }
                
                if (rightThresholdPassed && currentX < slider.rightLimit) {
                    rightThresholdPassed = false;
                }

                // Do operations after checking it's touchingSlider as user might have released already
                if (!touchingSlider) {
                    previousX = currentX;
                    currentX = slider.centerX;
                }
            }

            slider.drawSlider(currentX, touchingSlider);

            // Returning false leaves the scroll unconsumed; all state changes above have already
            // happened.
            return false;
        }
    }
}
