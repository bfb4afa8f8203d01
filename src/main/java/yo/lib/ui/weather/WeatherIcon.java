/*
 * Shows one weather condition as a sprite picked from a texture array indexed by the int constants
 * below, and adds a second cloud sprite for rain, snow and thunderstorm. selectWeather asks the
 * library's icon picker for an index, reads the precipitation probability, and hands both to
 * select. select rebuilds the sprites only when the index or the chance has changed. The static
 * helpers group indices into rain, snow and intensity levels and map them to names.
 */
package yo.lib.ui.weather;

import rs.lib.controls.RsControl;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;

import yo.lib.YoLibrary;
import yo.lib.model.weather.model.Weather;

public class WeatherIcon extends RsControl {
	/**
	 * Each constant below takes the next counter value in textual order, CLEAR = 0 up to BOUNDS =
	 * 25, which leaves INDEX at 26; the texture array passed to the constructor is indexed by
	 * these same values.
	 */
	private static int INDEX = 0;
	
	public static final int CLEAR = INDEX++;
	public static final int FAIR = INDEX++;
	public static final int PARTLY_CLOUDY = INDEX++;
	public static final int MOSTLY_CLOUDY = INDEX++;
	
	public static final int CLEAR_NIGHT = INDEX++;
	public static final int FAIR_NIGHT = INDEX++;
	public static final int PARTLY_CLOUDY_NIGHT = INDEX++;
	public static final int MOSTLY_CLOUDY_NIGHT = INDEX++;
	
	public static final int OVERCAST = INDEX++;

	public static final int LIGHT_RAIN = INDEX++;
	public static final int RAIN = INDEX++;
	public static final int HEAVY_RAIN = INDEX++;
	
	public static final int LIGHT_SNOW = INDEX++;
	public static final int SNOW = INDEX++;
	public static final int HEAVY_SNOW = INDEX++;
	
	public static final int THUNDERSTORM = INDEX++;
	
	public static final int UNSUPPORTED = INDEX++;
	
	public static final int DUST = INDEX++;
	public static final int FOG = INDEX++;
	public static final int HAZE = INDEX++;
	public static final int SMOKE = INDEX++;
	public static final int THICK_MIST = INDEX++;
	
	public static final int PRECIPITATION_CLOUD = INDEX++;
	public static final int THUNDERSTORM_CLOUD = INDEX++;
	
	public static final int LOCK = INDEX++;
	public static final int BOUNDS = INDEX++;
	
	public static final float HORIZONTAL_PADDING = 4;
	
	/**
	 * Sized by INDEX at this point of static initialization, so a new constant must be declared
	 * above this line or its slot will be out of range.
	 */
	private static String[] ourNames = new String[INDEX];
	static {
		ourNames[CLEAR] = "clear";
		ourNames[FAIR] = "fair";
		ourNames[PARTLY_CLOUDY] = "partlyCloudy";
		ourNames[MOSTLY_CLOUDY] = "mostlyCloudy";
		
		ourNames[CLEAR_NIGHT] = "clear_night";
		ourNames[FAIR_NIGHT] = "fair_night";
		ourNames[PARTLY_CLOUDY_NIGHT] = "partlyCloudy_night";
		ourNames[MOSTLY_CLOUDY_NIGHT] = "mostlyCloudy_night";

		ourNames[OVERCAST] = "cloudy";

		ourNames[LIGHT_RAIN] = "lightRain";
		ourNames[RAIN] = "rain";
		ourNames[HEAVY_RAIN] = "heavyRain";
		
		ourNames[LIGHT_SNOW] = "lightSnow";
		ourNames[SNOW] = "snow";
		ourNames[HEAVY_SNOW] = "heavySnow";
		
		ourNames[THUNDERSTORM] = "thunderstorm";

		ourNames[UNSUPPORTED] = "unsupported";
		
		ourNames[DUST] = "dust";
		ourNames[FOG] = "fog";
		ourNames[HAZE] = "haze";
		ourNames[SMOKE] = "smoke";
		ourNames[THICK_MIST] = "thickMist";
		
		ourNames[PRECIPITATION_CLOUD] = "precipitationCloud";
		ourNames[THUNDERSTORM_CLOUD] = "thunderCloud";
		
		ourNames[LOCK] = "lock";
		ourNames[BOUNDS] = "bounds";

	}
	 
	/**
	 * -1 means nothing selected, and select hides the control for it; the field is read by
	 * copyFrom on another instance.
	 */
	public int frameIndex = -1; 
	
	/**
	 * Starts as NaN, and because NaN != NaN, select treats every call that carries a NaN chance as
	 * a change and redraws.
	 */
	private float myPrecipitationChance = Float.NaN;
	
