/*
 * Shows the moment's weather temperature in one label, with an optional arrow label beside it, in
 * a row centred vertically. The moment listener is added in the constructor and removed in
 * doDispose, so the text follows weather changes for the control's whole life. The labels exist
 * only after doInit, which needs the stage theme's fonts, so state set earlier is only recorded
 * and doInit applies it. setExpandable dispatches onExpandableChange only on a real change of the
 * flag.
 */
package yo.lib.ui;

import rs.lib.controls.RsButton;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.FlowLayout;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

/**
 * The temperature of the moment's weather in the selected unit ("+12°", "?" when unknown or
 * expired). While expandable, a small arrow beside it tells that a tap opens the inspector.
 */
public class TemperatureIndicator extends RsFlowContainer {
	/**
	 * Dispatched when the expandable state changes.
	 */
	public Signal onExpandableChange = new Signal();

	private static final String ARROW = "\u25BE";

	private MomentModel myMomentModel;
	private RsButton myTemperatureLabel;
	private RsButton myArrowLabel;
	private boolean myIsExpandable = false;

	/**
	 * Refreshes only for deltas that touch the weather or everything; other moment changes leave
	 * the text as it is.
	 */
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) e).delta;
			if (delta.all || delta.weather) update();
		}
	};

	public TemperatureIndicator(MomentModel momentModel) {
		super(createLayout());
		myMomentModel = momentModel;
		name = "temperatureIndicator";
		setSkipInvisible(true);
		myMomentModel.onChange.add(onMomentModelChange);
	}

	private static HorizontalLayout createLayout() {
		HorizontalLayout layout = new HorizontalLayout();
		layout.setVerticalAlign(FlowLayout.MIDDLE);
		return layout;
	}

	@Override
	protected void doInit() {
		myTemperatureLabel = HudLabel.create(stage.getUiManager().theme.getMediumFontStyle());
		addChild(myTemperatureLabel);
		myArrowLabel = HudLabel.create(stage.getUiManager().theme.getSmallFontStyle());
		myArrowLabel.setText(ARROW);
		// Applies a flag set before init, since setExpandable leaves the label alone while it is
		// null.
		myArrowLabel.setVisible(myIsExpandable);
		addChild(myArrowLabel);
		update();
	}

	@Override
	protected void doDispose() {
		myMomentModel.onChange.remove(onMomentModelChange);
	}

	private void update() {
		// The listener can fire before doInit creates the label; doInit calls update itself to
		// catch up.
		if (myTemperatureLabel == null) return;
		String text = WeatherUtil.formatTemperature(myMomentModel.weather, false, true);
		// Only a number gets the degree sign, so the unknown marker stays a bare "?".
		if (!"?".equals(text)) text += "\u00B0";
		myTemperatureLabel.setText(text);
		invalidate();
	}

	public boolean isExpandable() {
		return myIsExpandable;
	}

	public void setExpandable(boolean value) {
		// Returning early on an unchanged value keeps onExpandableChange from firing when nothing
		// changed.
		if (myIsExpandable == value) return;
		myIsExpandable = value;
		if (myArrowLabel != null) {
			myArrowLabel.setVisible(value);
			invalidate();
		}
		onExpandableChange.dispatch(null);
	}
}
