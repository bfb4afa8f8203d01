/*
 * Follows one alarm through firing, snooze and dismiss, using Robolectric's shadow AlarmManager.
 * addAlarm inserts a one-time row through the provider and then calls AlarmInitReceiver.a, after
 * which the test expects one AlarmManager entry at the alarm's minute. fire sends the earliest
 * entry, runs the service that the firing starts, and returns the activity intent that service
 * starts; AlarmScreenTest reuses both helpers. send broadcasts an intent and idles the main
 * looper, so the receivers have run before the next check.
 */
package yo.app.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import yo.app.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An alarm at its time: the AlarmManager fires it, the alarm service opens the main screen's alarm intent; the
 * snooze that the main screen sends rings it again SNOOZE_MINUTES later; the dismiss ends it and switches the
 * one-time alarm off.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
    private static final Uri ALARMS = Uri.parse("content://yo.app.deskclock.provider/alarms");

    private final Application myApp = RuntimeEnvironment.getApplication();
    private final ContentResolver myResolver = myApp.getContentResolver();
    private final ShadowAlarmManager myAlarms = shadowOf((AlarmManager) myApp.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void ringsAtItsTimeAgainAfterSnoozeAndDismissEndsIt() {
        // The time is two minutes ahead with seconds and milliseconds cleared, because the row
        // keeps only hour and minutes and the trigger is compared to the millisecond.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 2);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        long alarmId = addAlarm(time);
        assertEquals(time.getTimeInMillis(), myAlarms.peekNextScheduledAlarm().getTriggerAtMs());

        Intent ring = fire();
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", ring.getAction());
        // The action resolves through the manifest's intent filters to MainActivity.
        assertEquals(MainActivity.class.getName(), myApp.getPackageManager().resolveActivity(ring, 0).activityInfo.name);
        // The instance id travels in the _id extra; -1 means it is missing.
        long instanceId = ring.getLongExtra("_id", -1);
        assertEquals(AlarmStateManager.FIRED_STATE, a_2.a(myResolver, instanceId).state);

        // The clock is read before the broadcast, so the measured delay includes the time the
        // snooze takes to run.
        long snoozed = System.currentTimeMillis();
        send(AlarmStateManager.a(myApp, "SNOOZE_TAG", a_2.a(myResolver, instanceId), 4));
        long next = myAlarms.peekNextScheduledAlarm().getTriggerAtMs() - snoozed;
        // The delay must lie in the last minute of the snooze, or up to one second past it: for a
        // 10-minute snooze, above 540000 and at most 601000 ms.
        assertTrue(next > (AlarmStateManager.SNOOZE_MINUTES - 1) * 60000L && next <= AlarmStateManager.SNOOZE_MINUTES * 60000L + 1000);
        // The snoozed alarm rings again with the same instance id rather than a new one.
        assertEquals(instanceId, fire().getLongExtra("_id", -1));

        send(AlarmStateManager.a(myApp, "DISMISS_TAG", a_2.a(myResolver, instanceId), 7));
        assertNull(a_2.a(myResolver, instanceId));
        // Once the one-time alarm is dismissed, nothing is left scheduled.
        assertTrue(myAlarms.getScheduledAlarms().isEmpty());
        Cursor alarm = myResolver.query(ContentUris.withAppendedId(ALARMS, alarmId), null, null, null, null);
        alarm.moveToFirst();
        // The row's enabled column now reads 0.
        assertEquals(0, alarm.getInt(alarm.getColumnIndex("enabled")));
    }

    /** A one-time alarm at the time (minute) with the village morning, vibrating, armed as the alarm list does. */
    static long addAlarm(Calendar time) {
        ContentValues values = new ContentValues();
        values.put("hour", time.get(Calendar.HOUR_OF_DAY));
        values.put("minutes", time.get(Calendar.MINUTE));
        values.put("daysofweek", 0);
        values.put("enabled", true);
        values.put("vibrate", true);
        values.put("label", "");
        values.put("ringtone", "yo://alarm/village");
        values.put("delete_after_use", false);
        Application app = RuntimeEnvironment.getApplication();
        // parseId takes the id from the last segment of the URI that insert returns.
        long id = ContentUris.parseId(app.getContentResolver().insert(ALARMS, values));
        AlarmInitReceiver.a(app);
        return id;
    }

    /** Fires the next alarm of the AlarmManager and runs the service it starts; gives the activity intent it starts. */
    static Intent fire() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // fireAlarm sends the entry's PendingIntent, which only records the service start.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric runs no started service by itself, so the recorded intent is built into the
        // service and given start id 1.
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        // Taking the next started activity removes it from the shadow's queue, so a later call
        // sees only later starts.
        return shadowOf(app).getNextStartedActivity();
    }

    private void send(Intent intent) {
        myApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
