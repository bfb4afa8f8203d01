package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Google Analytics' hit builders (Play services, called by the short names b_2, b_2.a_2 for a screen
 * view and b_2.b_3 for an event), which can't be had here. A builder gives the hit's fields as the tracker records
 * them.
 */
public class b_2 {

    /**
     * A screen view hit.
     */
    public static class a_2 {
        public Map<String, String> a() {
            HashMap<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /**
     * An event hit: a() the category, b() the action, c() the label, a() with no argument builds it.
     */
    public static class b_3 {
        private final HashMap<String, String> myHit = new HashMap<String, String>();

        public b_3() {
            myHit.put("&t", "event");
        }

        public b_3 a(String category) {
            myHit.put("&ec", category);
            return this;
        }

        public b_3 b(String action) {
            myHit.put("&ea", action);
            return this;
        }

        public b_3 c(String label) {
            myHit.put("&el", label);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(myHit);
        }
    }
}
