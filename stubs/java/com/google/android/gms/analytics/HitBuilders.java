/*
 * Stand-in for Google Analytics' hit builders (see GoogleAnalytics): a hit is a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Google Analytics, whose hit keys are "&"-prefixed ("&ec", "&t"), keys here are plain
 * names and events get no type.
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder setNewSession() {
            hit.put("session", "start");
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> screenView = new HashMap<>(hit);
            screenView.put("type", "screenview");
            return screenView;
        }
    }
}
