package yo.lib.town.car;

/**
 * A place for a decoration on the side of a hippie bus: its offset and the decoration's scale.
 */
public class HippoDecorationPlate {
	public float x;
	public float y;
	public float scale;

	public HippoDecorationPlate(float x, float y, float scale) {
		this.x = x;
		this.y = y;
		this.scale = scale;
	}
}
