/*
 * Checks the alarm provider only through the application's ContentResolver, the route another
 * program's calls take. The first test expects ids 1, 2 and 3 in insertion order, which holds only
 * when the store is empty at its start; the other tests use the URI that insert returns instead.
 * The helpers alarm and instance build whole rows, so a full update replaces every column, while
 * the partial-update test sends a single column.
 */
package yo.app.alarm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The alarm provider as another program calls it through a ContentResolver: alarms and instances inserted, queried
 * (instances by the two selections it knows), updated (in full or some columns) and deleted; unknown URIs and
 * collection updates refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmContentProviderTest {
    /**
     * A single row is addressed by appending its _id to either collection URI, as
     * Uri.withAppendedPath does below.
     */
    private static final Uri ALARMS = Uri.parse("content://yo.app.deskclock.provider/alarms");
    private static final Uri INSTANCES = Uri.parse("content://yo.app.deskclock.provider/instances");

    private final ContentResolver myResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void answersQueriesInsertsUpdatesAndDeletes() {
        // Insert returns the collection URI with the new row's id appended, so the first two
        // alarms come back as alarms/1 and alarms/2.
        assertEquals(Uri.withAppendedPath(ALARMS, "1"), myResolver.insert(ALARMS, alarm(7, 30, 31, "yo://alarm/village")));
        assertEquals(Uri.withAppendedPath(ALARMS, "2"), myResolver.insert(ALARMS, alarm(9, 15, 0, null)));
        // With no selection and no sort order the rows come back in id order, so the first is the
        // 07:30 alarm.
        Cursor cursor = myResolver.query(ALARMS, null, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1, cursor.getLong(cursor.getColumnIndex("_id")));
        assertEquals(7, cursor.getInt(cursor.getColumnIndex("hour")));
        assertEquals(30, cursor.getInt(cursor.getColumnIndex("minutes")));
        assertEquals(31, cursor.getInt(cursor.getColumnIndex("daysofweek")));
        // The boolean true put for enabled reads back as the integer 1.
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("enabled")));
        assertEquals("yo://alarm/village", cursor.getString(cursor.getColumnIndex("ringtone")));
        cursor.moveToNext();
        // The second alarm's ringtone was put as null and reads back as null rather than as an
        // empty string.
        assertNull(cursor.getString(cursor.getColumnIndex("ringtone")));

        // A full update on a row URI counts one changed row; the mask goes from 0 to 96 and the
        // hour from 9 to 10.
        assertEquals(1, myResolver.update(Uri.withAppendedPath(ALARMS, "2"), alarm(10, 0, 96, null), null, null));
        cursor = myResolver.query(Uri.withAppendedPath(ALARMS, "2"), null, null, null, null);
        cursor.moveToFirst();
        assertEquals(10, cursor.getInt(cursor.getColumnIndex("hour")));
        assertEquals(96, cursor.getInt(cursor.getColumnIndex("daysofweek")));
        // Deleting alarms/1 leaves only alarm 2, which the count of 1 confirms.
        assertEquals(1, myResolver.delete(Uri.withAppendedPath(ALARMS, "1"), null, null));
        assertEquals(1, myResolver.query(ALARMS, null, null, null, null).getCount());

        // The three instances get ids 1 to 3: two for alarm 2 with states 0 and 5, and one for
        // alarm 3 with state 4.
        myResolver.insert(INSTANCES, instance(2, 0));
        myResolver.insert(INSTANCES, instance(2, 5));
        myResolver.insert(INSTANCES, instance(3, 4));
        // States 0 and 4 pass alarm_state < 5 and state 5 does not, so 2; alarm_id = 2 matches
        // instances 1 and 2, also 2.
        assertEquals(2, myResolver.query(INSTANCES, null, "alarm_state < 5", null, null).getCount());
        assertEquals(2, myResolver.query(INSTANCES, null, "alarm_id = 2", null, null).getCount());
        assertEquals(3, myResolver.query(INSTANCES, null, null, null, null).getCount());
        // Instance 3 goes from state 4 to 7, which leaves only instance 1 (state 0) below 5.
        assertEquals(1, myResolver.update(Uri.withAppendedPath(INSTANCES, "3"), instance(3, 7), null, null));
        assertEquals(1, myResolver.query(INSTANCES, null, "alarm_state < 5", null, null).getCount());
        myResolver.delete(Uri.withAppendedPath(INSTANCES, "1"), null, null);
        Cursor instances = myResolver.query(INSTANCES, null, null, null, null);
        assertEquals(2, instances.getCount());
        instances.moveToFirst();
        // After instance 1 is deleted the remaining rows are 2 and 3, and the first one returned
        // is 2.
        assertEquals(2, instances.getLong(instances.getColumnIndex("_id")));
    }

    @Test
    public void anUpdateOfSomeColumnsKeepsTheOthers() {
        Uri uri = myResolver.insert(ALARMS, alarm(7, 30, 31, "yo://alarm/village"));
        ContentValues off = new ContentValues();
        // Only enabled is sent; false is stored as 0, and the hour, minutes and ringtone must keep
        // their inserted values.
        off.put("enabled", false);
        assertEquals(1, myResolver.update(uri, off, null, null));
        Cursor cursor = myResolver.query(uri, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("enabled")));
        assertEquals(7, cursor.getInt(cursor.getColumnIndex("hour")));
        assertEquals(30, cursor.getInt(cursor.getColumnIndex("minutes")));
        assertEquals("yo://alarm/village", cursor.getString(cursor.getColumnIndex("ringtone")));
    }

    @Test
    public void aBadUriGetsTheCodesAnswer() {
        myResolver.insert(ALARMS, alarm(7, 30, 0, null));
        try {
            // An unknown path fails with exactly this message: the words Unknown URL followed by
            // the full URI.
            myResolver.query(Uri.parse("content://yo.app.deskclock.provider/clocks"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown URL content://yo.app.deskclock.provider/clocks", e.getMessage());
        }
        try {
            // Insert accepts only the collection URI; a row URI is refused with
            // IllegalArgumentException.
            myResolver.insert(Uri.withAppendedPath(ALARMS, "1"), alarm(8, 0, 0, null));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Update accepts only a row URI; the collection URI is refused with
            // UnsupportedOperationException.
            myResolver.update(ALARMS, alarm(8, 0, 0, null), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // Delete on the collection with no selection removes nothing and returns 0, which the
        // count of 1 afterwards confirms.
        assertEquals(0, myResolver.delete(ALARMS, null, null));
        assertEquals(1, myResolver.query(ALARMS, null, null, null, null).getCount());
    }

    /**
     * Each alarm is enabled and vibrating, with an empty label and delete_after_use off; ringtone
     * may be null and is then stored as null.
     */
    private static ContentValues alarm(int hour, int minutes, int days, String ringtone) {
        ContentValues values = new ContentValues();
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("daysofweek", days);
        values.put("enabled", true);
        values.put("vibrate", true);
        values.put("label", "");
        values.put("ringtone", ringtone);
        values.put("delete_after_use", false);
        return values;
    }

    /**
     * Every instance shares the same date, time, label and ringtone; only the state and the alarm
     * id vary, and those are the two columns the selections filter on.
     */
    private static ContentValues instance(long alarmId, int state) {
        ContentValues values = new ContentValues();
        values.put("year", 2024);
        values.put("month", 0);
        values.put("day", 15);
        values.put("hour", 7);
        values.put("minutes", 30);
        values.put("label", "");
        values.put("vibrate", true);
        values.put("ringtone", "yo://alarm/village");
        values.put("alarm_state", state);
        values.put("alarm_id", alarmId);
        return values;
    }
}