	private Sprite myImage = null;
	private Sprite myPrecipitationCloud = null;
	/**
	 * Must hold a texture at every index select can reach, including PRECIPITATION_CLOUD and
	 * THUNDERSTORM_CLOUD.
	 */
	private Texture[] myTextures;
	
	
	public WeatherIcon(Texture[] texture)
	{
		myTextures = texture;
	}
	
	public void selectWeather(Weather weather, boolean day)
	{
		int index = YoLibrary.getThreadInstance().getWeatherIconPicker().pickForDayTime(weather, day);
		
		// NaN marks "no probability", which leaves the icon fully opaque.
		float chance = weather.sky.precipitation.have() ? weather.sky.precipitation.probability : Float.NaN;
		select(index, chance);
	}
	
	private void select(int iconIndex, float precipitationChance)
	{
		if (frameIndex != iconIndex || myPrecipitationChance != precipitationChance) {
			frameIndex = iconIndex;
			myPrecipitationChance = precipitationChance;
			// For UNSUPPORTED or -1 only the visibility changes; the sprites keep their last
			// textures.
			boolean visible = iconIndex != UNSUPPORTED && iconIndex != -1;
			setVisible(visible);
			
			if (visible) {
				Texture texture = myTextures[iconIndex];
				
				// The main sprite is created on the first visible selection and reused afterwards.
				if (myImage == null) {
					myImage = new Sprite(texture);
					myImage.filtering = 1;
					addChild(myImage);
				}
				else myImage.setTexture(texture);
				
				myImage.setAlpha(1);
				
				if (isPrecipitation(iconIndex) || iconIndex == THUNDERSTORM) {
					// precipitation probability fades the icon
					if (!Float.isNaN(precipitationChance)) {
						// The glyph's alpha is the probability itself, so a chance of 0.3 draws it
						// at alpha 0.3; the cloud sprite's alpha is not touched.
						myImage.setAlpha(precipitationChance);
					}
					
					// The cloud sprite is created lazily the first time a rain, snow or
					// thunderstorm index is selected.
					if (myPrecipitationCloud == null) {
						Texture cr = myTextures[PRECIPITATION_CLOUD];
						myPrecipitationCloud = new Sprite(cr);
						myPrecipitationCloud.filtering = 1;
						addChild(myPrecipitationCloud);
					}
					
					int crIndex = PRECIPITATION_CLOUD;
					if (iconIndex == THUNDERSTORM) {
						crIndex = THUNDERSTORM_CLOUD;
					}
					
					Texture texture2 = myTextures[crIndex];
					myPrecipitationCloud.setTexture(texture2);
					myPrecipitationCloud.setVisible(true);
				}
				else {
					if (myPrecipitationCloud != null) {
						myPrecipitationCloud.setVisible(false);
					}
				}
				
				
				// The control size follows the main image only.
				setSize(myImage.getWidth(), myImage.getHeight());
			}
		}
	}

	/**
	 * Replays the other icon's index and chance through select, drawing them with this icon's own
	 * textures.
	 */
	public void copyFrom(WeatherIcon icon)
	{
		select(icon.frameIndex, icon.myPrecipitationChance);
	}
	
	/**
	 * Rain ranks 5, snow 4, and every other index 0.
	 */
	public static int getImportanceIndex(int frameIndex)
	{
		if (isRain(frameIndex)) {
			return 5;
		}
		else if (isSnow(frameIndex)) {
			return 4;
		}
		return 0;
	}
	
	/**
	 * Light, normal and heavy map to 0, 1 and 2 for both rain and snow; any other index,
	 * thunderstorm included, gives -1.
	 */
	public static int getIntensityIndex(int frameIndex)
	{
		if (frameIndex == LIGHT_RAIN || frameIndex == LIGHT_SNOW) return 0;
		if (frameIndex == RAIN || frameIndex == SNOW) return 1;
		if (frameIndex == HEAVY_RAIN || frameIndex == HEAVY_SNOW) return 2;
		return -1;
	}
	
	public static boolean isRain(int frameIndex)
	{
		return frameIndex == RAIN || frameIndex == LIGHT_RAIN || frameIndex == HEAVY_RAIN;
	}
	
	public static boolean isSnow(int frameIndex)
	{
		return frameIndex == SNOW || frameIndex == LIGHT_SNOW || frameIndex == HEAVY_SNOW;
	}
	
	public static boolean isPrecipitation(int frameIndex)
	{
		return isRain(frameIndex) || isSnow(frameIndex);
	}
	
	/**
	 * An index of -1, or any value outside 0..25, throws ArrayIndexOutOfBoundsException.
	 */
	public static String getName(int frameIndex)
	{
		return ourNames[frameIndex];
	}
	
	/**
	 * Returns the internal array itself, so a write into it changes what getName returns.
	 */
	public static String[] getNames()
	{
		return ourNames;
	}
}
