package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * A widget selected a location and a moment (WidgetSelectionController.onSelectionChange).
 */
public class WidgetMomentChangeEvent extends Event {
	public String locationId;
	public Moment moment;

	public WidgetMomentChangeEvent(String locationId, Moment moment) {
		super("widgetMomentChange");
		this.locationId = locationId;
		this.moment = moment;
	}
}
