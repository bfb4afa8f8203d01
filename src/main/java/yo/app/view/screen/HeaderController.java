/*
 * Builds and wires the Header view: a location button as its title, plus a landscape button and an
 * overflow button whose width depends on DPI and on whether the device is a tablet. The view is
 * made lazily through requestView, and createView sets up all three controls. Button taps are not
 * handled directly; their listeners queue a Runnable on the main thread controller, which then
 * opens the landscape organizer or the overflow menu through the app's MobileFragment.
 */
package yo.app.view.screen;

import com.google.android.gms.analytics.b_2;

import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.app.App;
import yo.app.activity.MobileFragment;
import yo.host.Host;
import yo.host.model.options.OptionsGeneral;
import yo.lib.YoLibrary;

public class HeaderController {

	private HeaderLocationButtonController myLocationButtonController;
	private Header myView;
	private App myApp;

	public HeaderController(App app) {
		myApp = app;
	}
	
	/**
	 * Calling this directly replaces myView and creates a new location button controller without
	 * disposing the old one; requestView calls it only when no view exists yet.
	 */
	public Header createView() {
		Header screen = new Header();
		screen.init();
		myView = screen;
		screen.fontStyle = myApp.getView().getStage().getUiManager().theme.getMediumFontStyle();
		myLocationButtonController = new HeaderLocationButtonController(myApp, screen);
		screen.setTitle(myLocationButtonController.getView());
		
		float dpiScale = myApp.getView().screen.stage.getUiManager().dpiScale;
		TextureAtlas atlas = YoLibrary.getThreadInstance().uiAtlas;
		// 100 DPI-scaled pixels per end button, or 140 on tablets; at a DPI scale of 2 that is 200
		// or 280.
		int w = (int)(100 * dpiScale);
		if (DeviceProfile.isTablet) {
			w = (int)(140 * dpiScale);
		}
		
		RsButton b = screen.landscapeButton;
		// When the app role is 2, both end buttons are hidden and Header.doLayout gives them no
		// space.
		if(myApp.getRole() == 2) b.setVisible(false);
		b.setPaddingLeft(28 * dpiScale);
		b.setPaddingRight(28 * dpiScale);
		b.setWidth(w);
		b.setDefaultIcon(new Sprite(atlas.createTexture("landscape")));
		b.setAlphaSchemeId("alpha");
		b.onAction.add(onLandscapeButtonAction);
		
		b = screen.overflowButton;
		if(myApp.getRole() == 2) b.setVisible(false);
		b.setPaddingLeft(28 * dpiScale);
		b.setPaddingRight(28 * dpiScale);
		b.setWidth(w);
		b.setDefaultIcon(new Sprite(atlas.createTexture("ic_more_vert_white_24dp")));
		b.setAlphaSchemeId("alpha");
		b.onAction.add(onOverflowButtonAction);
		
		return screen;
	}
	
	public void dispose() {
		if(myLocationButtonController != null) myLocationButtonController.dispose();
	}

	public HeaderLocationButtonController getLocationButtonController() {
		return myLocationButtonController;
	}
	
	public Header getView() {
		return myView;
	}
	
	public Header requestView() {
		if(myView == null) myView = createView();
		return myView;
	}
	
	/**
	 * The landscape id is read when the tap happens, before queueing, so the organizer opens with
	 * the location's landscape as it was at tap time.
	 */
	private EventListener onLandscapeButtonAction = new EventListener() {

		@Override
		public void onEvent(Event event) {
			String landscapeId = myApp.getModel().getLocation().getInfo().getLandscape();
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					// Calls the host's tracker and marks the landscape button as tapped in the
					// general options before opening the organizer.
					Host.geti().getTracker().a(new b_2.b_3().a("Action").b("landscape").c("button").a());
					OptionsGeneral.setLandscapeButtonTapped();
					((MobileFragment)myApp.getFragment()).openLandscapeOrganizer(landscapeId);
				}
			});
		}
	};
	
	private EventListener onOverflowButtonAction = new EventListener() {
		@Override
		public void onEvent(Event event) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					((MobileFragment)myApp.getFragment()).getOverflowMenuController().open();
				}
			});
		}
	};
}
