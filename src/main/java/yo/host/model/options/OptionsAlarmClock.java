/*
 * Keeps alarms and alarm instances as JSON records inside the "alarmClock" object of the shared
 * Options JSON, each record stored under its numeric id written in decimal. Two counters in that
 * object hand out ids: each add reads a counter, stores the record under that id and writes the
 * counter back one higher. Lookups, updates and deletes go through the same object, which getNode
 * reaches with creation requested. Every change also queues an Options invalidate on the main
 * thread controller rather than running it inline, so the invalidate happens later on that thread.
 */
package yo.host.model.options;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.json.JsonUtil;

public class OptionsAlarmClock {
	/**
	 * Key of the object under the Options root that holds everything this class writes; ALARMS,
	 * ALARM_INSTANCES and both counters are keys inside it.
	 */
	private static final String OPTIONS_NAME = "alarmClock";
	public static final String ALARMS = "alarms";
	private static final String ALARM_INSTANCES = "alarm_instances";
	/**
	 * Each counter holds the id that the next add will return; the add methods only ever write id
	 * + 1 back, so an id freed by a delete is not handed out again by them.
	 */
	private static final String NEXT_ALARM_ID = "nextAlarmId";
	private static final String NEXT_ALARM_INSTANCE_ID = "nextAlarmInstanceId";

	/**
	 * Only when create is true is an invalidate queued, since only then may the lookup add the
	 * node or the list.
	 */
	public static JSONArray getAlarmInstances(boolean create) {
		JSONObject node = getNode(create);
		JSONArray result = JsonUtil.getValues(node, ALARM_INSTANCES, create);
		if (create) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					Options.geti().invalidate();
				}
			});
		}

		return result;
	}

	public static JSONArray getAlarms(boolean create) {
		// The parent object is requested with creation whatever create says; only the list lookup
		// follows the argument.
		JSONObject node = getNode(true);
		JSONArray result = JsonUtil.getValues(node, ALARMS, create);
		if (create) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					Options.geti().invalidate();
				}
			});
		}

		return result;
	}

	private static JSONObject getNode(boolean create) {
		JSONObject result = JsonUtil.getJson(Options.geti().getJson(), OPTIONS_NAME, create);
		if (create) {
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				public void run() {
					Options.geti().invalidate();
				}
			});
		}

		return result;
	}

	public static JSONObject getAlarm(long id) {
		JSONObject node = getNode(true);
		// A record is addressed by path, so id 7 becomes "alarms/7"; the cast expects the stored
		// value to be a JSON object.
		JSONObject result = (JSONObject) JsonUtil.getChild(node, ALARMS + "/" + Long.toString(id));
		return result;
	}

	public static JSONObject getAlarmInstance(long id) {
		JSONObject node = getNode(true);
		JSONObject result = (JSONObject) JsonUtil.getChild(node, ALARM_INSTANCES + "/" + Long.toString(id));
		return result;
	}

	public static long addAlarm(JSONObject data) {
		// Worked example: with no counter stored the id defaults to 1, the record goes under key
		// "1" and nextAlarmId becomes 2, so the next call returns 2.
		long id = JsonUtil.getLong(getNode(true), NEXT_ALARM_ID, 1);
		JSONObject node = JsonUtil.getJson(getNode(true), ALARMS, true);
		JsonUtil.setAttribute(node, Long.toString(id), data);
		// The counter moves only after the record is stored.
		JsonUtil.setAttribute(getNode(true), NEXT_ALARM_ID, id + 1);
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				Options.geti().invalidate();
			}
		});
		return id;
	}

	/**
	 * Writes data under the id's key in the alarms object, and always returns 1 whether or not a
	 * record was there before.
	 */
	public static int updateAlarm(long id, JSONObject data) {
		JSONObject node = JsonUtil.getJson(getNode(true), ALARMS, true);
		JsonUtil.setAttribute(node, Long.toString(id), data);
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				Options.geti().invalidate();
			}
		});

		return 1;
	}

	/**
	 * Returns the id that the next addAlarm would use, without advancing the counter.
	 */
	public static long getNextAlarmId() {
		return JsonUtil.getLong(getNode(true), NEXT_ALARM_ID, 1);
	}

	public static long addAlarmInstance(JSONObject data) {
		// Uses the same scheme as addAlarm but with its own counter, so alarm ids and instance ids
		// are counted apart and can be equal.
		long id = JsonUtil.getLong(getNode(true), NEXT_ALARM_INSTANCE_ID, 1);
		JSONObject node = JsonUtil.getJson(getNode(true), ALARM_INSTANCES, true);
		JsonUtil.setAttribute(node, Long.toString(id), data);
		JsonUtil.setAttribute(getNode(true), NEXT_ALARM_INSTANCE_ID, id + 1);
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				Options.geti().invalidate();
			}
		});
		return id;
	}

	public static int updateAlarmInstance(long id, JSONObject data) {
		JSONObject node = JsonUtil.getJson(getNode(true), ALARM_INSTANCES, true);
		JsonUtil.setAttribute(node, Long.toString(id), data);
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				Options.geti().invalidate();
			}
		});

		return 1;
	}

	public static long getNextAlarmInstanceId() {
		return JsonUtil.getLong(getNode(true), NEXT_ALARM_INSTANCE_ID, 1);
	}

	public static int deleteAlarm(long id) {
		JSONObject node = JsonUtil.getJson(getNode(true), ALARMS, true);
		// Removes the id's key from the alarms object, and the method returns 1 whether or not a
		// record existed.
		JsonUtil.deleteNode(node, Long.toString(id));
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				Options.geti().invalidate();
			}
		});
		return 1;
	}

	public static int deleteAlarmInstance(long id) {
		JSONObject node = JsonUtil.getJson(getNode(true), ALARM_INSTANCES, true);
		JsonUtil.deleteNode(node, Long.toString(id));
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				Options.geti().invalidate();
			}
		});

		return 1;
	}

}
