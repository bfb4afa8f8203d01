package yo.host.ui.alarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.RsLocale;

import yo.app.R;

/**
 * Picks an alarm's ringtone: the program's own village morning (YO_WINDOW_STUB_URL, which the main screen plays with
 * VillageAlarmProgram), silence, or one of the device's alarm sounds. The extra
 * RingtoneManager.EXTRA_RINGTONE_EXISTING_URI marks the current one; a tap finishes with RESULT_OK and the pick in
 * RingtoneManager.EXTRA_RINGTONE_PICKED_URI, null for silence.
 */
public class RingtonePickerActivity extends AppCompatActivity {
	public static final Uri YO_WINDOW_STUB_URL = Uri.parse("yo://alarm/village");

	private final List<Uri> myUris = new ArrayList<Uri>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringtone_picker_activity);
		setTitle(RsLocale.get("Ringtone"));

		List<String> titles = new ArrayList<String>();
		myUris.add(YO_WINDOW_STUB_URL);
		titles.add(getTitle(this, YO_WINDOW_STUB_URL));
		myUris.add(null);
		titles.add(getTitle(this, null));
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_ALARM);
		Cursor cursor = manager.getCursor();
		while (cursor.moveToNext()) {
			myUris.add(manager.getRingtoneUri(cursor.getPosition()));
			titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
		}

		ListView list = (ListView) findViewById(R.id.ringtone_list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
		list.setItemChecked(myUris.indexOf(getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI)), true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, myUris.get(position));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * The name of a ringtone as the picker lists it; null is silence.
	 */
	public static String getTitle(Context context, Uri uri) {
		if (uri == null) return RsLocale.get("Silent");
		if (YO_WINDOW_STUB_URL.equals(uri)) return RsLocale.get("Village morning");
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		return ringtone == null ? uri.toString() : ringtone.getTitle(context);
	}
}
