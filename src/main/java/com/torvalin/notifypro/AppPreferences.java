/*
 * Typed accessors over one SharedPreferences file named DEFAULT_PREFS; each accessor reads a fixed
 * key and supplies its own default when the key is absent. Setters use commit, so each write is
 * saved synchronously before the method returns. Per-app flags are keyed by the package name plus
 * a suffix. Many numeric settings are stored as strings and parsed on read, some with fallbacks
 * for empty or bad text and some without. AppHelper's music-app list supplies the default for the
 * persistence flag.
 */
package com.torvalin.notifypro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class AppPreferences {

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // MODE_MULTI_PROCESS asks the framework to reload the file when another process has
        // changed it.
        prefs = context.getSharedPreferences("DEFAULT_PREFS", Context.MODE_MULTI_PROCESS);
    }

    public void setBlacklistMode(boolean value) {
        prefs.edit().putBoolean("blacklist_mode", value).commit();
    }

    public boolean isBlacklistMode() {
        // Defaults to true, so blacklist mode is on until setBlacklistMode stores false.
        return prefs.getBoolean("blacklist_mode", true);
    }

    public void setAppMarked(String packageName, boolean value) {
        // The key is the package name plus _app_marked, for example com.whatsapp_app_marked. The
        // privacy and persistence flags follow the same pattern with longer suffixes, so each app
        // has three independent entries.
        prefs.edit().putBoolean(packageName + "_app_marked", value).commit();
    }

    public boolean isAppMarked(String packageName) {
        return prefs.getBoolean(packageName + "_app_marked", false);
    }

    public void setAppMarkedPrivacy(String packageName, boolean value) {
        prefs.edit().putBoolean(packageName + "_app_marked_privacy", value).commit();
    }

    public boolean isAppMarkedPrivacy(String packageName) {
        return prefs.getBoolean(packageName + "_app_marked_privacy", false);
    }

    public void setAppMarkedPersistence(String packageName, boolean value) {
        prefs.edit().putBoolean(packageName + "_app_marked_persistence", value).commit();
    }

    public boolean isAppMarkedPersistence(String packageName) {
        // With no stored value, a music app counts as persistent: com.spotify.music returns true
        // and com.whatsapp returns false until a value is saved.
        return prefs.getBoolean(packageName + "_app_marked_persistence", AppHelper.isMusicApp(packageName));
    }

    public boolean isCalibrateEnabled() {
        return prefs.getBoolean("calibrate_enabled", false);
    }

    public void setCoveredValue(float value) {
        prefs.edit().putFloat("covered_value", value).commit();
    }

    public float getCoveredValue() {
        // Both stored floats read 0 until their setters have written them.
        return prefs.getFloat("covered_value", 0);
    }

    public void setUncoveredValue(float value) {
        prefs.edit().putFloat("uncovered_value", value).commit();
    }

    public float getUncoveredValue() {
        return prefs.getFloat("uncovered_value", 0);
    }

    public boolean isTurnScreenOn() {
        return prefs.getBoolean("turn_screen_on", true);
    }

    public boolean isProximityEnabled() {
        return prefs.getBoolean("proximity_enabled", true);
    }

    public int getProximityTimeout() {
        // Empty or non-numeric text falls back to 10; for example, "abc" logs the exception and
        // returns 10.
        String timeout = prefs.getString("proximity_timeout", "");
        if(timeout.equals(""))
            return 10;
        try {
            return Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 10;
    }

    public int getScreenTimeoutAbs() {
        // Uses the same parsing as getProximityTimeout, with 0 as the fallback for empty or bad
        // text.
        String timeout = prefs.getString("screen_timeout_abs", "");
        if(timeout.equals(""))
            return 0;
        try {
            return Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getBgTransparency() {
        // There is no try block here, so the default covers only a missing key; a stored empty or
        // non-numeric string throws NumberFormatException to the caller. getSensorDelay,
        // getImmersiveStyle and getDisplayMode behave the same way.
        return Integer.parseInt(prefs.getString("bg_transparency", "40"));
    }

    public int getSensorDelay() {
        return Integer.parseInt(prefs.getString("sensor_delay", "1"));
    }

    public boolean isLowPriority() {
        return prefs.getBoolean("low_priority", false);
    }

    public boolean isLockOrientation() {
        return prefs.getBoolean("lock_orientation", true);
    }

    public boolean isShowExpanded() {
        return prefs.getBoolean("show_expanded", true);
    }

    public String getDisplayTheme() {
        // The default theme depends on the running SDK: NotifyMe legacy below KitKat, Android Wear
        // otherwise. A stored value wins on any version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return prefs.getString("display_theme", "NotifyMe legacy");
        else
            return prefs.getString("display_theme", "Android Wear");
    }

    public int getSliderPadding() {
        String padding = prefs.getString("slider_padding", "");
        if(padding.equals(""))
            return 0;
        try {
            return Integer.parseInt(padding);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getTitleFontSizeIncrement() {
        // There are three outcomes: a missing key parses the default 18, a stored empty string
        // gives 0, and unparseable text gives 18. getContentFontSizeIncrement does the same with
        // 13.
        String size = prefs.getString("title_font_size_increment", "18");
        if(size.equals(""))
            return 0;
        try {
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 18;
    }

    public int getContentFontSizeIncrement() {
        String size = prefs.getString("content_font_size_increment", "13");
        if(size.equals(""))
            return 0;
        try {
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 13;
    }
    public int getClockSize() {
        String size = prefs.getString("clock_size", "60");
        // Unlike the font-size getters, an empty string here maps to the same 60 as a missing key
        // or bad text.
        if(size.equals(""))
            return 60;
        try {
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 60;
    }

    public int getImmersiveStyle() {
        return Integer.parseInt(prefs.getString("immersive_style", "1"));
    }

    public int getDisplayMode() {
        return Integer.parseInt(prefs.getString("display_mode", "1"));
    }

    public boolean isAltPopup() {
        return prefs.getBoolean("alt_popup", true);
    }


    public boolean isNightMode() {
        return prefs.getBoolean("night_mode", false);
    }

    public String getNightStart() {
        // Both night bounds default to 00:00, in the HH:mm shape that AppHelper.isTimeBetween
        // parses. With equal bounds that method treats every minute except 00:00 as inside.
        return prefs.getString("night_start", "00:00");
    }

    public String getNightEnd() {
        return prefs.getString("night_end", "00:00");
    }

    public boolean isBlurBg() {
        return prefs.getBoolean("blur_bg", false);
    }

    public boolean isActionUnlock() {
        return prefs.getBoolean("action_unlock", true);
    }

    public boolean isAutoOff() {
        return prefs.getBoolean("auto_off", true);
    }


    public boolean isSmartOff() {
        return prefs.getBoolean("smart_off", false);
    }

    public boolean isContactPic() {
        return prefs.getBoolean("contact_pic", true);
    }

    public boolean isShowTitle() {
        return prefs.getBoolean("show_title", true);
    }

    public boolean isHoldWakelock() {
        return prefs.getBoolean("hold_wakelock", true);
    }

    public boolean isShowOnLongPress() {
        return prefs.getBoolean("show_on_long_press", true);
    }

    public boolean isRepeatEnable() {
        return prefs.getBoolean("repeat_enable", false);
    }

    public int getRepeatInterval() {
        String interval = prefs.getString("repeat_interval", "");
        // Zero is treated like empty, so this method never returns 0. Both give 5 * 60 * 1000 =
        // 300000, while any other stored number is returned unchanged, with no unit conversion.
        if (interval.equals("") || interval.equals("0"))
            return 5 * 60 * 1000;
        try {
            return Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 5 * 60 * 1000;
    }

    public int getRepeatUntil() {
        String until = prefs.getString("repeat_until", "");
        // Follows the same rule as getRepeatInterval, with a fallback of 30 * 60 * 1000 = 1800000.
        if (until.equals("") || until.equals("0"))
            return 30 * 60 * 1000;
        try {
            return Integer.parseInt(until);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 30 * 60 * 1000;
    }

    public String getClockFormatProxy() {
        return prefs.getString("clock_format_proxy", "default");
    }

    public boolean isShowAmpm() {
        return prefs.getBoolean("show_ampm", false);
    }

    public boolean isRunForeground() {
        return prefs.getBoolean("run_foreground", false);
    }

    public boolean isHideForeground() {
        return prefs.getBoolean("hide_foreground", false);
    }

    public void setMasterSwitch(boolean value) {
        prefs.edit().putBoolean("master_switch", value).commit();
    }

    public boolean isMasterSwitch() {
        // Defaults to true, so the master switch is on until setMasterSwitch(false) has been
        // committed.
        return prefs.getBoolean("master_switch", true);
    }

    public boolean isConvoMode() {
        return prefs.getBoolean("convo_mode", true);
    }

    public boolean isTapToSleep() {
        return prefs.getBoolean("tap2sleep_", false);
    }

    public void setLockscreenEnabled(boolean value) {
        prefs.edit().putBoolean("lockscreen_enabled", value).commit();
    }

    public boolean isLockscreenEnabled() {
        // Defaults to false; setLockscreenEnabled and setShowLsIfNotif commit under the same keys
        // that these getters read.
        return prefs.getBoolean("lockscreen_enabled", false);
    }

    public void setShowLsIfNotif(boolean value) {
        prefs.edit().putBoolean("show_ls_if_notif", value).commit();
    }

    public boolean isShowLsIfNotif() {
        return prefs.getBoolean("show_ls_if_notif", false);
    }

    public boolean isKillPopup() {
        return prefs.getBoolean("kill_popup", false);
    }

    public boolean isShowQuickreply() {
        return prefs.getBoolean("show_quickreply", true);
    }

    public boolean isVibration() {
        return prefs.getBoolean("vibration", true);
    }

    public boolean isShowCharge() {
        return prefs.getBoolean("show_charge", true);
    }

    public boolean isDisableBatteryLow() {
        return prefs.getBoolean("disable_battery_low", true);
    }

    public int getWearFragmentHeight() {
        String height = prefs.getString("wear_fragment_height", "");
        // Empty or non-numeric text falls back to 120.
        if (height.equals(""))
            return 120;
        try {
            return Integer.parseInt(height);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 120;
    }
}
