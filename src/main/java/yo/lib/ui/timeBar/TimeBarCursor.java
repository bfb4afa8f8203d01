package yo.lib.ui.timeBar;

import rs.lib.pixi.Quad;

/**
 * The line on the time bar at the moment's hour.
 */
public class TimeBarCursor extends Quad {

	public TimeBarCursor() {
		name = "timeBarCursor";
		setColor(0xffffff);
	}

	/**
	 * 1 shows the cursor fully, 0 hides it (as the HUD that holds it slides away).
	 */
	public void setAlphaPhase(float phase) {
		setAlpha(phase);
	}
}
