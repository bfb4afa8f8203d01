package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stands in for Firebase's instance id (called by its short names: a() the instance, d() the token), which can't be
 * had here: the token is made once a run, and no push service knows it.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId ourInstance;

    private final String myToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId a() {
        if (ourInstance == null) ourInstance = new FirebaseInstanceId();
        return ourInstance;
    }

    public String d() {
        return myToken;
    }
}
