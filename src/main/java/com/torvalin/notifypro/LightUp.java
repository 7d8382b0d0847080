/*
 * Decides when to show the notification popup, using the proximity sensor to tell whether the
 * device is covered. onCreate reads preferences: with screen-on and proximity enabled and a sensor
 * present, it listens to the sensor and to screen-on broadcasts, and may ignore readings for a set
 * delay. A far reading launches the presenter at once. A near reading schedules a release after
 * the proximity timeout, through a Handler in legacy wakelock mode or otherwise through an
 * AlarmManager wakeup that returns via onNewIntent. The static resumed flag, nearby and
 * alarmPending are shared by these callbacks.
 */
package com.torvalin.notifypro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.torvalin.notifypro.presenter.NotificationActivity;
import com.torvalin.notifypro.presenter_wear.WearNotificationActivity;
import com.torvalin.notifypro.services.NotificationListener;

public class LightUp extends Activity implements SensorEventListener {
    /**
     * Static, set false in onCreate and true in onResume; onNewIntent recreates the activity only
     * once it is true, so a relaunch before the first resume is ignored.
     */
    private static boolean resumed = false;
    private float uncoveredValue = .0f;
    private float coveredValue = .0f;
    /**
     * While true, readings still update nearby but neither launch nor schedule anything; cleared
     * at once when the delay is 0, otherwise by the runnable in scheduleSensorCheck.
     */
    private boolean sensorPaused = true;
    ScreenOnReceiver screenReceiver;
    /**
     * Last proximity state; launchNotification turns it into the turn_screen_on extra (!nearby)
     * and uses it to decide whether to release the wakelock.
     */
    private boolean nearby;
    /**
     * Set once a release is scheduled or the sensor is reset, so repeated near readings cannot
     * schedule again.
     */
    private boolean alarmPending;
    private SensorManager sensorManager;
    private AppPreferences settings;
    Sensor proximitySensor;
    private boolean calibrated;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private Handler handler;
    /**
     * Taken from the hold-wakelock preference: true means timing runs on a Handler and relies on
     * NotificationListener.wakeLock, false means AlarmManager plus short partial wakelocks.
     */
    private boolean legacyMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        resumed = false;
        sensorPaused = true;
        super.onCreate(savedInstanceState);
        settings = new AppPreferences(getApplicationContext());
        alarmPending = false;
        nearby = false;


        legacyMode = settings.isHoldWakelock();


