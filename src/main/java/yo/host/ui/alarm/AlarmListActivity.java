/*
 * Keeps the shown rows in step with the alarm provider: each edit writes one alarm through the
 * content resolver, then changed() calls AlarmInitReceiver.a and reload() reads every alarm back,
 * so the list shows what was stored and not what was clicked. The ringtone is the one edit that
 * goes through another activity: the alarm's id waits in myRingtoneAlarmId, which survives
 * recreation through the saved state, and the alarm is fetched again by that id when the pick
 * comes back.
 */
package yo.host.ui.alarm;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.provider.Alarm;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rs.lib.locale.RsLocale;

import yo.app.R;

/**
 * The alarm clock's alarms, one row each: the time, the days it repeats on, the ringtone, vibration, on/off and a
 * delete button. A tap on the time, the days or the ringtone changes them (a time picker, a list of weekdays,
 * RingtonePickerActivity); "Add alarm" asks the time of a new alarm, which rings once with the village morning. The
 * alarms are kept by the alarm provider, and every change re-arms the alarm clock (AlarmInitReceiver).
 */
public class AlarmListActivity extends AppCompatActivity {
	/**
	 * Only the ringtone picker is started for a result, so onActivityResult drops every other
	 * request code.
	 */
	private static final int RC_RINGTONE = 1;
	private static final String STATE_RINGTONE_ALARM_ID = "ringtoneAlarmId";
	/**
	 * The week as the list shows it, from Monday.
	 */
	private static final int[] DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
			Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
	/**
	 * formatDays compares the whole daysOfWeek mask against this to print "Every day" instead of
	 * seven names; any other nonzero mask lists its days one by one.
	 */
	private static final int EVERY_DAY = 0x7f;

