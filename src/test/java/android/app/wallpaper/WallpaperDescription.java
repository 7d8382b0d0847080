package android.app.wallpaper;

/**
 * Host stand-in, not part of the app: Robolectric 4.18.1's wallpaper shadow names this class of
 * Android 16, which the SDK 35 runtime lacks, so WallpaperManager could not load without it.
 */
public final class WallpaperDescription {
}
