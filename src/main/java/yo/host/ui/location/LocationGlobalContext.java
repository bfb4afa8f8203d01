package yo.host.ui.location;

import java.io.Serializable;

/**
 * The weather providers that the program's options set for all locations (null where they leave it to the
 * server), sent to the location screens along with a location. A location's own provider comes first; the
 * USA forecast provider serves the locations in the USA.
 */
public class LocationGlobalContext implements Serializable {
	private static final long serialVersionUID = 1L;
	public String currentProviderId;
	public String forecastProviderId;
	public String usaForecastProviderId;
}
