// Stand-in for the ts3j library's ServerGroupClientAddedEvent: written from the app's caller (TeamspeakEventListener); one row of `notifyservergroupclientadded`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ServerGroupClientAddedEvent extends BaseEvent {
    public ServerGroupClientAddedEvent(Map<String, String> map) { super(map); }

    public int getClientId() { return getInt("clid"); }

    public int getServerGroupId() { return getInt("sgid"); }
}
