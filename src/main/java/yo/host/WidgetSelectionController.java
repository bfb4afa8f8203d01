package yo.host;

import rs.lib.event.Signal;
import rs.lib.time.Moment;

/**
 * The location and moment that a tap on a widget selected, shared by all widgets: onSelectionChange tells them of
 * each selection with a WidgetMomentChangeEvent.
 */
public class WidgetSelectionController {
	public Signal onSelectionChange = new Signal();
	private String myLocationId;

	public String getLocationId() {
		return myLocationId;
	}

	public void setSelection(String locationId, Moment moment) {
		myLocationId = locationId;
		onSelectionChange.dispatch(new WidgetMomentChangeEvent(locationId, moment));
	}
}
