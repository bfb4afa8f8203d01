package yo.app.activity.guide;

/**
 * The finger image that the tutorials move over the screen (frame "finger" of the "tutorial" atlas). The atlas
 * holds it larger than it shows: it is drawn at getDefaultScale() times the UI's dpi scale.
 */
public class Finger {
	private static final float DEFAULT_SCALE = 0.5f;

	public static float getDefaultScale() {
		return DEFAULT_SCALE;
	}
}
