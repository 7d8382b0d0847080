/*
 * Drives LightUp with an emulated proximity sensor and a main looper stepped by hand. It checks
 * when the presenter starts, whether it asks to turn the screen on, and how a covered reading, a
 * second start and calibrated values change that.
 */
package com.torvalin.notifypro;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.torvalin.notifypro.presenter_wear.WearNotificationActivity;
import com.torvalin.notifypro.services.NotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LightUpTest {

    private Sensor proximity;
    private ShadowSensorManager sensors;
    private LightUp lightUp;

    @Before
    public void setUp() {
        TestEnv.reset();
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 sets the near boundary: 4 counts as near and 5 as far.
        shadowOf(proximity).setMaximumRange(5);
        sensors = shadowOf((SensorManager) TestEnv.app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(proximity);
    }

    private void start() {
        lightUp = Robolectric.buildActivity(LightUp.class, new Intent(TestEnv.app(), LightUp.class)).setup().get();
    }

    private void reading(float value) {
        // Delivers one reading to every registered listener, so LightUp must have registered
        // during setup for it to land.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{value}).build());
    }

    private Intent presenter() {
        // Each call pops the next started intent, so a second call returns null once the single
        // launch has been taken.
        return shadowOf(lightUp).getNextStartedActivity();
    }

    @Test
    public void uncoveredShowsThePresenterWithTheScreenOn() {
        start();
        reading(5);
        assertNull(presenter());
        TestEnv.idle(1000);
        Intent intent = presenter();
        assertEquals(WearNotificationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("turn_screen_on", false));
        int taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks to the two task flags so other flags LightUp may add do not fail the check.
        assertEquals(taskFlags, intent.getFlags() & taskFlags);
        assertTrue(lightUp.isFinishing());
    }

    @Test
    public void aNotificationDuringTheDelayRestartsTheCheckWithoutAnExtraLaunch() {
        ActivityController<LightUp> controller = Robolectric.buildActivity(LightUp.class,
                new Intent(TestEnv.app(), LightUp.class)).setup();
        lightUp = controller.get();
        // A new intent arrives 500 ms into the delay; the check restarts and still yields one
        // launch, as the null on the second pop shows.
        TestEnv.idle(500);
        controller.newIntent(new Intent(TestEnv.app(), LightUp.class));
        reading(5);
        TestEnv.idle(1000);
        assertTrue(presenter().getBooleanExtra("turn_screen_on", false));
        assertNull(presenter());
    }

    @Test
    public void coveredKeepsTheScreenOffAndReleasesAfterTheTimeout() {
        TestEnv.set("alt_popup", false);
        // A held partial wake lock goes into the listener's static field so the test can see
        // LightUp release it.
        NotificationListener.wakeLock = ((PowerManager) TestEnv.app().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
        NotificationListener.wakeLock.acquire();
        start();
        reading(0);
        TestEnv.idle(1000);
        // 1000 + 9000 ms makes 10 s with nothing started; one more second brings the launch, with
        // the screen left off and the wake lock released.
        TestEnv.idle(9000);
        assertNull(presenter());
        TestEnv.idle(1000);
        assertFalse(presenter().getBooleanExtra("turn_screen_on", true));
        assertFalse(NotificationListener.wakeLock.isHeld());
    }

    @Test
    public void readingsCountAsNearOnlyBelowRangeOrAtTheCalibratedValue() {
        // A delay of "0" makes the presenter start on the reading itself, with no idling.
        TestEnv.set("sensor_delay", "0");
        start();
        // Without calibration, 4 is below the range of 5, so it counts as near and nothing starts.
        reading(4);
        assertNull(presenter());

        TestEnv.app().getSharedPreferences("DEFAULT_PREFS", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("calibrate_enabled", true).commit();
        // With calibration on, only the covered value 3 counts as near; 4 is taken as uncovered
        // and the presenter starts with the screen on.
        TestEnv.prefs().setCoveredValue(3);
        TestEnv.prefs().setUncoveredValue(8);
        start();
        reading(3);
        assertNull(presenter());
        reading(4);
        assertTrue(presenter().getBooleanExtra("turn_screen_on", false));
    }
}
