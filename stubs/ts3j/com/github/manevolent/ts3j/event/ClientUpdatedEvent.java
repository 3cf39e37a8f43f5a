// Stand-in for the ts3j library's ClientUpdatedEvent: written from the app's caller (TeamspeakEventListener); one row of `notifyclientupdated`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ClientUpdatedEvent extends BaseEvent {
    public ClientUpdatedEvent(Map<String, String> map) { super(map); }

    public int getClientId() { return getInt("clid"); }
}
