package yo.lib.stage.model;

import rs.lib.astro.SunMoonState;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.sky.model.SkyModel;

/**
 * The light of the stage's moment: the ambient colour that lights the land (white in daylight,
 * warm at sunrise and sunset, blue in twilight, dark at night, dimmer and greyer under clouds and
 * precipitation), the colour of the air between the viewer and far things, and how far one sees.
 * While the place is unknown it is full daylight.
 */
public class LightModel {
	/**
	 * Sun elevation (degrees) at the end of civil twilight, below which people need light.
	 */
	private static final double HUMAN_DARK_SUN_ELEVATION = -6;
	private static final float[] AMBIENT_ELEVATIONS = { -12, -6, 0, 10, 20 };
	private static final int[] AMBIENT_COLORS = { 0x2a3350, 0x6a7394, 0xffb27a, 0xfff0dc, 0xffffff };
	private static final int CLEAR_AIR_COLOR = 0xbfd4ec;
	private static final int CLOUDY_AIR_COLOR = 0xc0c4c8;
	/**
	 * Meters at which the air hides about two thirds of a thing's own colour in clear weather.
	 */
	private static final float CLEAR_VISIBILITY = 10000;

	private MomentModel myMomentModel;
	private int myAmbientColor = 0xffffff;
	private int myAirColor = CLEAR_AIR_COLOR;
	private float myVisibility = CLEAR_VISIBILITY;
	private double mySunElevation = Double.NaN;

	LightModel(MomentModel momentModel) {
		myMomentModel = momentModel;
		update();
	}

	/**
	 * Reads the sun and the weather again; true when the light changed.
	 */
	boolean update() {
		SunMoonState state = myMomentModel.astro.sunMoonState;
		double elevation = state == null ? Double.NaN : state.sunPosition.elevation;
		Weather weather = myMomentModel.weather;
		float cover = SkyModel.findCloudCover(weather);
		float precipitation = SkyModel.findPrecipitationIntensity(weather);

		int color = Double.isNaN(elevation) ? 0xffffff : findColorByElevation(AMBIENT_ELEVATIONS, AMBIENT_COLORS, elevation);
		// clouds and precipitation dim the light and take colour out of it
		color = mixColors(color, grey(color), cover * 0.5f);
		color = scaleColor(color, 1 - 0.35f * cover - 0.15f * precipitation);

		int airColor = scaleColor(mixColors(CLEAR_AIR_COLOR, CLOUDY_AIR_COLOR, cover), luminance(color));

		float visibility = CLEAR_VISIBILITY * (1 - 0.5f * cover);
		String mode = SkyModel.findPrecipitationMode(weather);
		if (mode != null) {
			visibility *= ("snow".equals(mode) ? 0.25f : 0.4f) * (1 - 0.5f * precipitation);
		}

		boolean changed = color != myAmbientColor || airColor != myAirColor || visibility != myVisibility
				|| isDark(elevation) != isDark(mySunElevation);
		myAmbientColor = color;
		myAirColor = airColor;
		myVisibility = visibility;
		mySunElevation = elevation;
		return changed;
	}

	public int getAmbientLightColor() {
		return myAmbientColor;
	}

	/**
	 * The brightness of the ambient light, 0 (black) to 1 (white).
	 */
	public float findAmbientLightLuminance() {
		return luminance(myAmbientColor);
	}

	/**
	 * The sun is below the end of civil twilight.
	 */
	public boolean isDarkForHuman() {
		return isDark(mySunElevation);
	}

	int getAirColor() {
		return myAirColor;
	}

	float getVisibility() {
		return myVisibility;
	}

	private static boolean isDark(double elevation) {
		return elevation < HUMAN_DARK_SUN_ELEVATION;
	}

	/**
	 * The colour at the elevation, mixed between the two nearest of the elevations (ascending);
	 * below the first and above the last the end colours hold.
	 */
	public static int findColorByElevation(float[] elevations, int[] colors, double elevation) {
		int n = elevations.length;
		if (elevation <= elevations[0]) return colors[0];
		for (int i = 1; i < n; i++) {
			if (elevation <= elevations[i]) {
				float t = (float) ((elevation - elevations[i - 1]) / (elevations[i] - elevations[i - 1]));
				return mixColors(colors[i - 1], colors[i], t);
			}
		}
		return colors[n - 1];
	}

	/**
	 * a at t = 0, b at t = 1, channel by channel.
	 */
	public static int mixColors(int a, int b, float t) {
		int r = Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
		int g = Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
		int bl = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
		return (r << 16) | (g << 8) | bl;
	}

	public static float luminance(int color) {
		return (0.299f * ((color >> 16) & 0xff) + 0.587f * ((color >> 8) & 0xff) + 0.114f * (color & 0xff)) / 255f;
	}

	private static int grey(int color) {
		int l = Math.round(luminance(color) * 255);
		return (l << 16) | (l << 8) | l;
	}

	private static int scaleColor(int color, float k) {
		return mixColors(0, color, k);
	}
}
