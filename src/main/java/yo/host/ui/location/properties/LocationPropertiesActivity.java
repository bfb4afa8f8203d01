/*
 * Shows and edits one location held in the shared LocationInfoCollection, found by the "id" extra.
 * onCreate fills the name field, the coordinates and two provider lines. Each provider id is taken
 * from the first source that has one: the geo location info (only for a geo location), then the
 * location's own info, then the global context's defaults. Back and Delete each build their own
 * result intent, and only Back writes anything into the LocationInfo.
 */
package yo.host.ui.location.properties;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import rs.lib.astro.EarthPosition;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.ui.location.LocationGlobalContext;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.geo.GeoLocationInfo;

/**
 * A location's properties: its name, which the user may change, its coordinates and the weather providers that
 * serve it. Extras (from the main screen): "id", "isGeoLocation", "canDelete", "geoLocationInfo",
 * "globalLocationContext". Back saves the name into the location's LocationInfo (an empty name, or the server's,
 * gives the server's name back) and finishes with "id", "isGeoLocation" and "geoLocationInfo"; Delete finishes
 * with "id" and "isDeleted".
 */
public class LocationPropertiesActivity extends AppCompatActivity {
	/**
	 * The country path id of the USA, whose locations have their own forecast provider.
	 */
	private static final String USA_COUNTRY_ID = "6252001";

	private String myId;
	private boolean myIsGeoLocation;
	private GeoLocationInfo myGeoLocationInfo;
	private LocationInfo myInfo;
	private EditText myNameEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		myId = intent.getStringExtra("id");
		myIsGeoLocation = intent.getBooleanExtra("isGeoLocation", false);
		// Only read when isGeoLocation is true, so it may be absent otherwise; it is still
		// returned unchanged on Back.
		myGeoLocationInfo = (GeoLocationInfo)intent.getSerializableExtra("geoLocationInfo");
		// Needed whenever neither the geo info nor the location names a provider, as the fallbacks
		// below read its fields without a null check.
		LocationGlobalContext globalContext = (LocationGlobalContext)intent.getSerializableExtra("globalLocationContext");
		// myInfo is used without a null check from here on, so the id must name a location already
		// in the collection.
		myInfo = LocationInfoCollection.geti().get(myId);

		setContentView(R.layout.location_properties_activity);
		setTitle(RsLocale.get("Location Properties"));

		myNameEdit = (EditText)findViewById(R.id.location_properties_name);
		myNameEdit.setText(myInfo.getName());

		// Locale.US keeps a dot as the decimal sign on every device; a latitude of 55.7558 and a
		// longitude of 37.6173 show as "55.76, 37.62".
		EarthPosition position = myInfo.getEarthPosition();
		((TextView)findViewById(R.id.location_properties_coordinates)).setText(
				String.format(Locale.US, "%.2f, %.2f", position.getLatitude(), position.getLongitude()));

		// Example: a geo location whose geo info has no current provider id, while its
		// LocationInfo has one, shows the LocationInfo's id.
		String currentProviderId = myIsGeoLocation ? myGeoLocationInfo.getCurrentProviderId() : null;
		if (currentProviderId == null) currentProviderId = myInfo.getCurrentProviderId();
		if (currentProviderId == null) currentProviderId = globalContext.currentProviderId;
		String forecastProviderId = myIsGeoLocation ? myGeoLocationInfo.getForecastProviderId() : null;
		if (forecastProviderId == null) forecastProviderId = myInfo.getForecastProviderId();
		if (forecastProviderId == null) {
			// The USA default applies only when neither the geo info nor the location sets a
			// forecast provider.
			forecastProviderId = USA_COUNTRY_ID.equals(myInfo.getCountryId()) ? globalContext.usaForecastProviderId : globalContext.forecastProviderId;
		}
		((TextView)findViewById(R.id.location_properties_weather)).setText(
				RsLocale.get("Weather") + ": " + formatProvider(currentProviderId) + "\n"
				+ RsLocale.get("Forecast") + ": " + formatProvider(forecastProviderId));

		TextView deleteButton = (TextView)findViewById(R.id.location_properties_delete);
		deleteButton.setText(RsLocale.get("Delete"));
		// The "canDelete" extra defaults to false, so the button stays hidden unless the caller
		// asks for it.
		deleteButton.setVisibility(intent.getBooleanExtra("canDelete", false) ? View.VISIBLE : View.GONE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete neither saves the edited name nor sends "isGeoLocation" back.
				Intent result = new Intent();
				result.putExtra("id", myId);
				result.putExtra("isDeleted", true);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		String name = myNameEdit.getText().toString().trim();
		// Example: "  Home " is trimmed to "Home"; if the server also calls the location "Home",
		// null is stored so the location keeps following the server's name.
		if (name.length() == 0 || name.equals(myInfo.getServerInfo().getName())) name = null;
		myInfo.setName(name);
		// The name is set first and then applied, so apply() sees the new value.
		myInfo.apply();
		Intent result = new Intent();
		result.putExtra("id", myId);
		result.putExtra("isGeoLocation", myIsGeoLocation);
		result.putExtra("geoLocationInfo", myGeoLocationInfo);
		// The result must be set before super.onBackPressed(), which finishes the activity.
		setResult(RESULT_OK, result);
		super.onBackPressed();
	}

	private static String formatProvider(String providerId) {
		// A missing id shows the localized word "Default".
		return providerId == null ? RsLocale.get("Default") : providerId;
	}
}
