/*
 * Font styles are made once in the constructor, each base size times the UI manager's dpiScale,
 * and the getters hand out those same objects until dispose clears them.
 */
package yo.host.view;

import rs.lib.controls.Theme;
import rs.lib.controls.UiManager;
import rs.lib.font.FontStyle;

/**
 * The program's look of the controls: its small, medium and temperature font styles, sized for the UI manager's dpi.
 */
public class YoTheme extends Theme {
	private static final float SMALL_FONT_SIZE = 14;
	private static final float MEDIUM_FONT_SIZE = 18;
	private static final float TEMPERATURE_FONT_SIZE = 48;

	private FontStyle mySmallFontStyle;
	private FontStyle myMediumFontStyle;
	private FontStyle myTemperatureFontStyle;

	public YoTheme(UiManager uiManager) {
		// The scale is read only here, so a later dpiScale change does not resize these styles; at
		// 1.5 the sizes become 21, 27 and 72.
		float scale = uiManager.dpiScale;
		mySmallFontStyle = new FontStyle(SMALL_FONT_SIZE * scale);
		myMediumFontStyle = new FontStyle(MEDIUM_FONT_SIZE * scale);
		myTemperatureFontStyle = new FontStyle(TEMPERATURE_FONT_SIZE * scale);
	}

	@Override
	public void dispose() {
		// After dispose every getter returns null.
		mySmallFontStyle = null;
		myMediumFontStyle = null;
		myTemperatureFontStyle = null;
	}

	@Override
	public FontStyle getSmallFontStyle() {
		return mySmallFontStyle;
	}

	@Override
	public FontStyle getMediumFontStyle() {
		return myMediumFontStyle;
	}

	public FontStyle getTemperatureFontStyle() {
		return myTemperatureFontStyle;
	}
}
