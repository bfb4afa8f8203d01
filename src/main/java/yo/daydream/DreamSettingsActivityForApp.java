package yo.daydream;

/**
 * The daydream settings as the app's own settings open them (with DreamSettingsActivity.EXTRA_IN_APP):
 * a component of its own that other apps can't start, while DreamSettingsActivity is the one that the
 * system's daydream settings name in the dream's meta-data. "Set As Daydream" hands result 6 back to
 * the app's settings.
 */
public class DreamSettingsActivityForApp extends DreamSettingsActivity {
}
