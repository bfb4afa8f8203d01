/*
 * Edits a copy of the main screen's location state: it arrives as intent extras, changes only in
 * this activity's fields, and goes back as one result from done(), so the caller applies nothing
 * until the screen finishes. Detecting the device's place runs as a GeoLocationRequestTask whose
 * finish listener copies the host's geo location info and chooses the home; the task stays in
 * myGeoLocationTask, so a second tap starts no other and onDestroy can cancel it. After each
 * change updateRows() rebuilds the rows and the checked one.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.server.YoServer;

/**
 * The user's locations: pick the one to show, add one through LocationSearchActivity, remove one, or let the home
 * follow the device. Extras (from the main screen): "yo.app.ids", "selectedId", "homeId", "geoLocationEnabled",
 * "geoLocationId", "geoLocationInfo", "selectOnChoice" (a pick finishes the screen). It finishes with the edited
 * state, also on Back: "ids", "selectedId", "homeId", "geoLocationEnabled", "geoLocationInfo".
 * Rows: the current location (picking it detects where the device is through the host's geo location monitor,
 * after the location permission, and makes it the home), the home when one is set (picking it makes the home
 * fixed again), then the list, each with a remove button.
 */
public class LocationOrganizerActivity extends AppCompatActivity {
	/**
	 * Both codes are 1, but activity results and permission results arrive through different
	 * callbacks, so they never meet.
	 */
	private static final int RC_LOCATION_SEARCH = 1;
	private static final int PRC_LOCATION_PERMISSION = 1;
	/**
	 * A row id only: it is never put into myIds or returned; picking that row selects
	 * Location.ID_HOME with geo location on.
	 */
	private static final String ID_CURRENT = "#current";
	private static final long DETECTION_TIMEOUT_MS = 30000;

	private ArrayList<String> myIds;
	private String mySelectedId;
	private String myHomeId;
	private boolean myIsGeoLocationEnabled;
	/**
	 * Used only for the current-location row's text and to tell whether a detection already found
	 * a place.
	 */
	private String myGeoLocationId;
	private GeoLocationInfo myGeoLocationInfo;
	private boolean myIsSelectOnChoice;
	private ListView myListView;
	private ProgressBar myProgressBar;
	private Adapter myAdapter;
	private GeoLocationRequestTask myGeoLocationTask;

	private EventListener onGeoLocationFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The field is cleared before anything else, so detectCurrentLocation() can start
			// again after this run, whether it failed or not.
			GeoLocationRequestTask task = myGeoLocationTask;
			myGeoLocationTask = null;
			task.onFinishSignal.remove(this);
			myProgressBar.setVisibility(View.GONE);
			// A cancelled detection changes nothing and shows no message.
			if (task.isCancelled()) return;
			if (task.locationInfo == null) {
				Toast.makeText(LocationOrganizerActivity.this, RsLocale.get("Location not detected"), Toast.LENGTH_LONG).show();
				return;
			}
			// The monitor has put what it found into the host's geo location; the main screen reads it back.
			LocationManager lm = Host.geti().getModel().getLocationManager();
			// Read while holding the manager's lock, so code that writes it under the same lock
			// can't change it midway.
			synchronized (lm) {
				myGeoLocationInfo = lm.getGeoLocationInfo();
			}
			myGeoLocationId = task.locationInfo.getId();
			myIsGeoLocationEnabled = true;
			// With geo location enabled, updateRows() checks the current-location row for this
			// home id instead of the home row.
			choose(Location.ID_HOME);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Copied so that adding and removing never touch the caller's list; new ArrayList throws
		// on null, so the extra must be present.
		myIds = new ArrayList<String>(intent.getStringArrayListExtra("yo.app.ids"));
		mySelectedId = intent.getStringExtra("selectedId");
		myHomeId = intent.getStringExtra("homeId");
		myIsGeoLocationEnabled = intent.getBooleanExtra("geoLocationEnabled", false);
		myGeoLocationId = intent.getStringExtra("geoLocationId");
		myGeoLocationInfo = (GeoLocationInfo)intent.getSerializableExtra("geoLocationInfo");
		myIsSelectOnChoice = intent.getBooleanExtra("selectOnChoice", false);

