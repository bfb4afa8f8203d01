package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Firebase Messaging's service, which can't be had here: no push service reaches it. Started with an
 * intent (the manifest's action com.google.firebase.MESSAGING_EVENT), it hands the message the intent carries (see
 * RemoteMessage) to onMessageReceived on the main thread; it takes no binding.
 */
public abstract class FirebaseMessagingService extends Service {

    public abstract void onMessageReceived(RemoteMessage message);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) onMessageReceived(RemoteMessage.fromIntent(intent));
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
