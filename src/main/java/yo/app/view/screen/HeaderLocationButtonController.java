/*
 * Drives the header's location button: a horizontal row holding a geo-location arrow, the location
 * title and, for app role 1 only, a search icon, kept in step with the location manager and the UI
 * colour scheme. The constructor subscribes to location-manager changes, touch motion and scheme
 * changes, and dispose removes exactly those three listeners. Touches set the pressed state, and a
 * release over the button becomes an onAction dispatch. A highlight mode can be entered from
 * outside and is left on the next tap.
 */
package yo.app.view.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.controls.AlphaSkin;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.app.App;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class HeaderLocationButtonController {
	/**
	 * Dispatched with a null payload on each tap, after any initial-search highlight has been
	 * cleared.
	 */
	public Signal onAction = new Signal();
	private App myApp;
	private LocationButton myView;
	private TextField myTxt;
	private Sprite myGeoLocationIcon;
	private Sprite mySearchIcon;
	private Header myHeader;
	private RsFlowContainer myContainer;
    /**
     * True between enterInitialLocationSearchState and the next tap; exit checks it so the
     * highlight is stopped only once.
     */
    private boolean myInitialLocationSearchState = false;
	
	public HeaderLocationButtonController(App app, Header header) {
		UiManager uiManager = app.getView().getStage().getUiManager();
		float dpiScale = uiManager.dpiScale;
        myApp = app;
        myHeader = header;

		TextureAtlas atlas = YoLibrary.getThreadInstance().uiAtlas;
		
		HorizontalLayout layout = new HorizontalLayout();
		layout.supportsRtl = true;
		layout.setVerticalAlign(2);
		
		layout.setGap(16 * dpiScale);
		layout.setPaddingRight(0 * dpiScale);
		layout.setPaddingLeft(0);
		myContainer = new RsFlowContainer(layout);
		
		// The button wraps the flow container. The left padding set below goes into the same
		// layout object, which LocationButton.getPaddingLeft reads back.
		myView = new LocationButton(myContainer);
		myView.name = "location-button";
		myView.setInteractive(true);
		myView.supportsRtl = true;
		
		// Example: at dpiScale 2 a tablet gets 208 px of left padding and a phone gets 144 px,
		// cast to int.
		layout.setPaddingLeft(DeviceProfile.isTablet ? (int)(104 * dpiScale) : (int)(72 * dpiScale));

        myGeoLocationIcon = new Sprite(atlas.createTexture("geo-location-arrow")); 
        myView.geoLocationIcon = myGeoLocationIcon;
        myContainer.addChild(myGeoLocationIcon);
		myTxt = new  TextField(myHeader.fontStyle);
		// Placeholder only; update() below replaces it with the selected location's title.
		myTxt.setText("?");
		myView.txt = myTxt;
        myContainer.addChild(myTxt);

        // The search icon is created only for role 1, so mySearchIcon stays null otherwise and
        // updateColor checks for that.
        if (myApp.getRole() == 1) {
            mySearchIcon = new Sprite(atlas.createTexture("search"));
            myContainer.addChild(mySearchIcon);
            myView.searchIcon = mySearchIcon;
        }

		Host host = Host.geti();
		host.getModel().getLocationManager().onChange.add(onLocationManagerChange);
        // Called once directly so the initial title and icon state are set without waiting for a
        // change event.
        update();
		myView.onMotion.add(onMotionSignal);
		uiManager.onSchemeChange.add(onSchemeChange);
	}
	
	public void dispose() {
		Host host = Host.geti();
		host.getModel().getLocationManager().onChange.remove(onLocationManagerChange);
		myView.onMotion.remove(onMotionSignal);
		UiManager uiManager = myApp.getView().getStage().getUiManager();
		uiManager.onSchemeChange.remove(onSchemeChange);
	}
	
	
	private void onTouchBegan(RsMotionEvent e) {
		myView.setPressed(true);
	}
	
	/**
	 * Follows the finger: sliding off the button clears the pressed look and sliding back restores
	 * it.
	 */
	private void onTouchMove(RsMotionEvent e) {
		boolean isHit = myView.isHit();

		myView.setPressed(isHit);
	}
	
	/**
	 * The pressed state is cleared first; the action fires only if the release is still over the
	 * button, so dragging off cancels the tap.
	 */
	private void onTouchEnd(RsMotionEvent e) {
		myView.setPressed(false);
		boolean isHit = myView.isHit();
		if (isHit) {
			action();
		}
	}
	
	/**
	 * Recomputes the title and arrow visibility. The selected id is resolved before the
	 * LocationInfo lookup, but the home check uses the raw id. A missing info is fatal, and the
	 * exception text carries the options dump.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    private void update() {
		Host host = Host.geti();
		LocationManager locationManager = host.getModel().getLocationManager();
        String locationId = locationManager.getSelectedId();
        String resolvedId = locationManager.resolveId(locationId);
		LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
		LocationInfo info = locationInfoCollection.get(resolvedId);
		if (info == null) {
			throw new RuntimeException("info missing for locationId=" + resolvedId + ", options...\n" + Options.geti().toString());
		}
        // Below API 23 there is no runtime permission check, so permission counts as held.
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = myApp.getContext();
            havePermission = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
		boolean isHome = Location.ID_HOME.equals(locationId);
		// The arrow shows only when home is selected and geo-location is enabled in the app, in
		// Android and by permission; any one of these being false hides it.
		boolean isVisible = isHome && locationManager.isGeoLocationEnabled() && locationManager.isAndroidGeoLocationEnabled() && havePermission;
        myGeoLocationIcon.setVisible(isVisible);
		String title = info.getName();
		// With no home location set, the title becomes a search prompt instead of the location
		// name.
		if (locationManager.getHomeId() == null) {
			title = RsLocale.get("Tap to search for a location");
		}
		myTxt.setText(title);
		updateColor();
		// Container, button and header are all invalidated, because a change in text width can
		// alter each of their layouts.
		myContainer.invalidate();
        myView.invalidate();
        myHeader.invalidate();
	}
	
	private EventListener onMotionSignal = new EventListener() {

		@Override
		public void onEvent(Event event) {
			RsMotionEvent eventObject = (RsMotionEvent)event;
			// Touches are dropped while the view is not interactive, so no pressed state or action
			// can occur.
			if(!myView.isInteractive()) return;
			if (eventObject.isDown()) {
				onTouchBegan(eventObject);
			} else if (eventObject.isMove()) {
				onTouchMove(eventObject);
			} else if (eventObject.isUp()) {
				onTouchEnd(eventObject);
			}
		}
		
	};
	
	private EventListener onSchemeChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			updateColor();
		}
	};
	
	private EventListener onLocationManagerChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// update() is queued on the header's thread controller instead of running inside the
			// change event, so view changes happen on that controller's thread.
			myHeader.getThreadController().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					update();
				}
			});
		}
	};
	
	/**
	 * Text takes the scheme colour and alpha. Icons stay white at 70 percent of the scheme alpha;
	 * for example, an alpha of 0.8 gives the icons 0.56.
	 */
	private void updateColor() {
		UiManager uiManager = myApp.getView().getStage().getUiManager();
		int color = uiManager.getSchemeInt("color");
		float alpha = uiManager.getSchemeFloat("alpha");

		
		myTxt.setColor(color);
		myTxt.setAlpha(alpha);
        myGeoLocationIcon.setColor(0xffffff);
        myGeoLocationIcon.setAlpha(alpha * 0.7f);
        if (mySearchIcon != null) {
            mySearchIcon.setColor(0xffffff);
            mySearchIcon.setAlpha(alpha * 0.7f);
        }
	}

    /**
     * The default skin must be an AlphaSkin or the cast throws. Calling this twice starts the
     * highlight again, while exit stops it only once.
     */
    public void enterInitialLocationSearchState() {
        Bundle bundle = new Bundle();
        Host.geti().firebaseAnalytics.a("enter_initial_search", bundle);
        myInitialLocationSearchState = true;
        ((AlphaSkin)myView.getDefaultSkin()).startHighlight();
        update();
    }

    private void exitInitialLocationSearchState() {
        Bundle bundle = new Bundle();
        Host.geti().firebaseAnalytics.a("exit_initial_search", bundle);
        // When no highlight was started, logs and returns without touching the skin or refreshing.
        if (!myInitialLocationSearchState) {
            D.severe("Not in highlight state");
            return;
        }
        myInitialLocationSearchState = false;
        ((AlphaSkin)myView.getDefaultSkin()).stopHighlight();
        update();
    }

	/**
	 * The highlight is cleared before onAction listeners run, so they see the normal state.
	 */
	private void action() {
        if (myInitialLocationSearchState)
        {
            exitInitialLocationSearchState();
        }
        onAction.dispatch(null);
	}

	public LocationButton getView() {
		return myView;
	}
}
