// Stand-in for the ts3j library's ServerEditedEvent: written from the app's caller (TeamspeakEventListener); one row of `notifyserveredited`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ServerEditedEvent extends BaseEvent {
    public ServerEditedEvent(Map<String, String> map) { super(map); }
}