		setContentView(R.layout.location_organizer_activity);
		setTitle(RsLocale.get("Locations"));
		myProgressBar = (ProgressBar)findViewById(R.id.location_organizer_progress);
		myAdapter = new Adapter();
		myListView = (ListView)findViewById(R.id.location_organizer_list);
		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(myAdapter.getItem(position));
			}
		});
		TextView addButton = (TextView)findViewById(R.id.location_organizer_add);
		addButton.setText(RsLocale.get("Add location"));
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch();
			}
		});
		updateRows();
	}

	@Override
	protected void onDestroy() {
		// The listener comes off before cancel, so the finish handler can't touch the views of a
		// destroyed screen.
		if (myGeoLocationTask != null) {
			myGeoLocationTask.onFinishSignal.remove(onGeoLocationFinish);
			myGeoLocationTask.cancel();
			myGeoLocationTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back returns the edits with RESULT_OK instead of the default cancel.
		done();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RC_LOCATION_SEARCH || resultCode != RESULT_OK || data == null) return;
		String id = data.getStringExtra(LocationSearchActivity.EXTRA_LOCATION_ID);
		// An id already listed is ignored, so each location shows once.
		if (id == null || myIds.contains(id)) return;
		myIds.add(id);
		updateRows();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PRC_LOCATION_PERMISSION) return;
		// An empty result, e.g. an interrupted request, counts as denied, and no detection starts.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			detectCurrentLocation();
		}
	}

	private void onRowClick(String id) {
		if (ID_CURRENT.equals(id)) {
			// A place already detected is chosen again without a new detection.
			if (myIsGeoLocationEnabled && myGeoLocationId != null) choose(Location.ID_HOME);
			else detectCurrentLocation();
		} else if (Location.ID_HOME.equals(id)) {
			// The home row pins the home to myHomeId again, turning off geo location.
			myIsGeoLocationEnabled = false;
			choose(Location.ID_HOME);
		} else {
			choose(id);
		}
	}

	private void choose(String id) {
		mySelectedId = id;
		// Opened only to pick: the choice ends the screen at once with the result.
		if (myIsSelectOnChoice) {
			done();
			return;
		}
		updateRows();
	}

	private void done() {
		Intent result = new Intent();
		result.putStringArrayListExtra("ids", myIds);
		result.putExtra("selectedId", mySelectedId);
		result.putExtra("homeId", myHomeId);
		result.putExtra("geoLocationEnabled", myIsGeoLocationEnabled);
		result.putExtra("geoLocationInfo", myGeoLocationInfo);
		setResult(RESULT_OK, result);
		finish();
	}

	private void openSearch() {
		Intent intent = new Intent(this, LocationSearchActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(LocationSearchActivity.EXTRA_SERVER_URL, YoServer.geti().locationServerUrl);
		intent.putExtra(LocationSearchActivity.EXTRA_LANGUAGE, RsLocale.getLocaleLang(RsLocale.getLocale()));
		startActivityForResult(intent, RC_LOCATION_SEARCH);
	}

	private void detectCurrentLocation() {
		// Without the permission it only asks; onRequestPermissionsResult calls this again once it
		// is granted, and then the check passes.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PRC_LOCATION_PERMISSION);
			return;
		}
		// One detection at a time; further taps wait for the running one's result.
		if (myGeoLocationTask != null) return;
		myGeoLocationTask = new GeoLocationRequestTask(Host.geti().getModel().getLocationManager().getGeoLocationMonitor());
		myGeoLocationTask.timeoutMs = DETECTION_TIMEOUT_MS;
		myGeoLocationTask.onFinishSignal.add(onGeoLocationFinish);
		myProgressBar.setVisibility(View.VISIBLE);
		myGeoLocationTask.start();
	}

	/**
	 * The rows hold ids: ID_CURRENT, Location.ID_HOME, then the list's.
	 */
	private void updateRows() {
		myAdapter.clear();
		myAdapter.add(ID_CURRENT);
		// The home row appears only with a home id, since its text names that id.
		if (myHomeId != null) myAdapter.add(Location.ID_HOME);
		for (String id : myIds) {
			myAdapter.add(id);
		}
		String checkedId = mySelectedId;
		// E.g. "#home" selected with geo location on checks the current-location row; with it off,
		// the home row.
		if (Location.ID_HOME.equals(checkedId) && myIsGeoLocationEnabled) checkedId = ID_CURRENT;
		// -1 when the selected id has no row, e.g. after it was removed; then no row is checked.
		int index = myAdapter.getPosition(checkedId);
		myListView.clearChoices();
		if (index != -1) myListView.setItemChecked(index, true);
	}

	private String getRowText(String id) {
		if (ID_CURRENT.equals(id)) {
			String text = RsLocale.get("Current location");
			if (myIsGeoLocationEnabled && myGeoLocationId != null) text += " - " + getName(myGeoLocationId);
			return text;
		}
		if (Location.ID_HOME.equals(id)) return RsLocale.get("Home") + " - " + getName(myHomeId);
		return getName(id);
	}

	private static String getName(String id) {
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// A location without stored details shows its raw id.
		return info == null ? id : info.getName();
	}

	private class Adapter extends ArrayAdapter<String> {
		public Adapter() {
			super(LocationOrganizerActivity.this, R.layout.location_organizer_item, R.id.location_organizer_item_name);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super fills the name view with the raw id through its resource id; the next lines
			// replace it with the row's text.
			View view = super.getView(position, convertView, parent);
			final String id = getItem(position);
			((TextView)view.findViewById(R.id.location_organizer_item_name)).setText(getRowText(id));
			View removeButton = view.findViewById(R.id.location_organizer_item_remove);
			// Only the list's own rows can be removed; the current-location and home rows hide the
			// button.
			boolean isListed = !ID_CURRENT.equals(id) && !Location.ID_HOME.equals(id);
			removeButton.setVisibility(isListed ? View.VISIBLE : View.GONE);
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myIds.remove(id);
					updateRows();
				}
			});
			return view;
		}
	}
}
