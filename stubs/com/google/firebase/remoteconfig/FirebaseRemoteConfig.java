package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Firebase Remote Config, which can't be had here: there is no config server, so a fetch fails and
 * the values are the defaults that the code hands it.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig ourInstance;

    private final HashMap<String, Object> myDefaults = new HashMap<String, Object>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (ourInstance == null) ourInstance = new FirebaseRemoteConfig();
        return ourInstance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        myDefaults.clear();
        myDefaults.putAll(defaults);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>(new Exception("No remote config server"));
    }

    /**
     * Makes the last fetched values the ones that getters return; no fetch ever brings any here, so there is
     * nothing to activate.
     */
    public boolean activateFetched() {
        return false;
    }

    /**
     * The value of the key: true for a Boolean true or the text "true".
     */
    public synchronized boolean getBoolean(String key) {
        Object value = myDefaults.get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
