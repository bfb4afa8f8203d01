package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stands in for Google Analytics' hit builders (Play services) under their full names; the short ones (b_2) make
 * the hits.
 */
public class HitBuilders extends b_2 {

    public static class ScreenViewBuilder extends a_2 {
        public Map<String, String> build() {
            return a();
        }
    }

    public static class EventBuilder extends b_3 {
        public EventBuilder setCategory(String category) {
            a(category);
            return this;
        }

        public EventBuilder setAction(String action) {
            b(action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            c(label);
            return this;
        }

        public Map<String, String> build() {
            return a();
        }
    }
}
