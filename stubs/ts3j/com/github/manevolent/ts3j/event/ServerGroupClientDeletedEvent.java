// Stand-in for the ts3j library's ServerGroupClientDeletedEvent: written from the app's caller (TeamspeakEventListener); one row of `notifyservergroupclientdeleted`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ServerGroupClientDeletedEvent extends BaseEvent {
    public ServerGroupClientDeletedEvent(Map<String, String> map) { super(map); }

    public int getClientId() { return getInt("clid"); }

    public int getServerGroupId() { return getInt("sgid"); }
}
