package yo.widget;

import android.content.Context;
import android.content.Intent;

import yo.app.activity.MainActivity;

/**
 * Drives one home-screen widget: it owns the widget's model from start() to dispose() and renders the widget's
 * views once its location is known. Subclasses draw (doUpdateRemoteViews) and handle the taps (onReceive).
 */
public abstract class WidgetController {
    /**
     * The last request code handed to a widget's PendingIntent; shared by all widgets, so no two intents of the
     * process share a code.
     */
    public static int requestCounter = 0;

    protected final Context myContext;
    /**
     * Null after dispose().
     */
    protected WidgetModel myModel;
    private final int myId;

    public WidgetController(Context context, WidgetInfo info) {
        myContext = context;
        myId = info.id;
        myModel = new WidgetModel(info);
    }

    public void start() {
        doStart();
    }

    public void dispose() {
        if (myModel == null) return;
        doDispose();
        myModel.dispose();
        myModel = null;
    }

    protected abstract void doStart();

    protected abstract void doDispose();

    protected abstract void doUpdateRemoteViews();

    /**
     * The widget host asks for the views again.
     */
    public abstract void onUpdate();

    /**
     * A tap on the widget, broadcast back to the widget's provider.
     */
    public abstract void onReceive(Intent intent);

    /**
     * Nothing while the widget's location has no info yet (or after dispose): the views show the location's name.
     */
    protected void updateRemoteViews() {
        if (myModel == null || myModel.getLocation().getInfo() == null) return;
        doUpdateRemoteViews();
    }

    public int getId() {
        return myId;
    }

    public int getNextRequestCode() {
        return ++requestCounter;
    }

    /**
     * Opens the main screen at the widget's location, on the given local date or time (ISO texts, null for live).
     */
    protected void launchApp(String localDate, String localTime) {
        Intent intent = new Intent(myContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("locationId", myModel.getLocation().getLocationId());
        if (localDate != null) intent.putExtra("date", localDate);
        if (localTime != null) intent.putExtra("time", localTime);
        myContext.startActivity(intent);
    }
}
