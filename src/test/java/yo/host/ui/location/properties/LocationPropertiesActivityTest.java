/*
 * Opens the properties screen for London (gn:2643743) with deletion off. It checks the shown name,
 * the rounded coordinates and the hidden delete button, then edits the name and leaves with Back.
 * Leaving through Back is what saves: the result comes back RESULT_OK with the same id and no
 * deletion, and the collection's entry holds the new name.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.LocationGlobalContext;
import yo.lib.model.location.LocationInfoCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A location's properties as the main screen opens them: the name and coordinates shown, a new name saved.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesActivityTest {

    @Test
    public void showsTheNameAndCoordinatesAndSavesANewName() {
        Intent intent = new Intent();
        intent.putExtra("id", "gn:2643743");
        intent.putExtra("isGeoLocation", false);
        intent.putExtra("canDelete", false);
        intent.putExtra("geoLocationInfo", Host.geti().getModel().getLocationManager().getGeoLocationInfo());
        intent.putExtra("globalLocationContext", new LocationGlobalContext());
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.location_properties_name);
        assertEquals("London", name.getText().toString());
        // Coordinates are shown to two decimal places, latitude first.
        assertEquals("51.51, -0.13", ((TextView) activity.findViewById(R.id.location_properties_coordinates)).getText().toString());
        // With canDelete false, the delete button is removed from the layout entirely, not merely
        // disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.location_properties_delete).getVisibility());

        // Spaces are typed around the name so the check below shows that the saved name is
        // trimmed.
        name.setText(" Big Smoke ");
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("gn:2643743", result.getStringExtra("id"));
        assertFalse(result.getBooleanExtra("isDeleted", false));
        assertEquals("Big Smoke", LocationInfoCollection.geti().get("gn:2643743").getName());
    }
}
