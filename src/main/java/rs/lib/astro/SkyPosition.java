package rs.lib.astro;

/**
 * Position of a body in the local sky, in degrees: elevation above the horizon (negative below
 * it) and azimuth clockwise from north (east is 90).
 */
public class SkyPosition {

	public double elevation;
	public double azimuth;

	public SkyPosition(double elevation, double azimuth) {
		this.elevation = elevation;
		this.azimuth = azimuth;
	}
}
