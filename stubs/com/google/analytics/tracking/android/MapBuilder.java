/*
 * Stand-in for the analytics service's client library, which cannot be had here: a hit is only logged.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mParams = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        // Keys are plain names here, unlike the library, which uses its "&"-prefixed field keys.
        builder.mParams.put("category", category);
        builder.mParams.put("action", action);
        builder.mParams.put("label", label);
        builder.mParams.put("value", String.valueOf(value));
        return builder;
    }

    public Map<String, String> build() {
        return mParams;
    }
}
