// Stand-in for the ts3j library's ServerGroupListEvent: written from the app's caller (TeamspeakEventListener); one row of `notifyservergrouplist`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ServerGroupListEvent extends BaseEvent {
    public ServerGroupListEvent(Map<String, String> map) { super(map); }
}
