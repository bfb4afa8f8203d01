/*
 * Shows the moment's local time in a larger label above a short date line, stacked vertically. The
 * moment listener, added in the constructor and removed in doDispose, refreshes both labels on
 * full, moment or day changes. The labels need the stage theme's fonts, so they are made in
 * doInit; update does nothing before that, and doInit calls it once to fill them.
 */
package yo.lib.ui;

import java.util.Date;

import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

/**
 * The local time of the moment at its place in the device's clock format ("14:05"), with the
 * weekday under it.
 */
public class TimeIndicator extends RsFlowContainer {
	private MomentModel myMomentModel;
	private RsButton myTimeLabel;
	private RsButton myDayLabel;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) e).delta;
			if (delta.all || delta.moment || delta.day) update();
		}
	};

	public TimeIndicator(MomentModel momentModel) {
		super(new VerticalLayout());
		myMomentModel = momentModel;
		name = "timeIndicator";
		myMomentModel.onChange.add(onMomentModelChange);
	}

	@Override
	protected void doInit() {
		myTimeLabel = HudLabel.create(stage.getUiManager().theme.getMediumFontStyle());
		addChild(myTimeLabel);
		myDayLabel = HudLabel.create(stage.getUiManager().theme.getSmallFontStyle());
		addChild(myDayLabel);
		update();
	}

	@Override
	protected void doDispose() {
		myMomentModel.onChange.remove(onMomentModelChange);
	}

	private void update() {
		if (myTimeLabel == null) return;
		// One Date feeds both labels, so the time and the date line always describe the same
		// instant.
		Date localTime = myMomentModel.moment.requestLocalTime();
		myTimeLabel.setText(RsSystemContext.geti().getTimeFormat().format(localTime, false, true));
		// The date line is formatted in the language of the current locale.
		myDayLabel.setText(TimeUtil.formatDateShort(localTime, RsLocale.getLocaleLang(RsLocale.getLocale())));
		invalidate();
	}
}
