/*
 * Fills the bar with a black quad and centres a button on it showing the current weather
 * provider's link text, or its url when there is no text. Location changes that are full, a switch
 * or a weather change rerun update, which stores the url and sets the text. The button gets its
 * font only in doInit, which then does the first update. A tap opens the stored url in a view
 * intent on the main thread; doDispose removes both listeners.
 */
package yo.lib.ui.copyrightBar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Quad;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.weather.model.WeatherLink;

/**
 * The bar under the landscape that credits the provider of the location's current weather with
 * the text of its link; a tap opens the provider's page in the browser.
 */
public class CopyrightBar extends RsControl {
	private static final int BACKGROUND_COLOR = 0x000000;

	private Location myLocation;
	private Quad myBackground;
	private RsButton myButton;
	private String myUrl;

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			LocationDelta delta = (LocationDelta) ((DeltaEvent) e).delta;
			// The weather part of the delta is an object, present only when the weather changed.
			if (delta.all || delta.switched || delta.weather != null) update();
		}
	};

	private EventListener onButtonAction = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// A link with text but no url still shows, but a tap on it does nothing.
			if (myUrl == null) return;
			// The Uri is parsed here and captured as final, so the queued task opens the url
			// current at the tap even if update replaces myUrl first.
			final Uri uri = Uri.parse(myUrl);
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					Context context = RsSystemContext.geti().getContext();
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// The context may not be an Activity, and starting an activity from such a
					// context requires the new-task flag.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
		}
	};

	public CopyrightBar(Location location) {
		myLocation = location;
		name = "copyrightBar";
		myBackground = new Quad();
		myBackground.setColor(BACKGROUND_COLOR);
		addChild(myBackground);
		myButton = new RsButton();
		myButton.setAlphaSchemeId("alpha");
		myButton.onAction.add(onButtonAction);
		addChild(myButton);
		myLocation.onChange.add(onLocationChange);
	}

	@Override
	protected void doInit() {
		myButton.fontStyle = stage.getUiManager().theme.getSmallFontStyle();
		myButton.init();
		update();
	}

	@Override
	protected void doDispose() {
		myLocation.onChange.remove(onLocationChange);
		myButton.onAction.remove(onButtonAction);
	}

	private void update() {
		WeatherLink link = myLocation.weather.current.metar.getWeatherLink();
		myUrl = link.url;
		// When both text and url are null the button is hidden and given empty text.
		String text = link.text != null ? link.text : link.url;
		myButton.setVisible(text != null);
		myButton.setText(text != null ? text : "");
		invalidate();
	}

	@Override
	protected void doLayout() {
		myBackground.setSize(myWidth, myHeight);
		myButton.setHeight(myHeight);
		// Validating first makes getWidth reflect the current text before it is used to centre the
		// button.
		myButton.validate();
		// Centres on whole pixels: a 400 wide bar and a 151 wide button give floor(124.5) = 124.
		myButton.setX((float) Math.floor((myWidth - myButton.getWidth()) / 2));
		myButton.setY(0);
	}
}
