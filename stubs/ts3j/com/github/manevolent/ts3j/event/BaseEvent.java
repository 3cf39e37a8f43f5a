// Stand-in for the ts3j library's event base: written from the app's callers (TeamspeakEventListener reads
// event.map and event.get(key)); every event wraps one row of a server notification.
package com.github.manevolent.ts3j.event;

import java.util.Collections;
import java.util.Map;

public abstract class BaseEvent {
    private final Map<String, String> map;

    protected BaseEvent(Map<String, String> map) {
        this.map = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getMap() { return map; }

    public String get(String key) { return map.get(key); }

    protected int getInt(String key) {
        try {
            return Integer.parseInt(map.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
