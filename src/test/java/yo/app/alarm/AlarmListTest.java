/*
 * Drives AlarmListActivity as a user would, through Robolectric: the add button opens a
 * TimePickerDialog, a row's days field opens a multi-choice AlertDialog, and its ringtone field
 * starts RingtonePickerActivity for a result. Robolectric only records that start, so pickRingtone
 * builds the picker from the recorded request intent and hands the picker's result back to the
 * list. Rows are read by asking the list adapter for a fresh view each time, so they reflect the
 * adapter's data after every step. The checks then go past the screen to the provider's rows and
 * the shadow AlarmManager.
 */
package yo.app.alarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import yo.app.R;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.alarm.RingtonePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm list as Settings opens it: two alarms added, each given days and a ringtone from the picker, then shown in
 * the list, stored by the alarm provider and set in the AlarmManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    @Test
    public void setsTwoAlarmsThatAreListedStoredAndArmed() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the first click.
        AlarmListActivity list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        add(list, 7, 30);
        pickDays(list, 0, 0, 1, 2, 3, 4);
        // A result of 0 means the picker opened with the village morning checked for the new
        // alarm, before any choice was made.
        assertEquals(0, pickRingtone(list, 0, 0));
        add(list, 9, 5);
        // Indices 5 and 6 are Saturday and Sunday in the Monday-first numbering that pickDays
        // uses.
        pickDays(list, 1, 5, 6);
        assertEquals(0, pickRingtone(list, 1, 1));

        // Hours and minutes are each shown with two digits, so 9 and 5 become 09:05.
        assertEquals("07:30", text(list, 0, R.id.alarm_time));
        assertEquals("Mon, Tue, Wed, Thu, Fri", text(list, 0, R.id.alarm_days));
        assertEquals("Village morning", text(list, 0, R.id.alarm_ringtone));
        assertEquals("09:05", text(list, 1, R.id.alarm_time));
        assertEquals("Sat, Sun", text(list, 1, R.id.alarm_days));
        // Picker item 1 shows in the row as Silent.
        assertEquals("Silent", text(list, 1, R.id.alarm_ringtone));

        // The rows come back in the order the alarms were added.
        Cursor cursor = list.getContentResolver().query(Uri.parse("content://yo.app.deskclock.provider/alarms"), null, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(7, cursor.getInt(cursor.getColumnIndex("hour")));
        assertEquals(30, cursor.getInt(cursor.getColumnIndex("minutes")));
        // Each picked day sets the bit of its index: Monday to Friday are indices 0 to 4, which
        // give 1+2+4+8+16 = 31 = 0x1f.
        assertEquals(0x1f, cursor.getInt(cursor.getColumnIndex("daysofweek")));
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("enabled")));
        // Picker item 0 is stored as the string of RingtonePickerActivity.YO_WINDOW_STUB_URL.
        assertEquals(RingtonePickerActivity.YO_WINDOW_STUB_URL.toString(), cursor.getString(cursor.getColumnIndex("ringtone")));
        cursor.moveToNext();
        assertEquals(9, cursor.getInt(cursor.getColumnIndex("hour")));
        assertEquals(5, cursor.getInt(cursor.getColumnIndex("minutes")));
        // Saturday and Sunday, indices 5 and 6, give 32+64 = 96 = 0x60.
        assertEquals(0x60, cursor.getInt(cursor.getColumnIndex("daysofweek")));
        // Silence is stored as a null ringtone, not as a URI.
        assertNull(cursor.getString(cursor.getColumnIndex("ringtone")));
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Both alarms are enabled, and each has one entry in the AlarmManager.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    private static void add(AlarmListActivity list, int hour, int minutes) {
        list.findViewById(R.id.alarm_add).performClick();
        // The dialog opened by the add button is the latest one shown.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirmed dialog posted, so the new row exists
        // before the next helper looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Days from Monday (0) to Sunday (6). */
    private static void pickDays(AlarmListActivity list, int row, int... days) {
        row(list, row).findViewById(R.id.alarm_days).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int day : days) {
            // Each click toggles that day's item in the multi-choice list.
            shadowOf(dialog).clickOnItem(day);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the picker (0 the village morning, 1 silence); returns the item the picker had checked. */
    private static int pickRingtone(AlarmListActivity list, int row, int item) {
        row(list, row).findViewById(R.id.alarm_ringtone).performClick();
        // The click only records the start-for-result request; its intent carries whatever the
        // list passes to the picker.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        RingtonePickerActivity picker = Robolectric.buildActivity(RingtonePickerActivity.class, request.intent).setup().get();
        ListView items = picker.findViewById(R.id.ringtone_list);
        // This is read before the click, so it reports what the picker had checked when it opened.
        int checked = items.getCheckedItemPosition();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        // receiveResult delivers the picker's result code and intent to the list's
        // onActivityResult, matched by the request intent.
        shadowOf(list).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return checked;
    }

    private static View row(AlarmListActivity list, int row) {
        ListView alarms = list.findViewById(R.id.alarm_list);
        // A null convertView makes the adapter inflate a new row for the given position.
        return alarms.getAdapter().getView(row, null, alarms);
    }

    private static String text(AlarmListActivity list, int row, int id) {
        return ((TextView) row(list, row).findViewById(id)).getText().toString();
    }
}