	/**
	 * Swapped for a new list by each reload() and never edited in place; the adapter reads it on
	 * every call, so notifyDataSetChanged after the swap is all it needs.
	 */
	private List<Alarm> myAlarms = new ArrayList<Alarm>();
	private BaseAdapter myAdapter;
	/**
	 * The alarm whose ringtone is being picked.
	 */
	private long myRingtoneAlarmId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_list_activity);
		setTitle(RsLocale.get("Alarm Clock"));
		if (savedInstanceState != null) {
			// Restores the alarm whose ringtone was being picked, so a result that arrives after
			// the activity was recreated still reaches that alarm.
			myRingtoneAlarmId = savedInstanceState.getLong(STATE_RINGTONE_ALARM_ID, -1);
		}

		// Made before reload(), which calls notifyDataSetChanged on it; in the other order
		// reload() would find no adapter.
		myAdapter = new AlarmAdapter();
		((ListView) findViewById(R.id.alarm_list)).setAdapter(myAdapter);
		TextView addButton = (TextView) findViewById(R.id.alarm_add);
		addButton.setText(RsLocale.get("Add alarm"));
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(null);
			}
		});
		reload();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_RINGTONE_ALARM_ID, myRingtoneAlarmId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker left with Back gives another result code, and the alarm keeps its ringtone.
		if (requestCode != RC_RINGTONE || resultCode != RESULT_OK) return;
		// Fetched again by id instead of kept as an object, since reload() may have replaced every
		// Alarm since the picker opened; when the alarm was deleted meanwhile, the pick is
		// dropped.
		Alarm alarm = Alarm.getAlarm(getContentResolver(), myRingtoneAlarmId);
		if (alarm == null) return;
		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		// A null URI is the picker's silence row, stored as a null ringtone.
		alarm.ringtone = uri == null ? null : uri.toString();
		save(alarm);
	}

	/**
	 * A null alarm asks the time of a new one.
	 */
	private void pickTime(final Alarm alarm) {
		Calendar now = Calendar.getInstance();
		// A new alarm's picker opens at the current time, an existing one at its own time.
		int hour = alarm == null ? now.get(Calendar.HOUR_OF_DAY) : alarm.hour;
		int minutes = alarm == null ? now.get(Calendar.MINUTE) : alarm.minutes;
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (alarm == null) {
					Alarm added = new Alarm();
					added.hour = hourOfDay;
					added.minutes = minute;
					added.ringtone = RingtonePickerActivity.YO_WINDOW_STUB_URL.toString();
					// Inserted instead of updated, so save() does not fit and changed() is called
					// directly.
					added.insert(getContentResolver());
					changed();
				} else {
					alarm.hour = hourOfDay;
					alarm.minutes = minute;
					save(alarm);
				}
			}
		}, hour, minutes, true).show();
	}

	private void pickDays(final Alarm alarm) {
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		String[] names = new String[DAYS.length];
		// Holds the clicks until OK; Cancel leaves the alarm's daysOfWeek untouched.
		final boolean[] checked = new boolean[DAYS.length];
		for (int i = 0; i < DAYS.length; i++) {
			// getWeekdays() is indexed by the Calendar day constants, so the names come out in
			// DAYS order, Monday first.
			names[i] = weekdays[DAYS[i]];
			checked[i] = (alarm.daysOfWeek & Alarm.dayBit(DAYS[i])) != 0;
		}
		new AlertDialog.Builder(this)
				.setTitle(RsLocale.get("Repeat"))
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rebuilt from nothing: with Monday and Friday checked the mask becomes
						// dayBit(MONDAY) | dayBit(FRIDAY), and every other day is cleared.
						alarm.daysOfWeek = 0;
						for (int i = 0; i < DAYS.length; i++) {
							if (checked[i]) alarm.daysOfWeek |= Alarm.dayBit(DAYS[i]);
						}
						save(alarm);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void pickRingtone(Alarm alarm) {
		// Stored before the picker starts, since the result comes back to onActivityResult without
		// the alarm.
		myRingtoneAlarmId = alarm.id;
		Intent intent = new Intent(this, RingtonePickerActivity.class);
		// A null ringtone passes a null URI, which matches the picker's silence row, so that row
		// shows as checked.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.ringtone == null ? null : Uri.parse(alarm.ringtone));
		startActivityForResult(intent, RC_RINGTONE);
	}

	private void save(Alarm alarm) {
		alarm.update(getContentResolver());
		changed();
	}

	private void changed() {
		AlarmInitReceiver.a(this);
		reload();
	}

	private void reload() {
		myAlarms = Alarm.getAlarms(getContentResolver());
		myAdapter.notifyDataSetChanged();
	}

	private static String formatDays(int daysOfWeek) {
		// A mask of 0 has no repeat day.
		if (daysOfWeek == 0) return RsLocale.get("Once");
		if (daysOfWeek == EVERY_DAY) return RsLocale.get("Every day");
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		StringBuilder result = new StringBuilder();
		// Walks DAYS rather than the bits, so the names come Monday first; Tuesday and Sunday give
		// "Tue, Sun" in an English locale.
		for (int day : DAYS) {
			if ((daysOfWeek & Alarm.dayBit(day)) == 0) continue;
			if (result.length() != 0) result.append(", ");
			result.append(weekdays[day]);
		}
		return result.toString();
	}

	private class AlarmAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return myAlarms.size();
		}

		@Override
		public Alarm getItem(int position) {
			return myAlarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return myAlarms.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row gets every text and listener set again, so its buttons act on this
			// position's alarm and not on the one it showed before.
			View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.alarm_list_item, parent, false);
			final Alarm alarm = getItem(position);

			TextView time = (TextView) view.findViewById(R.id.alarm_time);
			// Zero-padded 24-hour time; with Locale.US the digits stay ASCII, e.g. 7 and 5 give
			// "07:05".
			time.setText(String.format(Locale.US, "%02d:%02d", alarm.hour, alarm.minutes));
			time.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickTime(alarm);
				}
			});

			TextView days = (TextView) view.findViewById(R.id.alarm_days);
			days.setText(formatDays(alarm.daysOfWeek));
			days.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickDays(alarm);
				}
			});

			TextView ringtone = (TextView) view.findViewById(R.id.alarm_ringtone);
			ringtone.setText(RingtonePickerActivity.getTitle(AlarmListActivity.this, alarm.ringtone == null ? null : Uri.parse(alarm.ringtone)));
			ringtone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickRingtone(alarm);
				}
			});

			CheckBox vibrate = (CheckBox) view.findViewById(R.id.alarm_vibrate);
			vibrate.setText(RsLocale.get("Vibrate"));
			vibrate.setChecked(alarm.vibrate);
			vibrate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The box has already toggled itself on the click, so its state is the new
					// value.
					alarm.vibrate = ((CheckBox) v).isChecked();
					save(alarm);
				}
			});

			CheckBox enabled = (CheckBox) view.findViewById(R.id.alarm_enabled);
			enabled.setChecked(alarm.enabled);
			enabled.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alarm.enabled = ((CheckBox) v).isChecked();
					save(alarm);
				}
			});

			TextView delete = (TextView) view.findViewById(R.id.alarm_delete);
			delete.setText(RsLocale.get("Delete"));
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleted through the provider, then changed() reloads the list without the
					// row.
					alarm.delete(getContentResolver());
					changed();
				}
			});
			return view;
		}
	}
}
