/*
 * Builds the vertical info panel, which stacks the precipitation-chance view, the weather state
 * panel and, when the landscape fails, an error line. Each child is nested or removed as its own
 * visibility changes. Every change goes through invalidate(), which lays out the panel and host
 * again and recomputes whether the panel itself shows. The content-error subscription follows
 * landscape swaps, and a horizontal swipe on the top HUD cancels a weather-panel press. dispose
 * detaches the landscape, visibility, resize and swipe listeners and disposes both child
 * controllers.
 */
package yo.app.view.screen;

import com.google.android.gms.analytics.b_2;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.UiManager;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;

import yo.app.activity.MobileFragment;
import yo.app.model.AppModel;
import yo.host.Host;
import yo.host.model.options.OptionsGeneral;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.ui.weather.WeatherStatePanel;

public class InfoPanelController {
	/**
	 * Root flow container; validateVisibility checks its child count.
	 */
	public RsControl view;

	private PrecipitationChanceController myPrecipitationChanceController;
	private WeatherStatePanel myWeatherStatePanel;
	private AppScreen myHost;
	private TextField myLandscapeErrorTxt;
	/**
	 * The landscape whose content-error signal is currently subscribed, kept so the listener can
	 * be removed from it when the stage swaps landscapes.
	 */
	private Landscape myTrackedLandscape;

	public InfoPanelController(AppScreen host) {
		myHost = host;

		AppModel model = host.getApp().getModel();
		UiManager uim = host.stage.getUiManager();
		float scale = uim.dpiScale;

		VerticalLayout layout = new VerticalLayout();
		layout.setHorizontalAlign(5);
		float gap = 16 * scale;
		float edgePadding = 8 * scale;
		layout.setPaddingLeft(gap);
		layout.setPaddingRight(gap);
		layout.setPaddingTop(edgePadding);
		layout.setPaddingBottom(edgePadding);
		RsFlowContainer container = new RsFlowContainer(layout);
		container.name = "info-panel";
		view = container;

		myPrecipitationChanceController = new PrecipitationChanceController(myHost);
		// Passing isVisible as the nest flag ties the child's place in the panel to its
		// visibility; the visibility listener below repeats this call whenever that changes.
		DisplayUtil.nest(container, myPrecipitationChanceController.getView(), myPrecipitationChanceController.getView().isVisible());
		myPrecipitationChanceController.getView().onVisibleChange.add(onPrecipitationChanceVisibleChange);
		
		MomentModel momentModel = model.getMomentModel();
		myWeatherStatePanel = new WeatherStatePanel(momentModel);
		myWeatherStatePanel.update();
		// The expired-weather warning is turned off in screenshot and video capture modes.
		myWeatherStatePanel.showWeatherExpiredWarning = !D.SCREEN_SHOOTING && !D.VIDEO_CAPTURE;
		myWeatherStatePanel.setHudReadConflict(myHost.getHudReadConflict());
		// Only the mobile fragment makes the weather state editable, so the tap listener is
		// attached only there.
		boolean isMobile = myHost.getApp().getFragment() instanceof MobileFragment;
		myWeatherStatePanel.setEditable(isMobile);
		if (isMobile) {
			myWeatherStatePanel.onAction.add(onWeatherStateAction);
		}
		myWeatherStatePanel.onVisibleChange.add(onWeatherStatePanelVisibleChange);
		myWeatherStatePanel.onResize.add(onWeatherStatePanelResizeChange);
		DisplayUtil.nest(container, myWeatherStatePanel, myWeatherStatePanel.isVisible());
		
		YoStage yostage = host.yostage;
		yostage.onLandscapeChange.add(onLandscapeChange);
		myTrackedLandscape = yostage.getLandscape();
		myTrackedLandscape.onContentErrorChange.add(onLandscapeContentErrorChange);

		myHost.getTopHud().getSwipeController().onScrollX.add(onTopHudSwipeScroll);
		
		// The error text is set up before the first visibility check, so a landscape that has
		// already failed counts as a child.
		updateLandscapeErrorTxt();
		validateVisibility();
	}

	public void dispose() {
		myHost.yostage.onLandscapeChange.remove(onLandscapeChange);
		if (myTrackedLandscape != null) {
			myTrackedLandscape.onContentErrorChange.remove(onLandscapeContentErrorChange);
		}
		
		myPrecipitationChanceController.getView().onVisibleChange.remove(onPrecipitationChanceVisibleChange);
		myPrecipitationChanceController.dispose();
		myPrecipitationChanceController = null;
		
		myWeatherStatePanel.onVisibleChange.remove(onWeatherStatePanelVisibleChange);
		myWeatherStatePanel.onResize.remove(onWeatherStatePanelResizeChange);
		myWeatherStatePanel.dispose();
		myWeatherStatePanel = null;

		myHost.getTopHud().getSwipeController().onScrollX.remove(onTopHudSwipeScroll);
	}

