package yo.lib.ui.screen.wait;

import rs.lib.controls.RsButton;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.FlowLayout;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.font.FontStyle;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The page the wait screen shows while it waits: "Loading..." and the name of the location being
 * loaded, when its details are known.
 */
public class ProgressWaitPage extends RsFlowContainer {
	private WaitScreen myScreen;
	private RsButton myLocationLabel;
	private RsButton myProgressLabel;
	private String myLocationId;

	ProgressWaitPage(WaitScreen screen) {
		super(createLayout());
		myScreen = screen;
		name = "progressWaitPage";
		setSkipInvisible(true);
		myLocationLabel = createLabel(screen.mediumFontStyle);
		myProgressLabel = createLabel(screen.smallFontStyle);
		myProgressLabel.setText(RsLocale.get("Loading") + "...");
		updateLocation();
	}

	private static VerticalLayout createLayout() {
		VerticalLayout layout = new VerticalLayout();
		layout.setHorizontalAlign(FlowLayout.CENTER);
		return layout;
	}

	private RsButton createLabel(FontStyle style) {
		RsButton label = new RsButton();
		label.setEnabled(false);
		label.setInteractive(false);
		label.fontStyle = style;
		label.init();
		addChild(label);
		return label;
	}

	/**
	 * The location (an id as the location manager takes it, "#home" too) whose name the page
	 * shows; null shows none.
	 */
	public void setLocationId(String id) {
		if (RsUtil.equal(myLocationId, id)) return;
		myLocationId = id;
		updateLocation();
	}

	private void updateLocation() {
		LocationInfo info = null;
		if (myLocationId != null) {
			String resolvedId = myScreen.getLocationManager().resolveId(myLocationId);
			info = LocationInfoCollection.geti().get(resolvedId);
		}
		myLocationLabel.setVisible(info != null);
		if (info != null) myLocationLabel.setText(info.getName());
		invalidate();
		myScreen.invalidate();
	}
}
