package yo.host.notification;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * What the weather notification shows: a location of its own (NotificationController points it at the home
 * location and switches its weather updates on and off) seen at a moment. Made and used on the main thread.
 */
public class NotificationModel {
    private final Location myLocation;
    private final MomentModel myMomentModel;

    public NotificationModel() {
        myLocation = new Location(Host.geti().getModel().getLocationManager(), "Notification");
        myMomentModel = new MomentModel(myLocation, "Notification");
    }

    public void dispose() {
        myMomentModel.dispose();
        myLocation.dispose();
    }

    public Location getLocation() {
        return myLocation;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }
}