	/**
	 * A stage-level landscape error takes priority over the landscape's content error. The method
	 * returns early when the text's attachment already matches the error state, so repeated events
	 * do nothing.
	 */
	private void updateLandscapeErrorTxt() {
		
		YoStage stage = myHost.yostage;
		Exception error = stage.getLandscapeError();
		if (error == null) {
			error = stage.getLandscape().getContentError();
		}

		boolean hasError = error != null;
		// Visible here means attached to a parent, not the view's visible flag.
		boolean isTxtVisible = myLandscapeErrorTxt != null && myLandscapeErrorTxt.parent != null;
		if (isTxtVisible == hasError) {
			return;
		}
		
		RsControl containerUi = view;
		if (hasError) {
			TextField txt = myLandscapeErrorTxt;
			if (txt == null) {
				UiManager uim = myHost.stage.getUiManager();
				txt = new TextField(uim.theme.getMediumFontStyle());
				myLandscapeErrorTxt = txt;
			}
			// A text removed when an earlier error cleared is added back.
			containerUi.addChild(txt);
			// The width is capped at the display width.
			txt.setMaxWidth(DeviceProfile.getDisplayWidth());
			D.severe(error.getMessage());
			// The error message is itself passed through the locale lookup, so a message that is a
			// known key appears translated.
			txt.setText(RsLocale.get("Landscape") + ": " + RsLocale.get(error.getMessage()));
		}
		else {
			if (myLandscapeErrorTxt != null) {
				containerUi.removeChild(myLandscapeErrorTxt);
			}
		}
		
		invalidate();
	}
	
	private void validateVisibility() {
		// Shows only with at least one child and either a TV device or a completed tutorial. For
		// example, a completed tutorial with both children unnested still hides the panel.
		boolean isVisible = view.children.size() != 0 && (DeviceProfile.isTv || OptionsGeneral.isTutorialComplete());
		view.setVisible(isVisible);
	}
	
	private void invalidate() {
		view.invalidate();
		// The host is invalidated because the panel's size feeds the screen layout. Visibility is
		// checked again because nesting may have changed the child count.
		myHost.invalidate();
		
		validateVisibility();
	}

	private EventListener onLandscapeChange = new EventListener() {
		public void onEvent(Event event) {
			Landscape landscape = myHost.yostage.getLandscape();
			// The subscription is swapped only when the landscape instance changed; the error text
			// is refreshed either way.
			if (myTrackedLandscape != landscape) {
				if (myTrackedLandscape != null) {
					myTrackedLandscape.onContentErrorChange.remove(onLandscapeContentErrorChange);
				}
				myTrackedLandscape = landscape;
	 			myTrackedLandscape.onContentErrorChange.add(onLandscapeContentErrorChange);
			}
			updateLandscapeErrorTxt();
		}
	};
	
	private EventListener onLandscapeContentErrorChange = new EventListener() {
		public void onEvent(Event event) {
			updateLandscapeErrorTxt();
		}
	};
	
	private EventListener onWeatherStateAction = new EventListener() {

		@Override
		public void onEvent(Event e) {
			Location location = myHost.getApp().getModel().getLocation();
			if (location.isGeoLocation() && location.getGeoLocationInfo().getLocationId() == null ) {
				// geo location is not resolved yet
				return;
			}
			// Opening location properties is queued on the main thread controller. The cast relies
			// on the fragment being a MobileFragment, which held when this listener was attached.
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					Host host = Host.geti();
					host.getTracker().a(new b_2.b_3().a("Action").b("locationProperties").c("tap weather state").a());
					((MobileFragment)myHost.getApp().getFragment()).openLocationProperties();			
				}
			});
		}
	};
	
	private EventListener onPrecipitationChanceVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			DisplayUtil.nest(view, myPrecipitationChanceController.getView(), myPrecipitationChanceController.getView().isVisible());
			invalidate();
		}
	};
	
	private EventListener onWeatherStatePanelVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			DisplayUtil.nest(view, myWeatherStatePanel, myWeatherStatePanel.isVisible());
			invalidate();
		}
	};
	
	private EventListener onWeatherStatePanelResizeChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};
	
	private EventListener onTopHudSwipeScroll = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// A horizontal swipe on the top HUD cancels any press in progress on the weather
			// panel, so the swipe does not end as a tap.
			myWeatherStatePanel.cancelPress();
		}
	};
}
