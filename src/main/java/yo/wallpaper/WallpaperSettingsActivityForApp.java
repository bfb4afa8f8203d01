package yo.wallpaper;

/**
 * The wallpaper settings as the app's own settings open them (with WallpaperSettingsActivity.EXTRA_IN_APP,
 * which hides "Vote" and "About"): a component of its own that other apps can't start, while
 * WallpaperSettingsActivity is the one that the wallpaper's meta-data names for the system's wallpaper picker.
 */
public class WallpaperSettingsActivityForApp extends WallpaperSettingsActivity {
}
