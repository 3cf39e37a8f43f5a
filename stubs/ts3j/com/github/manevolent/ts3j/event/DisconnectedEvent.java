// Stand-in for the ts3j library's DisconnectedEvent: written from the app's caller (TeamspeakEventListener); raised
// once when the session ends: own `notifyclientleftview` (kick 5, ban 6, shutdown 7), local disconnect (8), timeout (3).
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class DisconnectedEvent extends BaseEvent {
    public DisconnectedEvent(Map<String, String> map) { super(map); }

    public int getReasonId() { return getInt("reasonid"); }
}
