/*
 * Checks AppHelper's time-window test against the current clock and its duration formatter against
 * fixed counts of seconds.
 */
package com.torvalin.notifypro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    /**
     * Shifts now by whole hours and formats it as HH:mm, so each window is relative to the moment
     * the test runs; Locale.US keeps the digits ASCII.
     */
    private static String hoursFromNow(int hours) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis() + hours * 3600000L);
    }

    @Test
    public void timeRangesWorkWithinADayAndAcrossMidnight() {
        assertTrue(AppHelper.isTimeBetween(hoursFromNow(-1), hoursFromNow(1)));
        assertFalse(AppHelper.isTimeBetween(hoursFromNow(1), hoursFromNow(2)));
        // Start after end wraps past midnight: all day but the hour between them.
        assertTrue(AppHelper.isTimeBetween(hoursFromNow(2), hoursFromNow(1)));
        assertFalse(AppHelper.isTimeBetween(hoursFromNow(1), hoursFromNow(-1)));
        // A start that is not HH:mm is expected to give false rather than throw.
        assertFalse(AppHelper.isTimeBetween("late", "06:00"));
    }

    @Test
    public void durationsListUnitsLargestFirst() {
        // 93784 s = 1 day (86400) + 2 hrs (7200) + 3 mins (180) + 4 secs; zero units are left out,
        // a unit of one drops its s, and each unit ends in a space.
        assertEquals("1 day 2 hrs 3 mins 4 secs ", AppHelper.formatDuration(93784));
        assertEquals("1 hr ", AppHelper.formatDuration(3600));
        assertEquals("2 days 1 sec ", AppHelper.formatDuration(2 * 86400 + 1));
        assertEquals("", AppHelper.formatDuration(0));
    }
}
