/*
 * Checks how AppPreferences reads its stored strings: an empty or unparsable number falls back to
 * that setting's own default, and the persistence mark starts on for a known music player until it
 * is written.
 */
package com.torvalin.notifypro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void numbersFallBackToTheirDefaults() {
        // A fresh sandbox has no stored value, so the default of 10 is returned before any write.
        AppPreferences prefs = TestEnv.prefs();
        assertEquals(10, prefs.getProximityTimeout());
        TestEnv.set("proximity_timeout", "abc");
        assertEquals(10, prefs.getProximityTimeout());
        TestEnv.set("proximity_timeout", "7");
        assertEquals(7, prefs.getProximityTimeout());

        TestEnv.set("title_font_size_increment", "");
        TestEnv.set("content_font_size_increment", "big");
        assertEquals(0, prefs.getTitleFontSizeIncrement());
        // An unparsable content increment gives 13 while an empty title increment gives 0, so each
        // setting has its own fallback.
        assertEquals(13, prefs.getContentFontSizeIncrement());

        TestEnv.set("repeat_interval", "0");
        TestEnv.set("repeat_until", "soon");
        // 5 * 60 * 1000 is five minutes in milliseconds; a stored "0" also yields this default,
        // unlike the valid "7" above.
        assertEquals(5 * 60 * 1000, prefs.getRepeatInterval());
        assertEquals(30 * 60 * 1000, prefs.getRepeatUntil());
        TestEnv.set("wear_fragment_height", "tall");
        assertEquals(120, prefs.getWearFragmentHeight());
    }

    @Test
    public void persistenceIsOnForMusicAppsUntilSet() {
        AppPreferences prefs = TestEnv.prefs();
        assertTrue(prefs.isAppMarkedPersistence(AppHelper.powerampPackage));
        assertFalse(prefs.isAppMarkedPersistence("com.example.chat"));
        prefs.setAppMarkedPersistence(AppHelper.powerampPackage, false);
        assertFalse(prefs.isAppMarkedPersistence(AppHelper.powerampPackage));
        assertEquals("Android Wear", prefs.getDisplayTheme());
    }
}
