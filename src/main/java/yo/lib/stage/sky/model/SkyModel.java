package yo.lib.stage.sky.model;

import rs.lib.astro.SkyPosition;
import rs.lib.astro.SunMoonState;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.pixi.Point;
import rs.lib.thread.DeferredAction;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.LightModel;
import yo.lib.stage.model.YoStageModel;

/**
 * The sky of the stage's moment, in its own units (about 1.2 dp each at scale 1): its colours
 * from the zenith down to the horizon, the cloud cover, the precipitation, the sun, the moon and
 * the stars, for the area that the landscape gives it (location, size, scale). The sun's
 * azimuth spreads over the sun azimuth width around the middle (south), its elevation from the
 * horizon (the bottom) up to the top y. Changes batch into one onChange.
 */
public class SkyModel {
	public static final float DEFAULT_WIDTH = 800;
	/**
	 * Meters to the sky, for parallax.
	 */
	private static final float DISTANCE = 20000;
	/**
	 * Sun elevation (degrees) at which the sun stands at the top y.
	 */
	private static final float TOP_ELEVATION = 60;
	private static final float[] ELEVATIONS = { -12, -6, 0, 10, 20 };
	private static final int[] TOP_COLORS = { 0x0a1030, 0x1f3a6e, 0x3a6bb0, 0x2f7fd8, 0x2a7ae0 };
	private static final int[] BOTTOM_COLORS = { 0x1a2440, 0x5a5a8a, 0xf0a060, 0xa8d0f0, 0xbfe0ff };

	public Signal onChange = new Signal();
	/**
	 * Where the moon stands for a screenshot, in sky units; null for its real place.
	 */
	public Point screenshotMoonPoint;

	private YoStageModel myStageModel;
	private DeferredAction myValidateAction = new DeferredAction(new Runnable() {
		@Override
		public void run() {
			compute();
			onChange.dispatch(new Event("change"));
		}
	}, "SkyModel.validate()");

	private float myScale = 1;
	private float myX = 0;
	private float myY = 0;
	private float myWidth = DEFAULT_WIDTH;
	private float myHeight = DEFAULT_WIDTH / 2;
	private float mySunAzimuthWidth = DEFAULT_WIDTH;
	private float myTopY = 0;

	private int myTopColor;
	private int myBottomColor;
	private float myCloudCover;
	private String myPrecipitationMode;
	private float myPrecipitationIntensity;
	private Point mySunPoint = null;
	private Point myMoonPoint = null;
	private float myStarsAlpha;

	public SkyModel(YoStageModel stageModel) {
		myStageModel = stageModel;
		compute();
	}

	/**
	 * Reads the moment again; the change goes out at the next apply().
	 */
	public void update() {
		requestDelta();
	}

	/**
	 * The change goes out at apply(), or at the end of the thread's current pass when nobody
	 * applies it before.
	 */
	public void requestDelta() {
		myValidateAction.invalidate();
	}

	public void apply() {
		myValidateAction.apply();
	}

	private void compute() {
		Weather weather = myStageModel.momentModel.weather;
		SunMoonState state = myStageModel.momentModel.astro.sunMoonState;
		double sunElevation = state == null ? 90 : state.sunPosition.elevation;

		myCloudCover = findCloudCover(weather);
		myPrecipitationMode = findPrecipitationMode(weather);
		myPrecipitationIntensity = findPrecipitationIntensity(weather);

		int top = LightModel.findColorByElevation(ELEVATIONS, TOP_COLORS, sunElevation);
		int bottom = LightModel.findColorByElevation(ELEVATIONS, BOTTOM_COLORS, sunElevation);
		// clouds turn the sky grey, as bright as the light under them
		int ambient = myStageModel.light.getAmbientLightColor();
		int l = Math.round(LightModel.luminance(ambient) * 0xb0);
		int cloudColor = (l << 16) | (l << 8) | l;
		float greyness = myCloudCover * 0.85f + myPrecipitationIntensity * 0.15f;
		top = LightModel.mixColors(top, cloudColor, greyness);
		bottom = LightModel.mixColors(bottom, cloudColor, greyness);
		ILandscapeModel landscape = myStageModel.getLandscapeModel();
		if (landscape != null && landscape.wantSkyMist()) {
			bottom = LightModel.mixColors(bottom, 0xffffff, 0.2f * LightModel.luminance(ambient));
		}
		myTopColor = top;
		myBottomColor = bottom;

		// an overcast sky hides the sun and the moon
		boolean clear = myCloudCover < 1;
		mySunPoint = state != null && clear && sunElevation > -1 ? project(state.sunPosition) : null;
		myMoonPoint = state != null && clear && state.moonPosition.elevation > 0 ? project(state.moonPosition) : null;
		if (screenshotMoonPoint != null) myMoonPoint = screenshotMoonPoint;
		myStarsAlpha = state == null ? 0 : Math.max(0, Math.min(1, (float) (-sunElevation - 6) / 6)) * (1 - myCloudCover);
	}

