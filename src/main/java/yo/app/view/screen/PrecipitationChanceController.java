/*
 * Shows the precipitation chance of the current moment's weather as text on a small,
 * non-interactive button. The constructor builds the button, subscribes validate to the moment
 * model's change signal and runs it once, so the label follows every weather change. dispose must
 * be called to drop that subscription. The view starts hidden and stays hidden whenever no
 * probability is available.
 */
package yo.app.view.screen;

import rs.lib.controls.RsButton;
import rs.lib.controls.UiManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Sprite;
import rs.lib.util.RsUtil;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;

public class PrecipitationChanceController {
	private AppScreen myAppScreen;
	private RsButton myView;
	private Sprite myInfoIcon;

	public PrecipitationChanceController (AppScreen appScreen) {
		myAppScreen = appScreen;
		UiManager ui = appScreen.stage.getUiManager();
		RsButton view = new RsButton();
		view.setAlphaSchemeId("alpha");
		view.setColorSchemeId("color");
		view.init();
		view.requestLabel().setStyle(ui.theme.getSmallFontStyle());
		view.setInteractive(false);

		myView = view;
		appScreen.getApp().getModel().getMomentModel().onChange.add(onMomentModelChange);
		
		myView.setVisible(false);
		validate();
	}

	public void dispose () {
		myAppScreen.getApp().getModel().getMomentModel().onChange.remove(onMomentModelChange);
	}
	
	private final EventListener onMomentModelChange = new EventListener() {

		@Override
		public void onEvent (Event event) {
			validate();
		}
		
	};
	
	private void validate () {
		
		Weather weather = myAppScreen.getApp().getModel().getMomentModel().weather;
		float probability = Float.NaN;
		Precipitation precipitation = weather.sky.precipitation;
		// Probability stays NaN when precipitation.have() is false, so this case and a NaN
		// probability from the model both hide the view.
		if (precipitation.have()) {
			probability = precipitation.probability;
		}
		if (Float.isNaN(probability)) {
			myView.setVisible(false);
		}
		else {
			myView.setVisible(true);
			myView.setDefaultIcon(probability < 0.6 ? myInfoIcon : null);
			// The fraction becomes a whole percentage: 0.456 gives Math.round(45.6) = 46, shown as
			// "46%".
			String s = Math.round(probability * 100) + "%";
			String text;
			// Any mode other than "rain" or "snow" falls through to the generic precipitation
			// label.
			if (RsUtil.equal(precipitation.mode, "rain")) {
				text = RsLocale.get("Rain chance") + " " + s;
			}
			else if (RsUtil.equal(precipitation.mode, "snow")) {
				text = RsLocale.get("Snow chance") + " " + s;
			}
			else {
				text = RsLocale.get("Precipitation chance") + " " + s;
			}
			myView.setText(text);
		}
	}

	public RsButton getView () {
		return myView;
	}
}
