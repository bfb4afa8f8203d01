package com.google.android.gms.a;

import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for App Indexing (AppIndex, called by its short name c_2), which can't be had here: a, the API a client
 * is built with; c, the index, where a(client, action) starts an action and b(client, action) ends it. It records the
 * actions that are going on.
 */
public class c_2 {
    public static final Api a = new Api("AppIndex.API");
    public static final c_2 c = new c_2();

    /**
     * The actions started and not ended yet, oldest first.
     */
    public final List<a_2> actions = Collections.synchronizedList(new ArrayList<a_2>());

    public void a(com.google.android.gms.common.api.c_2 client, a_2 action) {
        actions.add(action);
    }

    public void b(com.google.android.gms.common.api.c_2 client, a_2 action) {
        actions.remove(action);
    }
}
