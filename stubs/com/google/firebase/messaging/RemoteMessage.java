package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Firebase Messaging's message, which can't be had here (called by its short names: a() the data,
 * b() the notification part, null when the message has none). FirebaseMessagingService makes it from the intent
 * that starts the service: every string extra is a data entry, and the Bundle extra "notification" (keys "title",
 * "body", "sound") is the notification part.
 */
public class RemoteMessage {
    public static final String EXTRA_NOTIFICATION = "notification";

    private final Map<String, String> myData;
    private final Notification myNotification;

    RemoteMessage(Map<String, String> data, Notification notification) {
        myData = data;
        myNotification = notification;
    }

    static RemoteMessage fromIntent(Intent intent) {
        Map<String, String> data = new HashMap<>();
        Notification notification = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) data.put(key, (String) value);
            }
            Bundle n = extras.getBundle(EXTRA_NOTIFICATION);
            if (n != null) notification = new Notification(n.getString("title"), n.getString("body"), n.getString("sound"));
        }
        return new RemoteMessage(data, notification);
    }

    public Map<String, String> a() {
        return myData;
    }

    public Notification b() {
        return myNotification;
    }

    /**
     * The part that the system shows: a() the title, b() the text, c() the name of the sound, each null when not
     * given.
     */
    public static class Notification {
        private final String myTitle;
        private final String myBody;
        private final String mySound;

        Notification(String title, String body, String sound) {
            myTitle = title;
            myBody = body;
            mySound = sound;
        }

        public String a() {
            return myTitle;
        }

        public String b() {
            return myBody;
        }

        public String c() {
            return mySound;
        }
    }
}
