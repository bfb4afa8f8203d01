/*
 * Shows a list of landscapes passed in through intent extras and returns the user's choice to the
 * calling activity as its result. onCreate builds the rows: optional Edit and Open entries, a
 * Default row with a null id when a resolved location id is given, then one row per supplied id.
 * Picking an ordinary row finishes with RESULT_OK and its id, and Edit finishes with
 * RESULT_CODE_EDIT_CURRENT. Open runs a chain: storage permission check, the
 * BrowseForLandscapeControler chooser, SkyEraserActivity for ordinary photos, and finally the
 * controller's OnSelect callback, which finishes through done(id).
 */
package yo.host.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.OptionsSkyEraser;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class LandscapeOrganizerActivity extends AppCompatActivity {
	/**
	 * Intent extra keys read in onCreate; EXTRA_SELECTED_ID is also the key under which done()
	 * returns the choice.
	 */
	public static final String EXTRA_IDS = "ids";
	public static final String EXTRA_SELECTED_ID = "selectedId";
	public static final String EXTRA_RESOLVED_LOCATION_ID = "resolvedLocationId";
	public static final String EXTRA_OPEN_ENABLED = "openEnabled";
	
	public static final String EXTRA_EDIT_ENABLED = "extra_edit_enabled";
	
	/**
	 * Result code returned when the Edit row is picked, in place of RESULT_OK.
	 */
	public static final int RESULT_CODE_EDIT_CURRENT = 10;
    /**
     * Sentinel row ids for Edit and Open; the click handler intercepts them, so they are never
     * returned as a selection.
     */
    private static final String ID_EDIT = "#edit";

	public static final String ID_OPEN = "#open";
	/**
	 * RC_GALLERY_LANDSCAPE_SELECTED is an activity-result code and PRC_ATOMIC_BROWSE_PERMISSION a
	 * permission-request code; both are 1, but they arrive through separate callbacks and cannot
	 * be confused.
	 */
	public static final int RC_GALLERY_LANDSCAPE_SELECTED = 1;
	public static final int PRC_ATOMIC_BROWSE_PERMISSION = 1;
	private String EXTRA_LAST_RESULT = "extra_last_result";
	private ListView myListView;
	private BrowseForLandscapeControler myBrowseForLandscapeController;
	private Adapter myAdapter;
	private String myLocationResolvedId;
	/**
	 * Last OK picker result, kept so it can be passed to the controller later and saved across
	 * recreation by onSaveInstanceState.
	 */
	private Intent myLastResult;
	/**
	 * Bridges the controller's selection to done(id), so any imported picture or landscape file
	 * finishes this activity with RESULT_OK.
	 */
	private BrowseForLandscapeControler.OnSelect OnFileLandscapeSelect = new BrowseForLandscapeControler.OnSelect() {
		@Override
		public void run(String id) {
			LandscapeOrganizerActivity.this.done(id);
		}
		
	};
	private boolean myIsOpenEnabled = false;
	private boolean myIsEditEnabled;
	private int myPendingBrowseResult = -2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int selectedIndex = -1;
		ArrayList<String> ids = getIntent().getStringArrayListExtra(EXTRA_IDS);
		String selectedId = getIntent().getStringExtra(EXTRA_SELECTED_ID);
		myLocationResolvedId = getIntent().getStringExtra(EXTRA_RESOLVED_LOCATION_ID);
		// When the extras are absent, Open defaults to enabled and Edit to disabled.
		myIsOpenEnabled = getIntent().getBooleanExtra(EXTRA_OPEN_ENABLED, true);
		myIsEditEnabled = getIntent().getBooleanExtra(EXTRA_EDIT_ENABLED, false);
			
		setContentView(R.layout.landscape_organizer_layout);

		
		if (!DeviceProfile.isTablet) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		setTitle(RsLocale.get("Landscapes"));

		myListView = (ListView)findViewById(R.id.landscape_organizer_list);
		
		ArrayList<Item> items = new ArrayList<Item>();
		
		// Edit and Open rows appear only in beta builds on API level 12 or later, and each only
		// when its flag allows it.
		if (D.beta && Build.VERSION.SDK_INT >= 12) {
			if (myIsEditEnabled) {
				String name = RsLocale.get("Edit Landscape");
				items.add(new Item(name, ID_EDIT));
			}
			
			if (myIsOpenEnabled) {
				String name = RsLocale.get("Open") + "...";
				items.add(new Item(name, ID_OPEN));
			}
		}

		// The Default row carries a null id. Its label names the location's own landscape, uses a
		// fixed fallback landscape id when the location or its landscape is unknown, and is plain
		// "Default" when that id is not in the collection.
		if (myLocationResolvedId != null) {
			LocationInfo locationInfo = LocationInfoCollection.geti().get(myLocationResolvedId);
			String landscapePart = "com.yowindow.village";
			if (locationInfo != null && locationInfo.getLandscape() != null)
				landscapePart = locationInfo.getLandscape();
			
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapePart);
			
			String name = (landscapeInfo != null) ? RsLocale.get("Default") + " (" + RsLocale.get(landscapeInfo.getName()) +")" : RsLocale.get("Default"); 
			items.add(new Item(name, null));
		}
		
		if (ids != null) {
			int index = 0;
			// Each id is expected to be in LandscapeInfoCollection, since its name is read
			// directly; landscapes the license manager limits get a "(Demo)" suffix.
			for (String id: ids) {
				String name = RsLocale.get(LandscapeInfoCollection.geti().get(id).getName());
				if (selectedId != null && selectedId.equals(id)) {
					selectedIndex = index;
				}
				if (Host.geti().getModel().getLicenseManager().isLandscapeLimited(id)) {
					name += " (" + RsLocale.get("Demo") + ")";
				}

				items.add(new Item(name, id));
				index++;
			}
		}
		
		myAdapter = new Adapter(this, items);
		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(new OnItemClick());
		
		if (selectedIndex != -1) {
			myListView.setSelection(selectedIndex);
		}
		
		// The request code is set to 1 so the chooser's result reaches onActivityResult as
		// RC_GALLERY_LANDSCAPE_SELECTED.
		myBrowseForLandscapeController = new BrowseForLandscapeControler(this);
		myBrowseForLandscapeController.setOnSelectHandler(OnFileLandscapeSelect);
		myBrowseForLandscapeController.galleryRequestCode = 1;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.onCreateView(parent, name, context, attrs);
		}
		else {
			return null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The handler is detached first, so a late selection cannot call done() on a destroyed
		// activity.
		if (myBrowseForLandscapeController != null) {
			myBrowseForLandscapeController.setOnSelectHandler(null);
			myBrowseForLandscapeController.dispose();
			myBrowseForLandscapeController = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Back finishes with RESULT_OK and a null id, the same result as picking the Default row.
		done(null);
	}

	private void onEditLandscape() {
        done(RESULT_CODE_EDIT_CURRENT);
	}

	private void done(int resultCode) {
		done(null, resultCode);
	}
	
	private void done(String selectedId) {
		done(selectedId, RESULT_OK);
	}
	
	/**
	 * Every exit passes through here. The result intent carries the selected id (null for Default
	 * or back) under EXTRA_SELECTED_ID, along with the given result code, and then the activity
	 * finishes.
	 */
	private void done(String selectedId, int resultCode) {
		Intent data = new Intent();
		
		data.setClass(this, LandscapeOrganizerActivity.class);
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < myAdapter.getCount(); i++) {
			Item item = myAdapter.getItem(i);
			ids.add(item.id);
		}
		data.putExtra(EXTRA_SELECTED_ID, selectedId);
		
		setResult(resultCode, data);

		finish();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissions.length == 0 || grantResults.length == 0) {
			return;
		}
		D.p("onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
		switch (requestCode) {
			case PRC_ATOMIC_BROWSE_PERMISSION: {
				// Only the storage request from browseForLandscapeWithPermission is handled; the
				// grant of its single permission decides between browsing and the warning dialog.
				onAtomicStoragePermissionForBrowseFinish((grantResults[0] == PackageManager.PERMISSION_GRANTED));
				break;
			}
	
			default:
				break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An Intent is Parcelable, so the pending result is stored directly in the bundle.
		if (myLastResult != null) {
			outState.putParcelable(EXTRA_LAST_RESULT, myLastResult);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(EXTRA_LAST_RESULT)) {
			myLastResult = savedInstanceState.getParcelable(EXTRA_LAST_RESULT);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 8 is the one passed to SkyEraserActivity.openNewPhoto in onPictureSelected;
		// the two must stay equal.
		switch (requestCode) {
		case RC_GALLERY_LANDSCAPE_SELECTED:
			onPictureSelected(resultCode, data);
			break;
		case 8:
			onSkyEraserResult(resultCode, data);
			break;
		}
	}

	/**
	 * A cancelled or failed SkyEraser run is ignored. Otherwise any returned parameters are saved,
	 * and the returned intent goes to the controller, which opens or imports its data Uri.
	 */
	private void onSkyEraserResult(int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		
		storeSkyEraserResultParams(data);

		myBrowseForLandscapeController.onPictureSelected(RESULT_OK, data);
	}
	
	/**
	 * Parameters in the result are optional; when present they go to OptionsSkyEraser.saveParams,
	 * and getSkyEraserParams later reads OptionsSkyEraser params for the next run.
	 */
	private void storeSkyEraserResultParams(Intent data) {
		if (data.getExtras() == null || !data.hasExtra("extra_params")) {
			return;
		}
		
		Bundle b = data.getBundleExtra("extra_params");
		
		OptionsSkyEraser op = new OptionsSkyEraser();
		op.saveParams(b);
	}
	
	/**
	 * A non-OK result clears myLastResult. A .yla pick skips SkyEraser and goes straight to the
	 * controller; any other image goes to SkyEraserActivity by its Uri string with request code 8
	 * and comes back through onSkyEraserResult.
	 */
	private void onPictureSelected(int resultCode, Intent data) {
		myLastResult = null;
		
		if (resultCode != RESULT_OK) {
			return;
		}
		
		myLastResult = data;
		if (myBrowseForLandscapeController.isYwLandscape(data)) {
			openLastResult();
			return;
		}
		
		String url = myLastResult.getData().toString();
		
        SkyEraserActivity.openNewPhoto(this, url, getSkyEraserParams(), 8);
	}

	private Bundle getSkyEraserParams() {
		OptionsSkyEraser options = new OptionsSkyEraser();
		return options.getParams();
	}
	
	private void openLastResult() {
		myBrowseForLandscapeController.onPictureSelected(RESULT_OK, myLastResult);
		
	}


	

	@SuppressLint("NewApi")
	public void browseForLandscapeWithPermission() {
		// Runtime permission checks exist only from API 23; earlier versions grant storage access
		// at install, so browsing starts at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int check = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (check != PackageManager.PERMISSION_GRANTED) {
				// Browsing resumes in onRequestPermissionsResult once the user answers the prompt.
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PRC_ATOMIC_BROWSE_PERMISSION);
				return;
			}
		}
		
		browseForLandscape();
	}

	private void onAtomicStoragePermissionForBrowseFinish(boolean hasPermission) {
		if (!hasPermission) {
			displayStoragePermissionDeniedWarningForBrowse();
			return;
		}
		
		browseForLandscape();
		
	}
	
	private void browseForLandscape() {
		myBrowseForLandscapeController.start();
	}

	/**
	 * Cancel just closes the dialog, while Retry restarts the permission check, which may show the
	 * system prompt again.
	 */
	private void displayStoragePermissionDeniedWarningForBrowse() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LandscapeOrganizerActivity.this);

		String title = RsLocale.get(RsLocale.get("Landscapes"));
		String text = RsLocale.get("YoWindow requires a permission to browse for a landscape on disk.");
		builder
		.setMessage(text)
		.setCancelable(true)
		.setTitle(title)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setPositiveButton(RsLocale.get("Retry"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				browseForLandscapeWithPermission();
			}
		})
		;

		AlertDialog alert = builder.create();
		alert.show();
	}	
	
	/**
	 * A list row: toString supplies the text ArrayAdapter displays, and id is a landscape id, a
	 * sentinel, or null for Default.
	 */
	private static class Item {
		public String name;
		public String id;

		public Item (String name, String id) {
			this.name = name;
			this.id = id;
		}
		@Override
		public String toString() {
			return name;
		}
	}
	/**
	 * Binds Item rows to the landscape_organizer_item layout and puts each item's text into its
	 * landscape_item view.
	 */
	private static class Adapter extends ArrayAdapter<Item> {
		public Adapter (Context context, List<Item> items) {
			super(context, R.layout.landscape_organizer_item, R.id.landscape_item, items);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			return row;
		}
	}
	
	private final class OnItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Sentinel ids are checked before the general case; otherwise they would be returned
			// as landscape ids.
			final String landscapeId = myAdapter.getItem(position).id;

			if (RsUtil.equal(landscapeId, ID_OPEN)) {
				browseForLandscapeWithPermission();
				return;
			}
			
			if (RsUtil.equal(landscapeId, ID_EDIT)) {
				onEditLandscape();
				return;
			}
			
			done(landscapeId);
		}
	}
}
