package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stands in for Play services' connection result, which can't be had here: an error code and, when the user can
 * mend the error, the intent that starts the mending (a() tells whether there is one, a(activity, requestCode)
 * starts it, c() gives the code).
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int myErrorCode;
    private final PendingIntent myResolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        myErrorCode = errorCode;
        myResolution = resolution;
    }

    public boolean a() {
        return myResolution != null;
    }

    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (myResolution == null) return;
        activity.startIntentSenderForResult(myResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    public int c() {
        return myErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + myErrorCode + ", resolution=" + myResolution + "}";
    }
}
