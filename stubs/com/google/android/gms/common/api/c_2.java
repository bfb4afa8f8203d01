package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

/**
 * Stands in for Play services' API client (GoogleApiClient, called by its short name c_2; a_2 its builder, b_2 its
 * connection callbacks, c_3 its connection failure listener), which can't be had here. Connecting succeeds: the
 * callbacks hear onConnected on the main thread, after c() returns, as with the real client; the stand-in services
 * (location.d) serve a connected client that was built with their API.
 */
public class c_2 {

    public interface b_2 {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface c_3 {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class a_2 {
        private final Context myContext;
        private final ArrayList<b_2> myCallbacks = new ArrayList<b_2>();
        private final ArrayList<Api> myApis = new ArrayList<Api>();

        public a_2(Context context) {
            myContext = context;
        }

        public a_2 a(b_2 callbacks) {
            myCallbacks.add(callbacks);
            return this;
        }

        /**
         * Connecting never fails here, so the listener is not kept.
         */
        public a_2 a(c_3 listener) {
            return this;
        }

        public a_2 a(Api api) {
            myApis.add(api);
            return this;
        }

        public c_2 b() {
            return new c_2(this);
        }
    }

    private final Context myContext;
    private final ArrayList<b_2> myCallbacks;
    private final ArrayList<Api> myApis;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private boolean myIsConnected = false;
    private boolean myIsConnecting = false;

    private final Runnable myConnect = new Runnable() {
        @Override
        public void run() {
            myIsConnecting = false;
            myIsConnected = true;
            for (b_2 callbacks : new ArrayList<b_2>(myCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private c_2(a_2 builder) {
        myContext = builder.myContext;
        myCallbacks = new ArrayList<b_2>(builder.myCallbacks);
        myApis = new ArrayList<Api>(builder.myApis);
    }

    /**
     * Connects; nothing happens while connected or connecting.
     */
    public void c() {
        if (myIsConnected || myIsConnecting) return;
        myIsConnecting = true;
        myHandler.post(myConnect);
    }

    /**
     * Disconnects, or drops a connection on its way.
     */
    public void d() {
        myHandler.removeCallbacks(myConnect);
        myIsConnecting = false;
        myIsConnected = false;
    }

    /**
     * Whether the client is connected.
     */
    public boolean e() {
        return myIsConnected;
    }

    public boolean hasConnectedApi(Api api) {
        return myIsConnected && myApis.contains(api);
    }

    public Context getContext() {
        return myContext;
    }
}
