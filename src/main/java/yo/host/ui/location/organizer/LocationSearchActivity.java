package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Finds a location on the location server and returns the one picked. It answers the SEARCH intent, with the extras
 * "query" (searched at once when given), "extraServerUrl" and "extraLanguage" (handed to LocationSuggestionProvider)
 * and "initialHomeSearch" (returned as it came). Typed text shows the provider's suggestions; a search lists them.
 * Picking a location loads its details into LocationInfoCollection, then finishes with RESULT_OK, "extraLocationId"
 * and "extraName". The provider's rows that tell of an error or of nothing found can't be picked.
 */
public class LocationSearchActivity extends AppCompatActivity {
	public static final String EXTRA_SERVER_URL = "extraServerUrl";
	public static final String EXTRA_LANGUAGE = "extraLanguage";
	public static final String EXTRA_INITIAL_HOME_SEARCH = "initialHomeSearch";
	public static final String EXTRA_LOCATION_ID = "extraLocationId";
	public static final String EXTRA_NAME = "extraName";
	/**
	 * LocationSuggestionProvider's authority, as the manifest and the searchable configuration name it.
	 */
	public static final String SUGGESTION_AUTHORITY = "yo.app.locationsuggestion";
	/**
	 * The intent data of the provider's rows that are not locations.
	 */
	private static final String DATA_ERROR = "error";

	private SearchView mySearchView;
	private ListView myListView;
	private ProgressBar myProgressBar;
	private SimpleCursorAdapter myAdapter;
	private boolean myIsInitialHomeSearch;
	/**
	 * Counts the searches, so that only the last one's rows are shown.
	 */
	private int mySearchCount = 0;
	private ServerLocationInfoLoadTask myInfoTask;

	private EventListener onInfoLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			ServerLocationInfoLoadTask task = myInfoTask;
			myInfoTask = null;
			task.onFinishSignal.remove(this);
			myProgressBar.setVisibility(View.GONE);
			if (task.isCancelled()) return;
			LocationInfo info = task.getInfo();
			if (task.getError() != null || info == null) {
				D.severe("LocationSearchActivity, location info not loaded, error=" + task.getError());
				Toast.makeText(LocationSearchActivity.this, RsLocale.get("Network error"), Toast.LENGTH_LONG).show();
				return;
			}
			Intent result = createResult();
			result.putExtra(EXTRA_LOCATION_ID, info.getId());
			result.putExtra(EXTRA_NAME, info.getName());
			setResult(RESULT_OK, result);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		myIsInitialHomeSearch = intent.getBooleanExtra(EXTRA_INITIAL_HOME_SEARCH, false);
		// Back returns no location, but tells whether it was the initial home search.
		setResult(RESULT_CANCELED, createResult());
		setUpSuggestionProvider(intent.getStringExtra(EXTRA_SERVER_URL), intent.getStringExtra(EXTRA_LANGUAGE));

		setContentView(R.layout.location_search_activity);
		setTitle(RsLocale.get("Search"));
		myProgressBar = (ProgressBar)findViewById(R.id.location_search_progress);

		myAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2},
				new int[] {android.R.id.text1, android.R.id.text2}, 0);
		myListView = (ListView)findViewById(R.id.location_search_list);
		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick((Cursor)myAdapter.getItem(position));
			}
		});

		mySearchView = (SearchView)findViewById(R.id.location_search_view);
		mySearchView.setIconifiedByDefault(false);
		SearchManager searchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
		mySearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		mySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		mySearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				Cursor cursor = mySearchView.getSuggestionsAdapter().getCursor();
				if (cursor != null && cursor.moveToPosition(position)) pick(cursor);
				return true;
			}
		});

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				mySearchView.setQuery(query, false);
				search(query);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (myInfoTask != null) {
			myInfoTask.onFinishSignal.remove(onInfoLoadFinish);
			myInfoTask.cancel();
			myInfoTask = null;
		}
		myAdapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * The provider is made by the system; it asks nothing before it knows the server and the language.
	 */
	private void setUpSuggestionProvider(String serverUrl, String language) {
		ContentProviderClient client = getContentResolver().acquireContentProviderClient(SUGGESTION_AUTHORITY);
		if (client == null) {
			D.severe("LocationSearchActivity, suggestion provider missing");
			return;
		}
		LocationSuggestionProvider provider = (LocationSuggestionProvider)client.getLocalContentProvider();
		provider.setServerUrl(serverUrl);
		provider.setLanguage(language);
		client.release();
	}

	/**
	 * Asks the provider on a worker thread, as it waits for the server, and lists its rows.
	 */
	private void search(String query) {
		final int count = ++mySearchCount;
		final Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(SUGGESTION_AUTHORITY)
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(query).build();
		final ContentResolver resolver = getContentResolver();
		myProgressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Cursor cursor = resolver.query(uri, null, null, null, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (count != mySearchCount || isFinishing()) {
							if (cursor != null) cursor.close();
							return;
						}
						myProgressBar.setVisibility(View.GONE);
						myAdapter.changeCursor(cursor);
					}
				});
			}
		}).start();
	}

	/**
	 * The cursor stands at the row picked. One location loads at a time.
	 */
	private void pick(Cursor cursor) {
		String data = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		if (DATA_ERROR.equals(data) || myInfoTask != null) return;
		String id = LocationUtil.normalizeId(cursor.getString(cursor.getColumnIndex("_id")));
		myProgressBar.setVisibility(View.VISIBLE);
		myInfoTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
		myInfoTask.onFinishSignal.add(onInfoLoadFinish);
		myInfoTask.start();
	}

	private Intent createResult() {
		Intent result = new Intent();
		result.putExtra(EXTRA_INITIAL_HOME_SEARCH, myIsInitialHomeSearch);
		return result;
	}
}
