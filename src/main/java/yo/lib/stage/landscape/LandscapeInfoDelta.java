package yo.lib.stage.landscape;

/**
 * What changed in a LandscapeInfo since the last change event; horizonLevel is set when the
 * horizon level was among the changes.
 */
public class LandscapeInfoDelta {
	public boolean horizonLevel = false;
}
