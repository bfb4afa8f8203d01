/*
 * Drives one forecast widget: it renders through ForecastControllerImpl, pushes the views to
 * AppWidgetManager and re-renders when the moment model changes. A tile tap either moves the
 * moment to the tapped day, time or live and publishes it as the host-wide widget selection, or,
 * when nothing changed and this location is already selected, opens the app. Selections published
 * for the same location are mirrored; any other selection sends this widget back to live time.
 */
package yo.widget.forecast;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;

public class ForecastWidgetController extends WidgetController {

	private final ForecastControllerImpl myForecastController;

	public ForecastWidgetController(Context context, WidgetInfo info) {
		super(context, info);
		myForecastController = new ForecastControllerImpl(context, myModel, this);
	}

    protected void doStart() {
		updateRemoteViews();
		// Listeners are added after the first render and removed in doDispose using the same
		// instances.
		myModel.getMomentModel().onChange.add(onMomentModelChange);
		Host.geti().getWidgetSelectionController().onSelectionChange.add(onWidgetSelectionChange);
	}

	@Override
	protected void doDispose() {
		myModel.getMomentModel().onChange.remove(onMomentModelChange);
		Host.geti().getWidgetSelectionController().onSelectionChange.remove(onWidgetSelectionChange);
	}

    protected void doUpdateRemoteViews() {
        RemoteViews views = myForecastController.getPresentation();
        
        // Instruct the widget manager to update the widget
        AppWidgetManager wm = AppWidgetManager.getInstance(myContext);
        wm.updateAppWidget(getId(), views);

    }
    
    public void onReceive(Intent intent) {
		Bundle extras = intent.getExtras();
		
		String locationId = extras.getString("locationId");
		// Only intents that carry a locationId, such as tile taps, are handled.
		if (locationId != null) {
			String localDateStr = extras.getString("date");
			Date date = TimeUtil.parseIsoDate(localDateStr);
			String localTimeStr = extras.getString("time");
			Date localTime = TimeUtil.parseIsoDateAndTime(localTimeStr);
			if (myModel == null) {
				return;
			}
			MomentModel momentModel = myModel.getMomentModel();
			Moment moment = momentModel.moment;
			boolean changed = false;
			if (date != null) {
				long deltaDay = TimeUtil.getDayDelta(moment.getLocalTime(), date);
				// A day tap also counts as a change on the same day when the moment's day part is
				// not "day".
				if (deltaDay != 0 || !"day".equals(moment.getDayPart())) {
					moment.setLocalDay(date);
					changed = true;
				}
			}
			else if (localTime != null) {
				if (moment.getLocalTimeMs() != localTime.getTime()) {
					moment.setLocalTime(localTime);
					changed = true;
				}
			}
			else {
				// With no date or time extra, as from the live tile, the moment returns to live
				// time.
				if (!moment.isLive()) {
					moment.goLive();
					changed = true;
				}
			}

			String selectedLocationId = Host.geti().getWidgetSelectionController().getLocationId();
			String resolvedSelectedLocationId = Host.geti().getModel().getLocationManager().resolveId(selectedLocationId);

			// The tap counts as a repeat only if the host's selected location equals this id in
			// raw or resolved form and the moment did not change.
			if (changed || (!RsUtil.equal(selectedLocationId, locationId) && !RsUtil.equal(resolvedSelectedLocationId, locationId))) {
				
				// location or time changed
				
				moment.apply();
				
				momentModel.invalidateAll();
				momentModel.apply();
				
				// Publishes the location and moment so other widgets can follow it through
				// onWidgetSelectionChange.
				Host.geti().getWidgetSelectionController().setSelection(locationId, moment);
			}
			else {
				// A tap on an already selected, unchanged tile opens the app at that date or time.
				launchApp(localDateStr, localTimeStr);
			}
		}
	}
    
	@Override
	public void onUpdate() {
		updateRemoteViews();
	}



	///////////////////
	// handlers
	
    private EventListener onMomentModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			updateRemoteViews();
		}
	};

	private EventListener onWidgetSelectionChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			WidgetMomentChangeEvent event = (WidgetMomentChangeEvent)e;
			Moment moment = myModel.getMomentModel().moment;
			Location location = myModel.getLocation();
			
			// Matches on either the raw or the resolved location id, as onReceive does.
			if (RsUtil.equal(location.getLocationId(), event.locationId) || RsUtil.equal(location.getResolvedId(), event.locationId)) {

				// The same location copies the published moment; any other location sends this
				// widget back to live time.
				moment.assign(event.moment);
			}
			else {
				moment.goLive();
				moment.apply();
			}
		}
	};
}
