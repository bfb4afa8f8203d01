/*
 * Exposes alarm records and alarm instance records through the Android content provider interface,
 * and hands every operation to a static method of AlarmsOptionsHelper. A static UriMatcher maps
 * the four paths to codes. query, getType, update, insert and delete switch on that code; for the
 * id paths they pass the numeric last path segment on as the record id. Query cursors are
 * registered for change notification, and each write method calls notifyChange so those cursors
 * hear of changes.
 */
package yo.app.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.android.deskclock.i;
import com.android.deskclock.provider.b_2;

import rs.lib.D;

public class AlarmContentProvider extends ContentProvider {
	private static final String LOG_TAG = "AlarmContentProvider";  
	    
	/**
	 * Filled once in the static block below; any other URI yields NO_MATCH, which each switch
	 * turns into an exception.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);  
     
    private static final int ALARMS = 1;  
    private static final int ALARMS_ID = 2;
    
    private static final int INSTANCES = 3;
    private static final int INSTANCES_ID = 4;
     
    
    /**
     * Column order of alarm cursors; the same names are the JSON keys read for each row and the
     * only ContentValues keys copied on insert or update.
     */
    public static final String[] ALARM_COLUMNS = {
    	"_id", 
    	"hour", 
    	"minutes", 
    	"daysofweek", 
    	"enabled", 
    	"vibrate", 
    	"label", 
    	"ringtone",
    	"delete_after_use"
    };
    
    public static final String[] ALARM_INSTANCE_COLUMNS = {
    	"_id",
    	"year",
    	"month",
    	"day",
    	"hour",
    	"minutes",
    	"label",
    	"vibrate",
    	"ringtone",
    	"alarm_state",
    	"alarm_id"
    };
     
    static {  
        sURLMatcher.addURI("yo.app.deskclock.provider", "alarms", ALARMS);  
        // The # wildcard matches digits only, so the parseLong calls below get a digit string,
        // though one too long for a long still throws NumberFormatException.
        sURLMatcher.addURI("yo.app.deskclock.provider", "alarms/#", ALARMS_ID);
        
        sURLMatcher.addURI("yo.app.deskclock.provider", "instances", INSTANCES);  
        sURLMatcher.addURI("yo.app.deskclock.provider", "instances/#", INSTANCES_ID);
    }  
      
    /**
     * args must fit the template's specifiers; logDebug("count=%d", 3) yields
     * "AlarmContentProvider : count=3 ".
     */
    public static void logDebug(String msgTemplate, Object... args) {
    	D.p(String.format("%s : %s ", LOG_TAG, String.format(msgTemplate, args)));
    }
     
    @Override  
    public boolean onCreate() {  
        return true;  
    }  
    
    @Override  
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	Cursor result = null;
    	
        // selection matters only for the instance list; projection, selectionArgs and sortOrder
        // are not read, so cursors always carry every column in the fixed order.
        switch (sURLMatcher.match(uri)) {
        case ALARMS:
        	result = AlarmsOptionsHelper.getAlarms();
            break;
        case ALARMS_ID:
        	result = AlarmsOptionsHelper.getAlarm(Long.parseLong(uri.getLastPathSegment()));
        	break;
            
        case INSTANCES:
        	result = AlarmsOptionsHelper.getAlarmInstances(selection);
            break;
        case INSTANCES_ID:
        	result = AlarmsOptionsHelper.getAlarmInstance(Long.parseLong(uri.getLastPathSegment()));
        	break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }  

        if (result == null) {  
            i.e("Alarms.query: failed");  
        } else {  
            // Lets this cursor hear the notifyChange that update or delete later send on the same
            // URI.
            result.setNotificationUri(getContext().getContentResolver(), uri);  
        }  
  
        return result;    
    }
    
    @Override  
    public String getType(Uri uri) {  
        String result = null;
        int match = sURLMatcher.match(uri);  
        switch (match) {  
        case ALARMS:  
            result = "vnd.android.cursor.dir/alarms";  
            break;  
        case ALARMS_ID:  
            result = "vnd.android.cursor.item/alarms";  
            break;
            
        case INSTANCES:  
            result = "vnd.android.cursor.dir/instances";  
            break;  
        case INSTANCES_ID:  
            result = "vnd.android.cursor.item/instances";  
            break;
            
        default:  
            throw new IllegalArgumentException("Unknown URL");  
        }  
  
        return result;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;
		
		switch (sURLMatcher.match(uri)) {
		case ALARMS_ID:
			result = AlarmsOptionsHelper.updateAlarm(Long.parseLong(uri.getLastPathSegment()), values);
			break;
			
		case INSTANCES_ID:
			result = AlarmsOptionsHelper.updateAlarmInstance(Long.parseLong(uri.getLastPathSegment()), values);
			break;
			
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}

		// Sent even when no record changed and result is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = -1;
		switch (sURLMatcher.match(uri)) {
		case ALARMS:
			id = AlarmsOptionsHelper.insertAlarm(values);
			break;
		case INSTANCES:
			id = AlarmsOptionsHelper.insertAlarmInstance(values);
			break;
		default:
			throw new IllegalArgumentException("Cannot insert from URL: " + uri);
		}
		
		// Alarms and instances share the same base URI here; only the appended id differs.
		Uri result = ContentUris.withAppendedId(b_2.b_3.j, id); 

        // Observers are notified on the new item URI, not on the collection URI the insert was
        // sent to.
        getContext().getContentResolver().notifyChange(result, null);  
        
		return result;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		switch (sURLMatcher.match(uri)) {
		case ALARMS:
			break;
		
		case ALARMS_ID:
			result = AlarmsOptionsHelper.deleteAlarm(Long.parseLong(uri.getLastPathSegment()));
			break;	
		case INSTANCES:
			break;
		case INSTANCES_ID:
			result = AlarmsOptionsHelper.deleteAlarmInstance(Long.parseLong(uri.getLastPathSegment()));
			break;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}

        getContext().getContentResolver().notifyChange(uri, null);
        
		return result;
	}
}