	private Point project(SkyPosition position) {
		float x = (float) (myWidth / 2 + (position.azimuth - 180) / 180 * mySunAzimuthWidth / 2);
		float k = (float) Math.max(0, Math.min(1, position.elevation / TOP_ELEVATION));
		float y = myHeight - (myHeight - myTopY) * k;
		return new Point(x, y);
	}

	/**
	 * 0 for a clear sky, 1 for overcast; no weather counts as clear.
	 */
	public static float findCloudCover(Weather weather) {
		String clouds = weather.have ? weather.sky.clouds.getValue() : null;
		if ("fair".equals(clouds)) return 0.15f;
		if ("partlyCloudy".equals(clouds)) return 0.4f;
		if ("mostlyCloudy".equals(clouds)) return 0.7f;
		if ("overcast".equals(clouds)) return 1;
		return 0;
	}

	/**
	 * "rain" or "snow" (other kinds fall as rain), null without precipitation.
	 */
	public static String findPrecipitationMode(Weather weather) {
		Precipitation p = weather.sky.precipitation;
		if (!weather.have || !p.have()) return null;
		return "snow".equals(p.mode) ? "snow" : "rain";
	}

	/**
	 * 0 without precipitation, up to 1 for heavy precipitation.
	 */
	public static float findPrecipitationIntensity(Weather weather) {
		if (findPrecipitationMode(weather) == null) return 0;
		String intensity = weather.sky.precipitation.intensity;
		if ("light".equals(intensity)) return 0.3f;
		if ("heavy".equals(intensity)) return 1;
		return 0.6f;
	}

	public void setScale(float value) {
		if (myScale == value) return;
		myScale = value;
		requestDelta();
	}

	public float getScale() {
		return myScale;
	}

	public void setLocation(float x, float y) {
		if (myX == x && myY == y) return;
		myX = x;
		myY = y;
		requestDelta();
	}

	public float getX() {
		return myX;
	}

	public float getY() {
		return myY;
	}

	public void setSize(float width, float height) {
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		requestDelta();
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public void setSunAzimuthWidth(float value) {
		if (mySunAzimuthWidth == value) return;
		mySunAzimuthWidth = value;
		requestDelta();
	}

	/**
	 * The highest y the sun and the moon climb to.
	 */
	public void setTopY(float value) {
		if (myTopY == value) return;
		myTopY = value;
		requestDelta();
	}

	public float getDistance() {
		return DISTANCE;
	}

	public int getTopColor() {
		return myTopColor;
	}

	/**
	 * The colour at the horizon.
	 */
	public int getBottomColor() {
		return myBottomColor;
	}

	public float getCloudCover() {
		return myCloudCover;
	}

	public String getPrecipitationMode() {
		return myPrecipitationMode;
	}

	public float getPrecipitationIntensity() {
		return myPrecipitationIntensity;
	}

	/**
	 * The sun's centre, null while it is hidden (below the horizon or behind overcast).
	 */
	public Point getSunPoint() {
		return mySunPoint;
	}

	/**
	 * The moon's centre, null while it is hidden.
	 */
	public Point getMoonPoint() {
		return myMoonPoint;
	}

	/**
	 * 0 in daylight and under overcast, up to 1 in a clear night.
	 */
	public float getStarsAlpha() {
		return myStarsAlpha;
	}
}
