package com.torvalin.notifypro.presenter_wear;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Host stand-in, not part of the app: hands over the bitmap given to setBitmap as the system does
 * for a static wallpaper; Robolectric's own peekFastDrawable returns null.
 */
@Implements(WallpaperManager.class)
public class ShadowStaticWallpaperManager extends ShadowWallpaperManager {

    /**
     * Wraps the bitmap stored for the system wallpaper as a drawable, and returns null when none
     * was set, so callers see no wallpaper just as with the default.
     */
    @Implementation
    protected Drawable peekFastDrawable() {
        Bitmap wallpaper = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return wallpaper == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }
}
