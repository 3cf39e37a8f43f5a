// Stand-in for the ts3j library's ChannelEditedEvent: written from the app's caller (TeamspeakEventListener); one row of `notifychanneledited`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ChannelEditedEvent extends BaseEvent {
    public ChannelEditedEvent(Map<String, String> map) { super(map); }

    public int getChannelId() { return getInt("cid"); }
}