        if (!legacyMode) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The sensorRelease extra routes the alarm to onSensorRelease in onNewIntent.
            alarmIntent = PendingIntent.getActivity(this, 10, new Intent(this, LightUp.class).
                            putExtra("sensorRelease", true).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (settings.isTurnScreenOn()) {
            if (settings.isProximityEnabled()) {
                calibrated = settings.isCalibrateEnabled();

                if (calibrated) {
                    uncoveredValue = settings.getUncoveredValue();
                    coveredValue = settings.getCoveredValue();
                }

                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);


                if (proximitySensor != null) {
                    registerScreenReceiver();
                    int sensorDelay = settings.getSensorDelay();
                    // A delay of 0 lets the first reading act immediately; otherwise readings only
                    // record nearby until the delay ends.
                    if (sensorDelay == 0)
                        sensorPaused = false;

                    // Sampling rate is fixed; sensorDelay is a pause in seconds, not a sampling
                    // setting.
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_GAME);
                    if (sensorDelay != 0)
                        scheduleSensorCheck(sensorDelay);
                } else {
                    // With no proximity sensor, nearby stays false, so the presenter is asked to
                    // turn the screen on.
                    launchNotification();
                }

            } else {
                launchNotification();
            }
        } else {
            // With screen-on disabled, nearby true makes turn_screen_on false and lets
            // launchNotification release the wakelock.
            nearby = true;
            launchNotification();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch without the extra restarts the activity so onCreate evaluates the sensor
        // again.
        if (intent.getBooleanExtra("sensorRelease", false)) {
            onSensorRelease();
        } else if (resumed) {
            recreate();
        }
    }

    @Override
    protected void onDestroy() {

        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // alarmManager and alarmIntent exist only outside legacy mode.
        if (!legacyMode)
            alarmManager.cancel(alarmIntent);

        // The listener or receiver may already be gone (resetSensor nulls sensorManager), so
        // failures are swallowed.
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    private void scheduleSensorCheck(int delay) {
        if (!legacyMode) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wake = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sensor_delay");
            // Holds the CPU 200 ms past the Handler delay so the runnable can run; a delay of 3
            // gives a 3200 ms wakelock.
            wake.acquire(delay * 1000 + 200);
        }

        // Posted on handler, so onDestroy cancels it when the activity goes away during the delay.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts on the last state recorded during the pause: covered schedules a release,
                // uncovered launches at once.
                sensorPaused = false;
                if (nearby)
                    scheduleRelease();
                else
                    resetSensor();
            }
        }, delay * 1000);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorEvent;

        // sensorEvent is 1 for near and 0 for far.
        if (calibrated) {
            // calibrated: only the exact covered reading counts as near
            if ( ((int) event.values[0] == (int) coveredValue)
                    && ((int) event.values[0] != (int) uncoveredValue) ) {
                sensorEvent = 1;
            } else {
                sensorEvent = 0;
            }

        } else {
            // Values are truncated to int before comparing: with a maximum range of 5.0, a reading
            // of 5.0 is far and 4.6 becomes 4, which is near.
            if ((int) event.values[0] >= (int) proximitySensor.getMaximumRange()) {
                sensorEvent = 0;
            } else {
                sensorEvent = 1;
            }
        }


        if (sensorEvent == 1) {
            nearby = true;
            if (!sensorPaused)
                scheduleRelease();
        } else {
            nearby = false;
            if (!sensorPaused)
                resetSensor();
        }
    }

    /**
     * Stops sensing and cancels pending Handler work before launching with nearby false, so the
     * presenter turns the screen on.
     */
    private void resetSensor() {
        nearby = false;
        alarmPending = true;
        sensorManager.unregisterListener(this);
        sensorManager = null;
        proximitySensor = null;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        // The presenter turns the screen on; the receiver would launch it a second time.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        launchNotification();

    }

    private void scheduleRelease() {
        // Ignores near readings after the first one has scheduled a release.
        if (alarmPending)
            return;
        nearby = true;
        alarmPending = true;
        // Timeout in seconds: 10 fires the release 10000 ms from now.
        int keepWake = settings.getProximityTimeout();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = new Handler();
        if (legacyMode) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSensorRelease();
                }
            }, keepWake * 1000);
        } else {
            alarmManager.cancel(alarmIntent);
            // ELAPSED_REALTIME_WAKEUP wakes the device; the alarm fires alarmIntent, whose
            // sensorRelease extra reaches onSensorRelease.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + keepWake * 1000, alarmIntent);
        }
    }


    public void launchNotification() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // During a call nothing is launched, but the activity still finishes below.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            Intent intent;

            // Only this exact theme name selects the older presenter; any other value uses the
            // wear-style one.
            if (settings.getDisplayTheme().equals("NotifyMe legacy")) {
                intent = new Intent(this, NotificationActivity.class);
            } else {
                intent = new Intent(this, WearNotificationActivity.class);
            }

            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("turn_screen_on", !nearby);

            // A one-second partial wakelock keeps the CPU up while the presenter starts and turns
            // the screen on.
            if (!nearby && !legacyMode) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wake = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Screen_On");
                wake.acquire(1000L);
            }
            startActivity(intent);
        }
        // When covered, no screen is turned on, so the held wakelock (legacy mode only) is let go.
        if (nearby)
            releaseWakeLock();
        finish();
    }

    private void registerScreenReceiver() {
        // An existing receiver is unregistered before registering again, so it is never registered
        // twice.
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
            }
        } else
            screenReceiver = new ScreenOnReceiver();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Runs when the timeout ends while still covered. With kill-popup it goes home and finishes;
     * otherwise, unless alt-popup is set, it launches the presenter. With alt-popup the screen
     * receiver stays registered, so turning the screen on later launches the presenter.
     */
    private void onSensorRelease() {

        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sensorManager = null;
        proximitySensor = null;


        if (settings.isKillPopup()) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
            finish();
        } else if (!settings.isAltPopup()) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            launchNotification();
        }

        // The sensor is already unregistered here, so clearing the flag cannot lead to another
        // release.
        alarmPending = false;


        releaseWakeLock();
    }



    /**
     * Acts only in legacy mode, on the static wakelock held by NotificationListener.
     */
    public void releaseWakeLock() {
        if (legacyMode) {
            if (NotificationListener.wakeLock != null) {
                if (NotificationListener.wakeLock.isHeld()) {
                    NotificationListener.wakeLock.release();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * One-shot: when the user turns the screen on while waiting, it unregisters itself and
     * launches the presenter.
     */
    private class ScreenOnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();

            }
            launchNotification();
        }
    }

}
