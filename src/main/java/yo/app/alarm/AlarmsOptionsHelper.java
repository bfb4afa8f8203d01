/*
 * Converts between the JSON records held by OptionsAlarmClock and the cursor rows or ContentValues
 * the provider works with. Reads build a MatrixCursor ordered by one of the provider's column
 * arrays and add one row per record, copying each column by key. The instance list first filters
 * records against the selection string. Writes copy the listed columns from ContentValues into a
 * JSON object, set its _id, and hand it to OptionsAlarmClock. Public read methods catch
 * JSONException, print it and return the cursor as built so far, so a bad record yields a shorter
 * or empty cursor instead of an error.
 */
package yo.app.alarm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yo.host.model.options.OptionsAlarmClock;

public class AlarmsOptionsHelper {
	
	public static Cursor getAlarms() {
		MatrixCursor result = new MatrixCursor(AlarmContentProvider.ALARM_COLUMNS);
		try {
			getAlarms(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	private static void getAlarms(MatrixCursor result) throws JSONException {
		JSONArray alarms = OptionsAlarmClock.getAlarms(true);
		AlarmContentProvider.logDebug("getAlarms: record count=%d", alarms.length());
		// A JSONException on record i ends the loop, leaving rows 0 to i-1 in the cursor.
		for (int i = 0; i < alarms.length(); i++) {
			JSONObject alarm = alarms.getJSONObject(i);
			Object[] values = new Object[AlarmContentProvider.ALARM_COLUMNS.length];
			fillRowValuesWithJsonObject(values, alarm, AlarmContentProvider.ALARM_COLUMNS);
			result.addRow(values);
		}
	}
	
	public static Cursor getAlarm(long alarmId) {
		AlarmContentProvider.logDebug("getAlarm: alarmId=%d", alarmId);
		
		MatrixCursor result = new MatrixCursor(AlarmContentProvider.ALARM_COLUMNS);
		try {
			getAlarm(result, alarmId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
		
	}

	private static void getAlarm(MatrixCursor result, long alarmId) throws JSONException {
		JSONObject alarm = OptionsAlarmClock.getAlarm(alarmId);
		if (alarm == null) {
			// An unknown id leaves the cursor empty; null is never returned.
			AlarmContentProvider.logDebug("getAlarms: NO such alarm found");
		} else {
			Object[] values = new Object[AlarmContentProvider.ALARM_COLUMNS.length];
			fillRowValuesWithJsonObject(values, alarm, AlarmContentProvider.ALARM_COLUMNS);
			result.addRow(values);
		}
	}
	
	public static int updateAlarm(long alarmId, ContentValues contentValues) {
		int result = 0;
		// Starting from the stored record keeps columns absent from contentValues at their current
		// values.
		JSONObject alarmJSON = OptionsAlarmClock.getAlarm(alarmId);
		if (alarmJSON == null) {
			AlarmContentProvider.logDebug("updateAlarm: NO such alarm found");
			return result;
		}

		try {
			fillJSONWithContentValues(alarmJSON, contentValues, AlarmContentProvider.ALARM_COLUMNS);
			// Set after the fill so an _id key in contentValues cannot give the record another id.
			alarmJSON.put("_id", alarmId);
			result = OptionsAlarmClock.updateAlarm(alarmId, alarmJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public static long insertAlarm(ContentValues contentValues) {
		JSONObject alarmJSON = new JSONObject();
		try {
			fillJSONWithContentValues(alarmJSON, contentValues, AlarmContentProvider.ALARM_COLUMNS);
			// Any _id in contentValues is replaced by the next id from OptionsAlarmClock.
			alarmJSON.put("_id", OptionsAlarmClock.getNextAlarmId());
		} catch (JSONException e) {
			e.printStackTrace();
			// Returned before addAlarm, so nothing is stored.
			return -1;
		}
		
		return OptionsAlarmClock.addAlarm(alarmJSON);
	}
	
	public static Cursor getAlarmInstances(String selection) {
		MatrixCursor result = new MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS);
		try {
			getAlarmInstances(result, selection);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * values needs columnNames.length slots; slot j gets the record's value under columnNames[j],
	 * and a missing key makes get throw JSONException, abandoning the row.
	 */
	private static void fillRowValuesWithJsonObject(Object values[], JSONObject alarm, String[] columnNames) throws JSONException {
		for (int j = 0; j < columnNames.length; j++ ) {
			if (columnNames[j].equalsIgnoreCase("ringtone")) {
				// A JSON null ringtone becomes a Java null, so Cursor.isNull reports it, rather
				// than the JSONObject.NULL marker that get would return.
				if (alarm.isNull("ringtone")) {
					values[j] = null;
				} else {
					String ringtoneUri = alarm.getString("ringtone");
					values[j] = ringtoneUri;
				}
			} else {
				values[j] = alarm.get(columnNames[j]);
			}
		}
	}

	private static void getAlarmInstances(MatrixCursor result, String selection) throws JSONException {
		JSONArray alarmInstances = OptionsAlarmClock.getAlarmInstances(false);
		// A null list is treated as no instances and gives an empty cursor.
		if (alarmInstances != null) {
			for (int i = 0; i < alarmInstances.length(); i++) {
				JSONObject jobj = alarmInstances.getJSONObject(i);
				
				if (isAlarmInstanceFitsSelection(jobj, selection)) {
					Object[] values = new Object[AlarmContentProvider.ALARM_INSTANCE_COLUMNS.length];
					fillRowValuesWithJsonObject(values, jobj, AlarmContentProvider.ALARM_INSTANCE_COLUMNS);
					result.addRow(values);
				}
			}
		}
	}
	
	/**
	 * Adds at most one row. An unknown id leaves result unchanged. The public
	 * getAlarmInstance(long) overload supplies the cursor and catches the exception.
	 */
	public static void getAlarmInstance(MatrixCursor result, long instanceId) throws JSONException {
		JSONObject jobj = OptionsAlarmClock.getAlarmInstance(instanceId);
		if (jobj == null) {
			AlarmContentProvider.logDebug("getAlarmInstance: NO such alarm instance found");
			return;
		}
		Object[] values = new Object[AlarmContentProvider.ALARM_INSTANCE_COLUMNS.length];
		
		fillRowValuesWithJsonObject(values, jobj, AlarmContentProvider.ALARM_INSTANCE_COLUMNS);
		result.addRow(values);
	}
	
	/**
	 * Understands only "alarm_id=N" and "alarm_state<N" terms. For example "alarm_id=5 AND
	 * alarm_state<3" accepts a record with alarm_id 5 and alarm_state 2 and rejects one with
	 * alarm_state 3. A null or empty selection accepts every record; a non-empty one with neither
	 * term accepts none.
	 */
	private static boolean isAlarmInstanceFitsSelection(JSONObject jobj, String selection) {
		boolean result = false;
		
		if (TextUtils.isEmpty(selection)) {
			result = true;
		} else {
			// selectionArgs never reaches this method, and a ? placeholder does not match
			// QueryHelper's pattern, so such a term is ignored.
			int idxUpTo =  QueryHelper.getColumnId(selection, "alarm_id", "=");
			if (idxUpTo != -1) {
				// idxUpTo indexes both lists because parseColumnNames and parseValues walk the
				// same regex matches in the same order.
				List<String> values = QueryHelper.parseValues(selection, "=");
				long alarmId = Long.parseLong(values.get(idxUpTo));
				try {
					if (jobj.getLong("alarm_id") != alarmId) {
						return false;
					}
					result = true;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}

			idxUpTo =  QueryHelper.getColumnId(selection, "alarm_state", "<");
			if (idxUpTo != -1) {
				List<String> values = QueryHelper.parseValues(selection, "<");
				// Runs after the alarm_id check and replaces its result, so with both terms
				// present the state comparison decides.
				long alarmState = Integer.parseInt(values.get(idxUpTo));
				try {
					result = jobj.getInt("alarm_state") < alarmState;
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		
		return result;
	}

	public static Cursor getAlarmInstance(long instanceId) {
		AlarmContentProvider.logDebug("getAlarmInstance: instanceId=%d", instanceId);
		MatrixCursor result = new MatrixCursor(AlarmContentProvider.ALARM_INSTANCE_COLUMNS);
		try {
			getAlarmInstance(result, instanceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static long insertAlarmInstance(ContentValues contentValues) {
		JSONObject jobj = new JSONObject();
		try {
			fillJSONWithContentValues(jobj, contentValues, AlarmContentProvider.ALARM_INSTANCE_COLUMNS);
			jobj.put("_id", OptionsAlarmClock.getNextAlarmInstanceId());
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		
		return OptionsAlarmClock.addAlarmInstance(jobj);
	}
	
	public static int updateAlarmInstance(long instanceId, ContentValues contentValues) {
		int result = 0;
		// Same read, merge and write sequence as updateAlarm, with instanceId kept as _id.
		JSONObject jobj = OptionsAlarmClock.getAlarmInstance(instanceId);
		if (jobj == null) {
			AlarmContentProvider.logDebug("updateAlarmInstance: NO such instance found");
			return result;
		}

		try {
			fillJSONWithContentValues(jobj, contentValues, AlarmContentProvider.ALARM_INSTANCE_COLUMNS);
			jobj.put("_id", instanceId);
			result = OptionsAlarmClock.updateAlarmInstance(instanceId, jobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Only listed columns present in contentValues are written; a column given as null removes that
	 * key from the JSON record. Booleans are stored as 1 or 0 to match integer
	 * columns.
	 */
	private static JSONObject fillJSONWithContentValues(JSONObject jobj, ContentValues contentValues, String[] columnNames) throws JSONException {
		for (String column : columnNames) {
			if (!contentValues.containsKey(column)) {
				continue;
			}
			if (contentValues.get(column) instanceof Boolean) {
				jobj.put(column, contentValues.getAsBoolean(column) ? 1 : 0);
			} else {
				jobj.put(column, contentValues.get(column));
			}
		}
		return jobj;
	}
	
	public static int deleteAlarm(long alarmId) {
		return OptionsAlarmClock.deleteAlarm(alarmId);
	}

	public static int deleteAlarmInstance(long instanceId) {
		return OptionsAlarmClock.deleteAlarmInstance(instanceId);
	}
}
