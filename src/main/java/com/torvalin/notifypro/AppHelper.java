/*
 * Static helpers and a per-instance lock timer for the notification display. The static helpers
 * match packages against fixed lists, check whether the current time falls inside an HH:mm window,
 * format durations, pick immersive flags and media icons, and blur the wallpaper off the UI
 * thread. Locking goes through lockScreen, which the CountDownTimer built by scheduleLock calls
 * when it finishes. Callers then use restartTimer to start or re-arm that timer and cancelTimer to
 * stop it. The timer and timeoutMillis are the only instance state and must stay in step, because
 * the other two methods read timeoutMillis to decide whether the timer exists. ScreenWakeTask
 * waits up to three seconds for the screen to become interactive and then releases the listener's
 * wake lock.
 */
package com.torvalin.notifypro;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.torvalin.notifyfree.R;
import com.torvalin.notifypro.admin.DeviceAdmin;
import com.torvalin.notifypro.services.NotificationListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class AppHelper {

    public static String googleMusicPackage = "com.google.android.music";
    public static String powerampPackage = "com.maxmpz.audioplayer";

    /**
     * Matches are exact package-name strings. Both lists are built once at class load, so
     * musicApps holds whatever googleMusicPackage and powerampPackage contained at that moment;
     * changing those fields later does not change the list.
     */
    private static final List<String> messagingApps = new ArrayList<>(Arrays.asList("com.whatsapp", "com.disa", "org.telegram.messenger", "jp.naver.line.android"));
    private static final List<String> musicApps = new ArrayList<>(Arrays.asList(googleMusicPackage,"com.bsbportal.music", "com.jio.media.jiobeats", powerampPackage, "com.spotify.music", "com.saavn.android", "com.gaana", "ru.stellio.player", "com.apple.android.music"));
    /**
     * Ordered previous, play/pause, next. getMediaIconRes has an icon for each of these three
     * codes and returns -1 for any other key code.
     */
    public static final int[] mediaKeyCodes = new int[]{KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};

    /**
     * Null until scheduleLock runs with a non-zero timeout; a non-zero timeoutMillis is what marks
     * it as present.
     */
    private CountDownTimer timer;
    public int timeoutMillis = 0;

    public static class AppEntry {
        public String packageName, label;
        public boolean marked;
    }

    public static void lockScreen(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // lockNow throws a SecurityException for a caller that is not an active admin, so this
        // check turns the call into a silent no-op when the DeviceAdmin component has not been
        // enabled.
        if (devicePolicyManager.isAdminActive(new ComponentName(context.getApplicationContext(), DeviceAdmin.class))) {
            devicePolicyManager.lockNow();
        }
    }

    public static boolean isMessagingApp(String packageName) {
        return messagingApps.contains(packageName);
    }

    public static boolean isMusicApp(String packageName) {
        return musicApps.contains(packageName);
    }

    public static boolean isTimeBetween(String start, String end) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            Date startDate, endDate;
            startDate = sdf.parse(start);
            endDate = sdf.parse(end);
            Calendar cal = Calendar.getInstance(Locale.US);
            // The current time is parsed through the same HH:mm format, so all three dates fall on
            // the same base day and compare by hour and minute alone.
            Date currentTime = sdf.parse(cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));
            // When start is after end, the window wraps past midnight. With 22:00 and 06:00, 23:30
            // and 05:00 return true and 12:00 returns false. Both bounds are exclusive, so the
            // start minute itself returns false. With equal bounds such as 00:00 and 00:00, the
            // else branch is true at every minute except that one.
            if (startDate.before(endDate))
                return currentTime.after(startDate) && currentTime.before(endDate);
            else
                return currentTime.after(startDate) || currentTime.before(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable bound makes the check report false.
            return false;
        }
    }

    /**
     * The timeout is in seconds, and 0 disables locking. The timer is only built here and is not
     * started; restartTimer starts it. A timer from an earlier call is cancelled first.
     */
    public void scheduleLock(int timeout, final Context context) {
        // This runs before timeoutMillis is overwritten because cancelTimer reads it; setting the
        // field to 0 first would leave the previous timer running.
        cancelTimer();
        timeoutMillis = timeout * 1000;
        if (timeoutMillis != 0) {
            // The tick interval equals the whole duration, so only onFinish matters: it locks the
            // screen once timeoutMillis has passed after start. For example, a timeout of 30 gives
            // 30000 ms.
            timer = new CountDownTimer(timeoutMillis, timeoutMillis) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    lockScreen(context);
                }
            };
        }
    }

    public boolean restartTimer() {
        if (timeoutMillis != 0) {
            // Cancelling first makes each call restart the countdown from the full timeout instead
            // of leaving an older countdown running. The return value tells the caller whether a
            // lock is pending.
            timer.cancel();
            timer.start();
            return true;
        }
        return false;
    }

    public void cancelTimer() {
        if (timeoutMillis != 0) {
            timer.cancel();
        }
    }

    /**
     * Builds the text from seconds upward, prepending each larger unit and skipping zero units.
     * For 90061: days 1, hours 25, mins 1501, so the remainders are 1 hr, 1 min and 1 sec, giving
     * "1 day 1 hr 1 min 1 sec " with a trailing space. An input of 0 yields an empty string.
     */
    public static String formatDuration(long durationInSeconds) {
        String duration = "";
        int days = (int) TimeUnit.SECONDS.toDays(durationInSeconds);
        int hours = (int) TimeUnit.SECONDS.toHours(durationInSeconds);
        int mins = (int) TimeUnit.SECONDS.toMinutes(durationInSeconds);
        long remainingHours = hours - (days * 24);
        long remainingMins = mins - (hours * 60);
        long remainingSecs = TimeUnit.SECONDS.toSeconds(durationInSeconds) - (mins * 60);

        if (remainingSecs != 0) {
            duration = remainingSecs + " sec" + (remainingSecs > 1 ? "s " : " ") + duration;
        }
        if (remainingMins != 0) {
            duration = remainingMins + " min" + (remainingMins > 1 ? "s " : " ") + duration;
        }
        if (remainingHours != 0) {
            duration = remainingHours + " hr" + (remainingHours > 1 ? "s " : " ") + duration;
        }
        if (days != 0) {
            duration = days + " day" + (days > 1 ? "s " : " ") + duration;
        }
        return duration;
    }

    public static void setBlurredWallpaper(Context context, ImageView view) {
        new WallpaperBlurTask(context, view).execute();
    }

    /**
     * Loads and blurs the static wallpaper in doInBackground, then sets the result on the
     * ImageView in onPostExecute on the main thread. A null result clears the image.
     */
    private static class WallpaperBlurTask extends AsyncTask<Void, Void, Bitmap> {
        ImageView view;
        Context context;

        WallpaperBlurTask(Context ctx, ImageView view) {
            this.view = view;
            this.context = ctx;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return blurWallpaper(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        protected Bitmap blurWallpaper(Void... params) {
            WallpaperManager manager = WallpaperManager.getInstance(context);
            Drawable drawable = manager.peekFastDrawable();
            // A live wallpaper reports non-null WallpaperInfo and is skipped, as is a missing
            // drawable; both cases return null.
            if (manager.getWallpaperInfo() == null && drawable != null) {
                // The bitmap is one fifth of the intrinsic size and the canvas is scaled by 0.2 to
                // match, which keeps the blur cheap. A 1080x1920 wallpaper becomes 216x384.
                Bitmap bitmap = Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() / 5f), (int) (drawable.getIntrinsicHeight() / 5f), Bitmap.Config.ARGB_8888);
                Canvas cvs = new Canvas(bitmap);
                cvs.scale(0.2f, 0.2f);
                drawable.draw(cvs);
                float blurRadius = 3;
                RenderScript rs = RenderScript.create(context);
                Allocation input = Allocation.createFromBitmap(rs, bitmap);
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, input.getElement());
                script.setInput(input);
                script.setRadius(blurRadius);
                // The blur writes back into the same allocation it reads, which is then copied
                // into bitmap. The RenderScript context is destroyed before returning.
                script.forEach(input);
                input.copyTo(bitmap);
                rs.destroy();
                return bitmap;
            }
            return null;
        }

        protected void showBitmap(Bitmap bitmap) {
            view.setImageBitmap(bitmap);
        }
    }

    // System UI visibility flags for the chosen immersive style
    public static int getStyleResource(int style) {
        switch (style) {
            case 1:
                return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            case 2:
                return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
            case 3:
                return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // Any style outside 1 to 3 falls back to style 1, which hides the navigation bar; style 2
        // hides the status bar and style 3 hides both.
        return getStyleResource(1);
    }

    public static int getMediaIconRes(int keycode, boolean playing) {
        int resId = -1;
        switch (keycode) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                resId = R.drawable.round_skip_previous_black_36;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                resId = playing ? R.drawable.round_pause_circle_outline_black_36 : R.drawable.round_play_circle_outline_black_36;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                resId = R.drawable.round_skip_next_black_36;
                break;
        }
        return resId;
    }

    public static class ScreenWakeTask extends AsyncTask<Context, String, Boolean> {
        @Override
        protected Boolean doInBackground(Context... contexts) {
            // Expects a Context as the first execute argument. Polls the power state without
            // sleeping until the screen is interactive, using isInteractive from KitKat Watch
            // onward and isScreenOn before it. Returns false once more than 3000 ms have passed.
            long startTime = System.currentTimeMillis();
            PowerManager pm = (PowerManager) contexts[0].getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                while (!pm.isInteractive()) {
                    if ((System.currentTimeMillis() - startTime) > 3000)
                        return false;
                }
            } else {
                while (!pm.isScreenOn()) {
                    if ((System.currentTimeMillis() - startTime) > 3000)
                        return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean screenOn) {
            // The wake lock is released whether or not the screen came on. The isHeld check is
            // needed because releasing a lock that is not held throws.
            if (NotificationListener.wakeLock != null && NotificationListener.wakeLock.isHeld()) {
                    NotificationListener.wakeLock.release();
            }
        }
    }
}
