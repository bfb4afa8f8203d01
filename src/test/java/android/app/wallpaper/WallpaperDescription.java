package android.app.wallpaper;

/**
 * Stands in for the platform's wallpaper description (API 36), which android-all 15 lacks while Robolectric 4.18.1's
 * WallpaperManager shadow names it: without it WallpaperManager can't be loaded under Robolectric at all. The
 * shadow only keeps the descriptions that set...WithDescription calls hand it, which nothing here does.
 */
public final class WallpaperDescription {
}
