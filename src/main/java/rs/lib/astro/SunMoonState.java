package rs.lib.astro;

/**
 * Sun and moon in the sky of one place at one moment.
 */
public class SunMoonState {

	public SkyPosition sunPosition;
	public SkyPosition moonPosition;

	public SunMoonState(SkyPosition sunPosition, SkyPosition moonPosition) {
		this.sunPosition = sunPosition;
		this.moonPosition = moonPosition;
	}
}
