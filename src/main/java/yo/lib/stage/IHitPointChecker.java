package yo.lib.stage;

/**
 * Tells whether a point, in the coordinates of the object that asks, lies on something solid.
 */
public interface IHitPointChecker {
	boolean hitTestPoint(float x, float y);
}
