package yo.lib.stage.landscape;

import rs.lib.pixi.Point;

/**
 * The outline where a landscape's land meets the sky, as points from left to right (y grows
 * downwards). A repeated x makes a vertical step, and the higher of its two ends counts there.
 * Left of the first point and right of the last one the line goes on level.
 */
public class SkyLine {
	private Point[] myPoints;

	public SkyLine(Point[] points) {
		myPoints = points;
	}

	/**
	 * True when the point lies on or below the line, where the land hides the sky.
	 */
	public boolean isCovered(Point p) {
		return p.y >= findY(p.x);
	}

	private float findY(float x) {
		Point[] pp = myPoints;
		int n = pp.length;
		if (x <= pp[0].x) return pp[0].y;
		if (x >= pp[n - 1].x) return pp[n - 1].y;
		float y = Float.NaN;
		for (int i = 0; i < n - 1; i++) {
			Point a = pp[i];
			Point b = pp[i + 1];
			if (x < a.x || x > b.x) continue;
			float yi = a.x == b.x ? Math.min(a.y, b.y) : a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x);
			if (Float.isNaN(y) || yi < y) y = yi;
		}
		return y;
	}
}
